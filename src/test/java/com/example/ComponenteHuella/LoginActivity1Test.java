/*
 * Robolectric tests of LoginActivity1. The first test checks that its two buttons and its settings
 * menu start VerifEnrolador, D2Verificacion and UserSettingActivity, and that the enrolment screen
 * gets fixed default addresses and a fixed company. The second test saves new preferences through
 * UserSettingActivity and carries the resulting marking intent into a real D2Verificacion run
 * against the local ServicioHuella that Entorno starts.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivity1Test extends Entorno {

	@Test
	public void botonesYMenuAbrenSusPantallas() {
		LoginActivity1 login = Robolectric.buildActivity(LoginActivity1.class).setup().get();

		login.findViewById(R.id.btn_Enrolamiento).performClick();
		Intent enrolador = shadowOf(login).getNextStartedActivity();
		assertEquals(VerifEnrolador.class.getName(), enrolador.getComponent().getClassName());
		// With no preference saved, the login is expected to pass these fixed addresses and this
		// company; the second test's saved values replace them.
		assertEquals("http://biometria.example/Servicio/Gateway.asmx/IdentificarHuellaPINJSON", enrolador.getStringExtra("UrlHuella"));
		assertEquals("http://biometria.example/Servicio/Gateway.asmx/AfiliarHuellaJSON", enrolador.getStringExtra("urlEnrolamiento"));
		assertEquals("EMPRESA_DEMO", enrolador.getStringExtra("empresaComponente"));

		login.findViewById(R.id.btn_Marcacion).performClick();
		assertEquals(D2Verificacion.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		shadowOf(login).clickMenuItem(R.id.action_settings);
		assertEquals(UserSettingActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loGuardadoEnConfiguracionLlevaLaMarcacionAlServicio() throws Exception {
		ActivityController<LoginActivity1> controlador = Robolectric.buildActivity(LoginActivity1.class).setup();
		UserSettingActivity configuracion = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		((EditTextPreference) configuracion.findPreference("newURL"))
				.setText(servicio.getUrl() + "/ABISMP16/Servicio/d2FasGateway.asmx/IdentificarHuellaPINBKJSON");
		((EditTextPreference) configuracion.findPreference("empresa")).setText("EMPRESA_NORTE");
		// The pause and resume cycle sits between saving the preferences and the click, so the
		// login is expected to pick up the new URL and company when it resumes.
		controlador.pause().resume();

		LoginActivity1 login = controlador.get();
		login.findViewById(R.id.btn_Marcacion).performClick();
		Intent marcacion = shadowOf(login).getNextStartedActivity();
		assertEquals("EMPRESA_NORTE", marcacion.getStringExtra("empresaComponente"));

		sembrarPersona("0102030405", "indice derecho de Ana");
		colocarDedo("indice derecho de Ana");
		// The login's intent is reused as D2Verificacion's launch intent, so the saved URL, which
		// points at the local service, is the one the verification calls.
		D2Verificacion verificacion = Robolectric.buildActivity(D2Verificacion.class, marcacion).setup().get();
		((EditText) verificacion.findViewById(R.id.editText_cedula)).setText("0102030405");
		verificacion.findViewById(R.id.btn_vetificar).performClick();
		esperar(verificacion::isFinishing);
		// The seeded finger and the finger on the reader are the same text, so they match, and an
		// HV- prefixed id written to idTransaccionVerif.txt marks a completed verification.
		assertTrue(leer("BIOMETRIKA/COMPHUELLA/TEMP/idTransaccionVerif.txt").startsWith("HV-"));
	}
}
