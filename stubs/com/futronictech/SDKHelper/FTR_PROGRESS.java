// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

/** The progress of a capture, handed to the callbacks. */
public class FTR_PROGRESS {
}
