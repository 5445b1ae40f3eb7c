/*
 * Extends ICallBack with a completion report carrying success and an error code.
 */
package com.example.ComponenteHuella;

public interface IEnrollmentCallBack extends ICallBack
{
	abstract void OnEnrollmentComplete(boolean bSuccess, int nErrorCode);
}
