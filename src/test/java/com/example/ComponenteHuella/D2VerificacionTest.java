/*
 * Runs D2Verificacion against the local fingerprint service and reader folder. Without
 * <cedula>.txt in storage, it verifies through the service and stores the person's templates. With
 * that file, it identifies the finger against the stored templates, logs the caller's transaction
 * id and sends an attendance mark. A rejected finger, a stopped service, no finger and a missing
 * reader each end in their own message on mensajes_1.
 */
package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class D2VerificacionTest extends Entorno {

	/**
	 * The transaction log that verification appends to; an empty file means nothing succeeded.
	 */
	private static final String TRANSACCIONES = "BIOMETRIKA/COMPHUELLA/TEMP/idTransaccionVerif.txt";

	private ActivityController<D2Verificacion> controlador;

	private D2Verificacion iniciar(String cedula) {
		Intent intent = new Intent();
		intent.putExtra("Cedula", cedula);
		// Both URLs point at the service started for each test.
		intent.putExtra("UrlHuella", servicio.getUrl() + "/ABISMP16/Servicio/d2FasGateway.asmx/IdentificarHuellaPINBKJSON");
		intent.putExtra("urlMarcacion", servicio.getUrl() + "/d2WebDroid.asmx/RealizaMarcacionJSON");
		intent.putExtra("empresaComponente", "EMPRESA");
		controlador = Robolectric.buildActivity(D2Verificacion.class, intent).setup();
		return controlador.get();
	}

	private String mensaje(D2Verificacion verificacion) {
		return texto(verificacion, R.id.mensajes_1);
	}

	@Test
	public void verificaEnElServicioYLuegoIdentificaLocalmente() throws Exception {
		sembrarPersona("0102030405", "indice derecho de Ana");
		colocarDedo("indice derecho de Ana");
		D2Verificacion verificacion = iniciar("0102030405");
		esperar(verificacion::isFinishing);
		// A service verification logs an id of the form HV- followed by digits.
		assertTrue(leer(TRANSACCIONES).matches("HV-\\d+\\s*"));
		// The service verification leaves three records for the person, named id and id_N.
		assertEquals(3, DbRecord.ReadRecordsBK(D2Verificacion.m_DbDir, "0102030405").size());
		destruirYVerRelojDetenido(controlador);

		// con <id>.txt del llamador, la huella se identifica con los templates guardados y se envia la marcacion
		Files.write(new File(almacenamiento, "0102030405.txt").toPath(), "HV-LOCAL".getBytes(StandardCharsets.UTF_8));
		// The caller's id from 0102030405.txt is what gets logged, as HV-LOCAL.
		D2Verificacion local = iniciar("0102030405");
		esperar(local::isFinishing);
		assertTrue(leer(TRANSACCIONES).endsWith("HV-LOCAL\n"));
		esperar(() -> mensaje(local).startsWith("Marcacion exitosa ")
				&& leer(new File(datosServicio, "marcaciones.txt")).startsWith("0102030405 | "));
		// Marcaciones.txt in storage is expected to be gone once the mark has reached the service.
		esperar(() -> !new File(almacenamiento, "Marcaciones.txt").exists());

		colocarDedo("pulgar de otra persona");
		D2Verificacion otroDedo = iniciar("0102030405");
		esperar(otroDedo::isFinishing);
		assertEquals("Verificacion no exitosa", mensaje(otroDedo));
	}

	@Test
	public void personaDesconocidaLocalmente() throws Exception {
		// The .txt file forces local identification, but no records exist for 0999.
		Files.write(new File(almacenamiento, "0999.txt").toPath(), "HV-LOCAL".getBytes(StandardCharsets.UTF_8));
		colocarDedo("indice derecho de Ana");
		assertEquals("Usuario no Encontrado. Realice el proceso de Enrolamiento", mensaje(iniciar("0999")));
	}

	@Test
	public void rechazoYServicioCaido() throws Exception {
		sembrarPersona("0102030405", "indice derecho de Ana");
		colocarDedo("pulgar de otra persona");
		D2Verificacion rechazada = iniciar("0102030405");
		esperar(rechazada::isFinishing);
		assertEquals("No exitoso, Presione Verificar para continuar!", mensaje(rechazada));
		// A rejected finger logs no transaction.
		assertEquals("", leer(TRANSACCIONES));

		servicio.detener();
		D2Verificacion sinServicio = iniciar("0102030405");
		esperar(() -> mensaje(sinServicio).startsWith("No se puede conectar con el servidor"));
	}

	@Test
	public void sinLectorOSinDedo() throws Exception {
		D2Verificacion sinDedo = iniciar("0102030405");
		esperar(() -> mensaje(sinDedo).equals("Captura de huella incorrecta! "));

		// Without the reader folder, the device counts as disconnected.
		lector.delete();
		assertEquals("Conecte el dispositivo y presione Verificar!", mensaje(iniciar("0102030405")));
	}
}
