// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

/** One stored template that FutronicIdentification.Identification compares. */
public class FtrIdentifyRecord {
	public byte[] m_Template;
}
