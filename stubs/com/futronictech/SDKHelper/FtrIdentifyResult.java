// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

public class FtrIdentifyResult {
	public int m_Index;
}
