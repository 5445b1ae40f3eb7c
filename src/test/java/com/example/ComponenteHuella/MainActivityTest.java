/*
 * End-to-end Robolectric tests of MainActivity against the local ServicioHuella. Before each test,
 * configurar writes d2MovilConf.txt with every address pointing at that service. Each test then
 * seeds people, places a finger in the reader folder, drives the screen, and polls with esperar
 * until the service's files or the screen show the result. The three cases are an online mark with
 * its web report, a download of templates for local identification, and exempted people who verify
 * by QR scan.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Entorno {

	/**
	 * The file sits in the service's data folder, not on the device, so reading it shows what
	 * reached the service.
	 */
	private File marcacionesRecibidas;

	@Before
	public void configurar() throws Exception {
		escribirConfiguracion(almacenamiento, servicio.getUrl());
		marcacionesRecibidas = new File(datosServicio, "marcaciones.txt");
	}

	private String recibidas() {
		// Gives an empty string until the file exists, so the waits below can call isEmpty or
		// startsWith without a null check.
		return leer(marcacionesRecibidas);
	}

	private void verificar(MainActivity terminal, String cedula) {
		((EditText) terminal.findViewById(R.id.editText_cedula)).setText(cedula);
		terminal.findViewById(R.id.btn_vetificar).performClick();
	}

	@Test
	public void marcacionEnLineaConReporte() throws Exception {
		sembrarPersona("0102030405", "indice derecho de Ana");
		colocarDedo("indice derecho de Ana");
		MainActivity terminal = Robolectric.buildActivity(MainActivity.class).setup().get();
		((CheckBox) terminal.findViewById(R.id.ReportechBox)).setChecked(true);
		verificar(terminal, "0102030405");

		esperar(() -> !recibidas().isEmpty() && texto(terminal, R.id.mensajes_1).startsWith("Marcacion exitosa "));
		esperar(() -> !new File(almacenamiento, "Marcaciones.txt").exists());
		String reporte = shadowOf((WebView) terminal.findViewById(R.id.webView)).getLastLoadedUrl();
		// The \Q and \E quotes make the service URL match literally, including its dots, colon and
		// question mark; only the qr and pp values are free digits.
		assertTrue(reporte, reporte.matches("\\Q" + servicio.getUrl() + "/ABISMP16/appwebmovil/Default.aspx?qr=\\E\\d+&pp=\\d+"));
		// la marcacion lleva la transaccion de la verificacion
		String transaccion = reporte.replaceAll(".*qr=(\\d+)&.*", "$1");
		// For a report ending in qr=123&pp=4, the replacement above keeps 123, and that value must
		// be the fifth field of the received line.
		assertTrue(recibidas(), recibidas().matches("0102030405 \\| EMPRESA \\| OFICINA \\| [^|]* \\| " + transaccion + " \\| .*\\s*"));
	}

	@Test
	public void descargaHuellasYMarcaConIdentificacionLocal() throws Exception {
		sembrarPersona("0102030405", "indice derecho de Ana");
		sembrarPersona("0911", "indice de Luis");
		MainActivity terminal = Robolectric.buildActivity(MainActivity.class).setup().get();
		terminal.findViewById(R.id.btn_DescargarHuella).performClick();
		// The test polls until the later seeded PIN has a record and then checks the first PIN
		// once, so both templates must have been downloaded into the local database.
		esperar(() -> DbRecord.ReadRecordsBK(MainActivity.m_DbDir, "0911").size() == 1);
		assertEquals(1, DbRecord.ReadRecordsBK(MainActivity.m_DbDir, "0102030405").size());

		// A file named after the PIN and holding HV-LOCAL is placed in storage before the local
		// identification. The mark that reaches the service is then expected in the "0911 ; " form
		// rather than the | separated online form.
		Files.write(new File(almacenamiento, "0911.txt").toPath(), "HV-LOCAL".getBytes(StandardCharsets.UTF_8));
		colocarDedo("indice de Luis");
		verificar(terminal, "0911");
		esperar(() -> recibidas().contains("0911 ; "));
	}

	@Test
	public void excencionadoMarcaConQrYAtrasPregunta() throws Exception {
		// Two exempted PINs are seeded, one per line. The terminal downloads them at start-up, and
		// the toast wait confirms the download before any verification begins.
		Files.write(new File(datosServicio, "excencionados.txt").toPath(), "0999\n0888\n".getBytes(StandardCharsets.UTF_8));
		MainActivity terminal = Robolectric.buildActivity(MainActivity.class).setup().get();
		esperar(() -> "Descarga exitosa de excencionados :)".equals(ShadowToast.getTextOfLatestToast()));

		verificar(terminal, "0999");
		Intent escaner = shadowOf(terminal).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", escaner.getAction());
		// The scan result is the Base64 of the same PIN, which is expected to pass; below, 0999's
		// code is returned for 0888, which must fail.
		shadowOf(terminal).receiveResult(escaner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
				Base64.encodeToString("0999".getBytes(), Base64.DEFAULT)));
		assertEquals("Verificacion QR exitosa! 0999", texto(terminal, R.id.mensajes_1));
		esperar(() -> recibidas().startsWith("0999 | EMPRESA | OFICINA | ") && !new File(almacenamiento, "Marcaciones.txt").exists());

		verificar(terminal, "0888");
		escaner = shadowOf(terminal).getNextStartedActivityForResult().intent;
		shadowOf(terminal).receiveResult(escaner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
				Base64.encodeToString("0999".getBytes(), Base64.DEFAULT)));
		assertEquals("Verificacion QR no exitosa! ", texto(terminal, R.id.mensajes_1));

		shadowOf(terminal).clickMenuItem(R.id.action_settings);
		assertEquals(UserSettingActivity.class.getName(), shadowOf(terminal).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// A back press is expected to ask for confirmation in an AlertDialog instead of leaving at
		// once.
		terminal.onBackPressed();
		assertEquals("Esta seguro de Salir?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
