/*
 * Robolectric tests of VerifEnrolador, which checks an operator's finger against the local
 * ServicioHuella before another person is enrolled. iniciar launches it with the person and the
 * service addresses as extras, and verificar types the operator's id and presses the button. The
 * tests cover an accepted operator, whose extras are passed on to Enrolamiento, and then a wrong
 * finger, an empty id, a stopped service, no finger and an unplugged reader.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifEnroladorTest extends Entorno {

	private VerifEnrolador iniciar() {
		Intent intent = new Intent();
		intent.putExtra("Cedula", "0911");
		intent.putExtra("Nombre", "Luis Mora");
		intent.putExtra("UrlHuella", servicio.getUrl() + "/ABISMP16/Servicio/d2FasGateway.asmx/IdentificarHuellaPINBKJSON");
		intent.putExtra("urlEnrolamiento", servicio.getUrl() + "/ABISMP16/Servicio/d2FasGateway.asmx/AfiliarHuellaBKJSON");
		intent.putExtra("empresaComponente", "EMPRESA");
		return Robolectric.buildActivity(VerifEnrolador.class, intent).setup().get();
	}

	private void verificar(VerifEnrolador verif, String operador) {
		((EditText) verif.findViewById(R.id.editText_cedula)).setText(operador);
		verif.findViewById(R.id.btn_VerificarEnrol).performClick();
	}

	private String mensaje(VerifEnrolador verif) {
		return texto(verif, R.id.txt_mensajes);
	}

	@Test
	public void enroladorAutorizadoAbreEnrolamiento() throws Exception {
		sembrarPersona("1700", "indice del operador");
		colocarDedo("indice del operador");
		VerifEnrolador verif = iniciar();
		verificar(verif, "1700");
		// The reader stub posts the capture to the main looper, so the click returns before
		// anything happens, and the test polls instead of checking at once.
		esperar(() -> shadowOf(verif).peekNextStartedActivity() != null);

		assertEquals("Enrolador Autorizado1700", mensaje(verif));
		Intent enrolamiento = shadowOf(verif).getNextStartedActivity();
		assertEquals(Enrolamiento.class.getName(), enrolamiento.getComponent().getClassName());
		assertTrue(enrolamiento.getStringExtra("TransaccionID").matches("\\d+"));
		assertEquals("1700", enrolamiento.getStringExtra("cedulaOP"));
		assertEquals("0911", enrolamiento.getStringExtra("Cedula"));
		assertEquals("Luis Mora", enrolamiento.getStringExtra("Nombre"));
		assertTrue(enrolamiento.getStringExtra("urlenrolamiento").endsWith("/AfiliarHuellaBKJSON"));
	}

	@Test
	public void enroladorRechazadoYErrores() throws Exception {
		sembrarPersona("1700", "indice del operador");
		// The operator is seeded with one finger while a different one lies on the reader, so the
		// digests differ and the result is expected to be the incorrecto image.
		colocarDedo("otro dedo");
		VerifEnrolador verif = iniciar();
		verificar(verif, "1700");
		ImageView imagen = verif.findViewById(R.id.imageSwitcher);
		esperar(() -> imagen.getDrawable() != null
				&& shadowOf(imagen.getDrawable()).getCreatedFromResId() == R.drawable.incorrecto);
		assertNull(shadowOf(verif).getNextStartedActivity());

		verificar(verif, "");
		assertEquals("Digite su identificacion, y presione Verificar", mensaje(verif));

		// With the service stopped, the request fails; the expected traces are an ErrorListener
		// line in d2Movilejem.txt and no new screen.
		servicio.detener();
		verificar(verif, "1700");
		esperar(() -> leer("BIOMETRIKA/COMPHUELLA/TEMP/d2Movilejem.txt").contains("ErrorListener"));
		assertNull(shadowOf(verif).getNextStartedActivity());

		// Deleting the only image leaves the folder in place, so the reader stays connected but
		// Dedo finds no finger.
		lector.listFiles()[0].delete();
		verificar(verif, "1700");
		esperar(() -> mensaje(verif).equals("Captura de huella incorrecta! "));

		// Removing the now empty folder unplugs the reader. The message is checked without waiting
		// because this failure shows before any capture is posted.
		lector.delete();
		verificar(verif, "1700");
		assertEquals("Conecte el dispositivo y presione Verificar!", mensaje(verif));
	}
}
