// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

public interface IVerificationCallBack extends ICallBack {
	void OnVerificationComplete(boolean bSuccess, int nRetCode, boolean bVerificationSuccess);
}
