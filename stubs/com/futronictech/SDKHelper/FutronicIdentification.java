// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

import java.util.Arrays;

public class FutronicIdentification extends FutronicSdkBase {

	private byte[] m_BaseTemplate;

	public FutronicIdentification(UsbDeviceDataExchangeImpl device) {
		super(device);
	}

	public void GetBaseTemplate(final IIdentificationCallBack callBack) {
		Capturar(callBack, (nRetCode, template) -> {
			m_BaseTemplate = template;
			callBack.OnGetBaseTemplateComplete(nRetCode == FTR_RETCODE_OK, nRetCode);
		});
	}

	/** Sets result.m_Index to the record whose template is the base template's, or -1. */
	public int Identification(FtrIdentifyRecord[] records, FtrIdentifyResult result) {
		result.m_Index = -1;
		for (int i = 0; i < records.length; i++) {
			if (Arrays.equals(records[i].m_Template, m_BaseTemplate)) {
				result.m_Index = i;
				break;
			}
		}
		return FTR_RETCODE_OK;
	}
}
