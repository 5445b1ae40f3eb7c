// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** An operation of the reader: the template of a finger is the SHA-256 digest of its image. */
public abstract class FutronicSdkBase {

	public static final int FTR_RETCODE_OK = 0;
	public static final int FTR_RETCODE_NO_DEVICE = 1;
	public static final int FTR_RETCODE_NO_FINGER = 2;
	public static final int FTR_RETCODE_READ_ERROR = 3;

	protected final UsbDeviceDataExchangeImpl m_Device;
	protected boolean m_FakeDetection;
	protected boolean m_FFDControl;
	protected int m_FARN;
	protected VersionCompatible m_Version;

	protected FutronicSdkBase(UsbDeviceDataExchangeImpl device) {
		m_Device = device;
	}

	/**
	 * Only stored here; Capturar never reads it and never calls OnFakeSource, so no fake-finger
	 * check happens, unlike the vendor SDK, which applies the flag during capture.
	 */
	public void setFakeDetection(boolean value) {
		m_FakeDetection = value;
	}

	public void setFFDControl(boolean value) {
		m_FFDControl = value;
	}

	public void setFARN(int value) {
		m_FARN = value;
	}

	public void setVersion(VersionCompatible value) {
		m_Version = value;
	}

	public static String SdkRetCode2Message(int nRetCode) {
		switch (nRetCode) {
		case FTR_RETCODE_OK:
			return "Operacion exitosa";
		case FTR_RETCODE_NO_DEVICE:
			return "El lector de huellas no esta conectado";
		case FTR_RETCODE_NO_FINGER:
			return "No hay un dedo en el lector";
		case FTR_RETCODE_READ_ERROR:
			return "No se pudo leer la imagen de la huella";
		default:
			return "Error desconocido " + nRetCode;
		}
	}

	interface Completar {
		void Completar(int nRetCode, byte[] template);
	}

	/** Captures the finger on the reader once the caller has returned, then completes. */
	protected void Capturar(final ICallBack callBack, final Completar completar) {
		m_Device.Posponer(() -> {
			if (!m_Device.ValidateContext()) {
				completar.Completar(FTR_RETCODE_NO_DEVICE, null);
				return;
			}
			FTR_PROGRESS progress = new FTR_PROGRESS();
			callBack.OnPutOn(progress);
			File dedo = m_Device.Dedo();
			if (dedo == null) {
				completar.Completar(FTR_RETCODE_NO_FINGER, null);
				return;
			}
			byte[] imagen;
			try {
				imagen = Files.readAllBytes(dedo.toPath());
			} catch (IOException e) {
				completar.Completar(FTR_RETCODE_READ_ERROR, null);
				return;
			}
			callBack.UpdateScreenImage(BitmapFactory.decodeByteArray(imagen, 0, imagen.length));
			callBack.OnTakeOff(progress);
			completar.Completar(FTR_RETCODE_OK, Plantilla(imagen));
		});
	}

	private static byte[] Plantilla(byte[] imagen) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(imagen);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
