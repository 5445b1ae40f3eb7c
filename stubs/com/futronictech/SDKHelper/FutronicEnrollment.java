// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

public class FutronicEnrollment extends FutronicSdkBase {

	private boolean m_MIOTControlOff;
	private int m_MaxModels;
	private byte[] m_Template;

	public FutronicEnrollment(UsbDeviceDataExchangeImpl device) {
		super(device);
	}

	public void setMIOTControlOff(boolean value) {
		m_MIOTControlOff = value;
	}

	public void setMaxModels(int value) {
		m_MaxModels = value;
	}

	public void Enrollment(final IEnrollmentCallBack callBack) {
		Capturar(callBack, (nRetCode, template) -> {
			m_Template = template;
			callBack.OnEnrollmentComplete(nRetCode == FTR_RETCODE_OK, nRetCode);
		});
	}

	public byte[] getTemplate() {
		return m_Template;
	}

	/** 100 for a captured finger, 0 for none. */
	public int getQuality() {
		return m_Template == null ? 0 : 100;
	}
}
