// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

import java.util.Arrays;

public class FutronicVerification extends FutronicSdkBase {

	private final byte[] m_Template;

	public FutronicVerification(byte[] template, UsbDeviceDataExchangeImpl device) {
		super(device);
		m_Template = template;
	}

	public void Verification(final IVerificationCallBack callBack) {
		Capturar(callBack, (nRetCode, template) -> callBack.OnVerificationComplete(
				nRetCode == FTR_RETCODE_OK, nRetCode, Arrays.equals(m_Template, template)));
	}
}
