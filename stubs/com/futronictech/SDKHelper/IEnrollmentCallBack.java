// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

public interface IEnrollmentCallBack extends ICallBack {
	void OnEnrollmentComplete(boolean bSuccess, int nRetCode);
}
