/*
 * Checks how ComponenteHuella routes a calling app's request. TipoHuella HUELLAV opens
 * D2Verificacion and HUELLAE opens VerifEnrolador, each with a service URL built from the caller's
 * urlMarcacion base. An unknown type, or a launch with no extras, only shows a toast.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComponenteHuellaTest extends Entorno {

	/**
	 * A null type sends the action with no extras at all, as when the component is opened on its
	 * own.
	 */
	private ComponenteHuella iniciar(String tipoHuella) {
		Intent intent = new Intent("com.example.ComponenteHuella");
		if (tipoHuella != null) {
			intent.putExtra("TipoHuella", tipoHuella);
			intent.putExtra("Cedula", "0102030405");
			intent.putExtra("Nombres", "Ana Perez");
			intent.putExtra("urlMarcacion", "http://127.0.0.1:8080");
			intent.putExtra("empresaComponente", "EMPRESA");
		}
		return Robolectric.buildActivity(ComponenteHuella.class, intent).setup().get();
	}

	@Test
	public void verificacionAbreD2VerificacionYCierraAlVolver() {
		ComponenteHuella componente = iniciar("HUELLAV");
		Intent abierta = shadowOf(componente).getNextStartedActivity();
		assertEquals(D2Verificacion.class.getName(), abierta.getComponent().getClassName());
		// The URL is the urlMarcacion base followed by the identification path.
		assertEquals("http://127.0.0.1:8080/ABISMP16/Servicio/d2FasGateway.asmx/IdentificarHuellaPINBKJSON",
				abierta.getStringExtra("UrlHuella"));
		assertEquals("0102030405", abierta.getStringExtra("Cedula"));
		assertEquals("EMPRESA", abierta.getStringExtra("empresaComponente"));

		// A cancelled verification result is enough to make the component finish.
		shadowOf(componente).receiveResult(abierta, Activity.RESULT_CANCELED, null);
		assertTrue(componente.isFinishing());
	}

	@Test
	public void enrolamientoAbreVerifEnroladorYErroresDeParametros() {
		Intent abierta = shadowOf(iniciar("HUELLAE")).getNextStartedActivity();
		assertEquals(VerifEnrolador.class.getName(), abierta.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/ABISMP16/Servicio/d2FasGateway.asmx/AfiliarHuellaBKJSON",
				abierta.getStringExtra("urlEnrolamiento"));
		// The caller's Nombres extra is passed on as Nombre.
		assertEquals("Ana Perez", abierta.getStringExtra("Nombre"));

		iniciar("HUELLAX");
		assertEquals("Parametros incompletos!", ShadowToast.getTextOfLatestToast());
		iniciar(null);
		assertEquals("Lo sentimos, el componente de huella no es autónomo", ShadowToast.getTextOfLatestToast());
	}
}
