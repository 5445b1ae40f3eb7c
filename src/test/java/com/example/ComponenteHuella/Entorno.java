package com.example.ComponenteHuella;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.futronictech.SDKHelper.UsbDeviceDataExchangeImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import servicios.ServicioHuella;

/** What the calling app and the device provide: storage folders, the reader's folder, the services on 127.0.0.1. */
public abstract class Entorno {

	protected File almacenamiento;
	protected File lector;
	protected File datosServicio;
	protected ServicioHuella servicio;

	@Before
	public void prepararEntorno() throws IOException {
		almacenamiento = Environment.getExternalStorageDirectory();
		new File(almacenamiento, "BIOMETRIKA/COMPHUELLA/TEMP").mkdirs();
		new File(almacenamiento, "BIOMETRIKA/COMPHUELLA/BDD").mkdirs();
		lector = Files.createTempDirectory("lector").toFile();
		System.setProperty(UsbDeviceDataExchangeImpl.LECTOR, lector.getPath());
		datosServicio = Files.createTempDirectory("servicio").toFile();
		servicio = new ServicioHuella(0, datosServicio);
		prepararDispositivo();
	}

	/** What the device and its other apps provide: an ANDROID_ID, sounds that play, a camera app. */
	static void prepararDispositivo() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(10, 0));
		ResolveInfo camara = new ResolveInfo();
		camara.activityInfo = new ActivityInfo();
		camara.activityInfo.packageName = "com.example.camara";
		camara.activityInfo.name = "com.example.camara.Camara";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
	}

	/** d2MovilConf.txt with every address at the services of url. */
	static void escribirConfiguracion(File almacenamiento, String url) throws IOException {
		String conf = "d2URL.MARCACION=" + url + "/d2web.API.AV/d2webdroid.asmx/RealizaMarcacionBKJSON\n"
				+ "d2URL.HUELLA=" + url + "/ABISMP16/Servicio/d2FasGateway.asmx/IdentificarHuellaPINJSON\n"
				+ "d2URL.BROWSER=" + url + "/ABISMP16/appwebmovil/Default.aspx?qr=\n"
				+ "d2URL.BROWSERINICIO=" + url + "/ABISMP16/appwebmovil/inicio.aspx\n"
				+ "d2URL.EXCENCIONADOS=" + url + "/d2web.API/d2WebDroid.asmx/RecuperaExcencionadosJSON\n"
				+ "d2URL.DESCARGAHUELLAS=" + url + "/d2web.API/d2WebDroid.asmx/RecuperaHxMarcBKJSON\n"
				+ "d2PARAM.MARCACIONES=1\nd2PARAM.BROWSER=1\nd2PARAM.UBICACION=OFICINA\nd2PARAM.REINICIO=0\nd2PARAM.EMPRESA=EMPRESA\n";
		Files.write(new File(almacenamiento, "d2MovilConf.txt").toPath(), conf.getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void cerrarEntorno() {
		servicio.detener();
		System.clearProperty(UsbDeviceDataExchangeImpl.LECTOR);
	}

	/** Lays a finger on the reader: an image file whose bytes make its template. */
	protected void colocarDedo(String dedo) throws IOException {
		for (File anterior : lector.listFiles())
			anterior.delete();
		Files.write(new File(lector, "dedo.png").toPath(), dedo.getBytes(StandardCharsets.UTF_8));
	}

	/** Seeds the service with a person and the image of one finger. */
	protected void sembrarPersona(String pin, String dedo) throws IOException {
		File huellas = new File(datosServicio, pin + "/huellas");
		huellas.mkdirs();
		Files.write(new File(huellas, "dedo.png").toPath(), dedo.getBytes(StandardCharsets.UTF_8));
	}

	/** A file of the external storage, or "" while there is none. */
	protected String leer(String ruta) {
		return leer(new File(almacenamiento, ruta));
	}

	protected static String leer(File archivo) {
		try {
			return new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	protected static String texto(Activity actividad, int id) {
		return ((TextView) actividad.findViewById(id)).getText().toString();
	}

	/** Destroys the screen: its clock stops ticking. */
	protected static void destruirYVerRelojDetenido(ActivityController<? extends Activity> controlador) throws InterruptedException {
		controlador.destroy();
		String hora = texto(controlador.get(), R.id.hour_textView);
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(hora, texto(controlador.get(), R.id.hour_textView));
	}

	/** Runs the main looper and its clock, as the device and the network answer, until the condition holds. */
	protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
		long limite = System.currentTimeMillis() + 30000;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > limite)
				throw new AssertionError("La condicion no se cumplio a tiempo");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
