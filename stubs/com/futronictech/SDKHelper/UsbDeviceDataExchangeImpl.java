// Stand-in for the USB fingerprint reader's SDK (com.futronictech.SDKHelper), which no registry serves: see UsbDeviceDataExchangeImpl.
package com.futronictech.SDKHelper;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.Arrays;

/**
 * The reader is the folder that the system property huella.lector names: it is plugged in when the
 * folder exists, and a finger lies on it when an image file lies there (the first by name is read).
 */
public class UsbDeviceDataExchangeImpl {

	public static final String LECTOR = "huella.lector";

	private final Handler m_Handler;
	private boolean m_Abierto = false;

	public UsbDeviceDataExchangeImpl(Context context, Handler handler) {
		m_Handler = handler;
	}

	public boolean OpenDevice(int instance, boolean bRequestPermission) {
		m_Abierto = Carpeta().isDirectory();
		return m_Abierto;
	}

	public boolean IsPendingOpen() {
		return false;
	}

	public boolean ValidateContext() {
		return m_Abierto && Carpeta().isDirectory();
	}

	public void CloseDevice() {
		m_Abierto = false;
	}

	/** The device answers after the call that started an operation has returned. */
	void Posponer(Runnable operacion) {
		m_Handler.post(operacion);
	}

	/** The finger image on the reader, or null. */
	File Dedo() {
		File[] imagenes = Carpeta().listFiles(File::isFile);
		if (imagenes == null || imagenes.length == 0)
			return null;
		Arrays.sort(imagenes);
		return imagenes[0];
	}

	private static File Carpeta() {
		return new File(System.getProperty(LECTOR, ""));
	}
}
