// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

/** An error of the reader, unchecked so that callers may catch it around any operation. */
public class FutronicException extends RuntimeException {
}
