// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

import android.graphics.Bitmap;

/** What every operation of the reader calls back. */
public interface ICallBack {
	void UpdateScreenImage(Bitmap bitmap);
	void OnPutOn(FTR_PROGRESS progress);
	void OnTakeOff(FTR_PROGRESS progress);
	boolean OnFakeSource(FTR_PROGRESS progress);
}
