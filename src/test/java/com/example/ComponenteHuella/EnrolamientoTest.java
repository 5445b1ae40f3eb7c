/*
 * Drives Enrolamiento. The button asks whether to take a photo, a yes opens the camera, and after
 * the finger capture the service enrolls the person. Success logs HE-<TransaccionID>-<digits> and
 * leaves the name, photo and a template in the service's folder for the cedula. Declining the
 * photo, a finger already enrolled for another person, or a stopped service each end without
 * enrolling.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnrolamientoTest extends Entorno {

	private ActivityController<Enrolamiento> controlador;

	private Enrolamiento iniciar(String cedula) {
		Intent intent = new Intent();
		// TransaccionID 77 reappears in the logged transaction id.
		intent.putExtra("TransaccionID", "77");
		intent.putExtra("cedulaOP", "1700");
		intent.putExtra("urlenrolamiento", servicio.getUrl() + "/ABISMP16/Servicio/d2FasGateway.asmx/AfiliarHuellaBKJSON");
		intent.putExtra("Cedula", cedula);
		intent.putExtra("Nombre", "Luis Mora");
		intent.putExtra("empresaComponente", "EMPRESA");
		controlador = Robolectric.buildActivity(Enrolamiento.class, intent).setup();
		return controlador.get();
	}

	/** Presses the button and answers the photo question. */
	private void enrolar(Enrolamiento enrolamiento, int respuesta) {
		// btn_vetificar starts enrollment. The dialog it shows is the latest one and is answered
		// by its button constant.
		enrolamiento.findViewById(R.id.btn_vetificar).performClick();
		AlertDialog pregunta = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		pregunta.getButton(respuesta).performClick();
		// Runs the work the answer posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tomarFoto(Enrolamiento enrolamiento) {
		// The photo request must be the next Activity started for a result, and it is answered
		// with a blank 40x30 bitmap.
		Intent foto = shadowOf(enrolamiento).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
		Intent datos = new Intent();
		datos.putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(enrolamiento).receiveResult(foto, Activity.RESULT_OK, datos);
	}

	@Test
	public void enrolaConFotoYHuellaVerificada() throws Exception {
		colocarDedo("indice de Luis");
		Enrolamiento enrolamiento = iniciar("0911");
		enrolar(enrolamiento, DialogInterface.BUTTON_POSITIVE);
		tomarFoto(enrolamiento);
		esperar(enrolamiento::isFinishing);

		// The logged id is HE-, then the TransaccionID 77, then digits.
		assertTrue(leer("BIOMETRIKA/COMPHUELLA/TEMP/idTransaccionEnrol.txt").matches("HE-77-\\d+\\s*"));
		File persona = new File(datosServicio, "0911");
		// The service stores the Nombre extra as nombres.txt in the cedula's folder.
		assertEquals("Luis Mora", new String(Files.readAllBytes(new File(persona, "nombres.txt").toPath())));
		assertTrue(new File(persona, "foto.jpg").length() > 0);
		assertTrue(new File(persona, "plantillas/0.plantilla").exists());
		destruirYVerRelojDetenido(controlador);
	}

	@Test
	public void sinFotoRechazoYServicioCaido() throws Exception {
		colocarDedo("indice de Luis");
		Enrolamiento sinFoto = iniciar("0911");
		shadowOf(sinFoto).clickMenuItem(R.id.action_settings);
		// The settings menu item opens UserSettingActivity for a result.
		assertEquals(UserSettingActivity.class.getName(), shadowOf(sinFoto).getNextStartedActivityForResult().intent.getComponent().getClassName());
		enrolar(sinFoto, DialogInterface.BUTTON_NEGATIVE);
		// Declining the photo stops enrollment with a toast.
		assertEquals("Debe realizar la toma de Fotografía", ShadowToast.getTextOfLatestToast());

		// 0800 is seeded with the same finger, so enrolling 0911 must be refused with a message
		// naming 0800.
		sembrarPersona("0800", "indice de Luis");
		Enrolamiento duplicado = iniciar("0911");
		enrolar(duplicado, DialogInterface.BUTTON_POSITIVE);
		tomarFoto(duplicado);
		esperar(() -> texto(duplicado, R.id.mensajes_1).equals("3La huella ya esta enrolada para 0800"));

		servicio.detener();
		Enrolamiento sinServicio = iniciar("0911");
		enrolar(sinServicio, DialogInterface.BUTTON_POSITIVE);
		tomarFoto(sinServicio);
		// With the service stopped, the message reports that the server cannot be reached.
		esperar(() -> texto(sinServicio, R.id.mensajes_1).startsWith("No se puede conectar con el servidor"));
		// A failed enrollment logs no transaction.
		assertEquals("", leer("BIOMETRIKA/COMPHUELLA/TEMP/idTransaccionEnrol.txt"));
	}
}
