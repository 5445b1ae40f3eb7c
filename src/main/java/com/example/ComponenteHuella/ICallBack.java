/*
 * Callbacks for a fingerprint capture: new frame images, finger put on or taken off, and a
 * fake-finger query answered with a boolean.
 */
package com.example.ComponenteHuella;

import android.graphics.Bitmap;

import com.futronictech.SDKHelper.FTR_PROGRESS;

public interface ICallBack {

	abstract void UpdateScreenImage(Bitmap bmp);
	abstract void OnTakeOff(FTR_PROGRESS Progress);
	abstract void OnPutOn (FTR_PROGRESS Progress);
	abstract boolean OnFakeSource (FTR_PROGRESS Progress);	
}
