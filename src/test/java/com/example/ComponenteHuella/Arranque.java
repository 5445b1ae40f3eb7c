/*
 * Drives the app interactively under Robolectric as a standalone program. main runs the single
 * test through JUnitCore, which prepares storage, a reader folder and a local service, points the
 * default preferences at that service, and opens the requested Activity. A daemon thread queues
 * input lines. The test thread loops: Ciclo runs the main looper, reports toasts, lets Atender
 * open, answer and close screens, and prints the front screen when it changes. Ordenar turns each
 * line into an action on the front screen.
 */
package com.example.ComponenteHuella;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.futronictech.SDKHelper.UsbDeviceDataExchangeImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import servicios.ServicioHuella;

/**
 * Starts the app under Robolectric as the system and a calling app would, and prints what each screen shows:
 * mvn -q test-compile exec:exec -Darranque="[Actividad] [extra=valor ...]" (see README).
 * It does the host's part: the folders a calling app provides, the services on 127.0.0.1, the reader's folder,
 * the camera app and the QR scanner, and the Activities that one starts; a person types the rest on standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	/**
	 * This prefix builds class names, looks up resource ids, and decides which started intents
	 * become new screens.
	 */
	private static final String PAQUETE = "com.example.ComponenteHuella";

	/**
	 * The arguments travel in a system property because JUnitCore, not main, creates the test
	 * instance. The process exits with 1 if the test fails.
	 */
	public static void main(String[] args) {
		System.setProperty("arranque.args", String.join("\n", args));
		Result resultado = new JUnitCore().run(Arranque.class);
		for (Failure falla : resultado.getFailures())
			falla.getException().printStackTrace();
		System.exit(resultado.wasSuccessful() ? 0 : 1);
	}

	/**
	 * One open screen. solicitud is the request code it was opened with, -1 for the first screen,
	 * and a negative value means no result is sent back to padre.
	 */
	private static class Pantalla {
		ActivityController<? extends Activity> controlador;
		Pantalla padre;
		int solicitud;
	}

	/**
	 * The open screens, with the front one last; the main loop runs while this list is not empty.
	 */
	private final List<Pantalla> pila = new ArrayList<>();
	private final LinkedBlockingQueue<String> ordenes = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the input thread sets it and the test thread reads it.
	 */
	private volatile boolean finEntrada = false;
	/**
	 * The scanner request that is waiting for a qr command, and the screen that will receive the
	 * answer.
	 */
	private Intent escaner;
	private Pantalla pantallaEscaner;
	private File lector;
	/**
	 * The last printed screen text, so a screen is printed only when its text changes.
	 */
	private String mostrado = "";
	/**
	 * Compared by identity, so each toast is printed once even if its text repeats.
	 */
	private Toast aviso;
	/**
	 * The time of the last printed change or command. Once input has ended, 10 s without either
	 * ends the session.
	 */
	private long cambio = System.currentTimeMillis();

	@Test
	public void arrancar() throws Exception {
		// An unset property yields a single empty string, which the choice of Activity below has
		// to allow for.
		String[] args = System.getProperty("arranque.args", "").trim().split("\\s+");
		File carpeta = new File(System.getProperty("arranque.carpeta", "target/arranque")).getAbsoluteFile();
		File almacenamiento = new File(carpeta, "almacenamiento");
		lector = new File(carpeta, "lector");
		new File(almacenamiento, "BIOMETRIKA/COMPHUELLA/TEMP").mkdirs();
		new File(almacenamiento, "BIOMETRIKA/COMPHUELLA/BDD").mkdirs();
		lector.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(almacenamiento.toPath());
		// The reader folder reaches the reader code through this property, and the dedo command
		// puts finger images into it.
		System.setProperty(UsbDeviceDataExchangeImpl.LECTOR, lector.getPath());
		ServicioHuella servicio = new ServicioHuella(0, new File(carpeta, "servicio"));
		String url = servicio.getUrl();
		System.out.println("Almacenamiento: " + almacenamiento + "\nLector: " + lector + "\nServicios: " + url
				+ " (datos en " + new File(carpeta, "servicio") + ")");

		// lo que el dispositivo y las otras apps ponen, y la configuracion que apunta a los servicios de esta maquina
		Entorno.prepararDispositivo();
		Entorno.escribirConfiguracion(almacenamiento, url);
		// Points the app's default preferences at the local service. commit writes them before the
		// first Activity reads them.
		SharedPreferences.Editor preferencias = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		preferencias.putString("newURL", url + "/ABISMP16/Servicio/d2FasGateway.asmx/IdentificarHuellaPINBKJSON");
		preferencias.putString("newUrlEnrolamiento", url + "/ABISMP16/Servicio/d2FasGateway.asmx/AfiliarHuellaBKJSON");
		preferencias.putString("UrlMarcacion", url + "/d2WebDroid.asmx/RealizaMarcacionJSON");
		preferencias.putString("newURLB", url + "/ABISMP16/appwebmovil/Default.aspx?qr=");
		preferencias.putString("newURLBI", url + "/ABISMP16/appwebmovil/inicio.aspx");
		preferencias.commit();

		// la actividad pedida, con los extras de la app que llama
		String actividad = args.length > 0 && !args[0].isEmpty() && !args[0].contains("=") ? args[0] : "LoginActivity1";
		// The first argument names the Activity unless it is empty or an extra. For example,
		// "ComponenteHuella Cedula=1" opens ComponenteHuella, while "Cedula=1" opens
		// LoginActivity1 with that extra.
		Intent intent = Intencion(actividad, args);
		// A ComponenteHuella launch without urlMarcacion gets the local service's base URL.
		if (actividad.equals("ComponenteHuella") && !intent.hasExtra("urlMarcacion"))
			intent.putExtra("urlMarcacion", url);
		// The first screen has no parent and request code -1, so its result is only printed.
		Abrir(intent, null, -1);

		// Reads commands from the file named by arranque.ordenes, or from standard input when that
		// property is empty. End of input and a read error both just mark the input as finished.
		Thread entrada = new Thread(() -> {
			String archivo = System.getProperty("arranque.ordenes", "");
			try (BufferedReader lectura = new BufferedReader(new InputStreamReader(
					archivo.isEmpty() ? System.in : new FileInputStream(archivo), StandardCharsets.UTF_8))) {
				for (String linea; (linea = lectura.readLine()) != null;)
					ordenes.add(linea.trim());
			} catch (Exception e) {
				// sin entrada
			}
			finEntrada = true;
		});
		// Daemon, so a readLine still blocked on standard input does not keep the JVM alive.
		entrada.setDaemon(true);
		entrada.start();

		while (!pila.isEmpty()) {
			Ciclo();
			if (pila.isEmpty())
				break;
			// Polling with a 50 ms timeout keeps the looper cycling while the person types.
			String orden = ordenes.poll(50, TimeUnit.MILLISECONDS);
			if (orden != null) {
				System.out.println("> " + orden);
				if (orden.equals("salir"))
					break;
				// A bad command, such as one with a missing part or an unknown view id, is
				// reported and the session continues.
				try {
					Ordenar(orden);
				} catch (Exception e) {
					System.out.println("Orden no valida: " + e);
				}
				// Restarts the idle timer from each command.
				cambio = System.currentTimeMillis();
			} else if (finEntrada && System.currentTimeMillis() - cambio > 10000) {
				break;
			}
		}
		// como en un dispositivo, lo que la app dejo en curso al cerrar sus pantallas termina (p. ej. una marcacion)
		for (long fin = System.currentTimeMillis() + 4000; pila.isEmpty() && System.currentTimeMillis() < fin; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The loop above gives work left by closed screens up to 4 s of real and looper time, but
		// only when the stack is empty. After salir with screens still open, that loop is skipped.
		servicio.detener();
		System.out.println("Fin. Transacciones en " + new File(almacenamiento, "BIOMETRIKA/COMPHUELLA/TEMP"));
	}

	/** Runs what is due on the main looper, prints a new toast once, answers what the screens start, prints the screen when it changes. */
	private void Ciclo() {
		// idle runs everything due now without moving the clock; delayed work waits for the
		// esperar command.
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowToast.getLatestToast() != aviso) {
			aviso = ShadowToast.getLatestToast();
			System.out.println("[aviso] " + ShadowToast.getTextOfLatestToast());
		}
		// Atender runs before printing, so newly opened screens appear and finished ones are gone.
		Atender();
		String vista = pila.isEmpty() ? "" : Mostrar(pila.get(pila.size() - 1));
		if (!vista.equals(mostrado)) {
			System.out.println(vista);
			mostrado = vista;
			cambio = System.currentTimeMillis();
		}
	}

	/**
	 * Pauses the parent before building the child. setup then takes the child through create,
	 * start and resume, as when one Activity starts another.
	 */
	private void Abrir(Intent intent, Pantalla padre, int solicitud) {
		Pantalla pantalla = new Pantalla();
		pantalla.padre = padre;
		pantalla.solicitud = solicitud;
		if (padre != null)
			padre.controlador.pause();
		pantalla.controlador = Robolectric.buildActivity(Actividad(intent), intent).setup();
		pila.add(pantalla);
	}

	/** The intent for an Activity of the app, with the extras given as extra=valor. */
	private static Intent Intencion(String actividad, String[] args) {
		// ComponenteHuella is opened with the action a calling app uses, and every other Activity
		// by class name only. Extras split at the first '=', so "url=a=b" gives url the value a=b,
		// and every value is a string.
		Intent intent = actividad.equals("ComponenteHuella") ? new Intent(PAQUETE) : new Intent();
		intent.setClassName(PAQUETE, PAQUETE + "." + actividad);
		for (String arg : args) {
			if (arg.contains("="))
				intent.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		return intent;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> Actividad(Intent intent) {
		try {
			// Fails before anything starts when the class does not exist.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No existe la actividad " + intent.getComponent().getClassName());
		}
	}

	/** The Activities that the front screen starts, the camera and the scanner that answer it, the screens that close. */
	private void Atender() {
		// lo pedido queda en una lista comun: lo pide la pantalla del frente
		if (!pila.isEmpty()) {
			// Only the front screen's requests are handled, and the loop drains every request it
			// made in this cycle.
			Pantalla pantalla = pila.get(pila.size() - 1);
			Activity actividad = pantalla.controlador.get();
			ShadowActivity.IntentForResult pedida;
			while ((pedida = shadowOf(actividad).getNextStartedActivityForResult()) != null) {
				Intent intent = pedida.intent;
				// App Activities become new screens on top, keeping the request code for the
				// result.
				if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith(PAQUETE)) {
					Abrir(intent, pantalla, pedida.requestCode);
				} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
					System.out.println("(la camara toma una foto)");
					// The camera answers at once with a blank 120x160 bitmap in data.
					Intent foto = new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888));
					shadowOf(actividad).receiveResult(intent, Activity.RESULT_OK, foto);
				} else if ("com.google.zxing.client.android.SCAN".equals(intent.getAction())) {
					System.out.println("(escaner QR abierto: escriba qr <contenido>)");
					// The scanner does not answer yet; it waits for the qr command.
					escaner = intent;
					pantallaEscaner = pantalla;
				} else {
					System.out.println("(abre " + intent + ")");
				}
			}
		}
		// Iterates over a copy because screens are removed inside the loop. Any screen in the
		// stack, not just the front one, is closed once it is finishing.
		for (Pantalla pantalla : new ArrayList<>(pila)) {
			Activity actividad = pantalla.controlador.get();
			if (actividad.isFinishing()) {
				pantalla.controlador.pause().stop().destroy();
				pila.remove(pantalla);
				System.out.println("(" + actividad.getClass().getSimpleName() + " se cierra: " + Resultado(actividad) + ")");
				// A result goes back only if the parent is still open and the screen was opened
				// for a result. The parent is then resumed.
				if (pantalla.padre != null && pila.contains(pantalla.padre)) {
					if (pantalla.solicitud >= 0)
						shadowOf(pantalla.padre.controlador.get()).receiveResult(actividad.getIntent(),
								shadowOf(actividad).getResultCode(), shadowOf(actividad).getResultIntent());
					pantalla.padre.controlador.resume();
				}
			}
		}
	}

	/** The result code of a closing screen and the extras of its result. */
	private static String Resultado(Activity actividad) {
		// RESULT_OK and RESULT_CANCELED are named and other codes printed as numbers, followed by
		// each result extra as key=value.
		int codigo = shadowOf(actividad).getResultCode();
		StringBuilder texto = new StringBuilder(codigo == Activity.RESULT_OK ? "RESULT_OK"
				: codigo == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(codigo));
		Intent resultado = shadowOf(actividad).getResultIntent();
		if (resultado != null && resultado.getExtras() != null) {
			for (String clave : resultado.getExtras().keySet())
				texto.append(' ').append(clave).append('=').append(resultado.getExtras().get(clave));
		}
		return texto.toString();
	}

	private void Ordenar(String orden) throws Exception {
		Activity actividad = pila.get(pila.size() - 1).controlador.get();
		// At most three parts, so the last keeps its spaces: "escribir nombre Ana Perez" sets the
		// text to Ana Perez.
		String[] partes = orden.split("\\s+", 3);
		switch (partes[0]) {
		case "escribir":
			// On a preference screen the id is a preference key, not a view id.
			if (actividad instanceof PreferenceActivity)
				((EditTextPreference) ((PreferenceActivity) actividad).findPreference(partes[1])).setText(partes.length > 2 ? partes[2] : "");
			else
				((EditText) Vista(actividad, partes[1])).setText(partes.length > 2 ? partes[2] : "");
			break;
		case "pulsar":
			Vista(actividad, partes[1]).performClick();
			break;
		case "elegir":
			View lista = Vista(actividad, partes[1]);
			// A Spinner gets index N selected; any other view is treated as a list and its item N
			// is clicked.
			if (lista instanceof Spinner)
				((Spinner) lista).setSelection(Integer.parseInt(partes[2]));
			else
				shadowOf((AbsListView) lista).performItemClick(Integer.parseInt(partes[2]));
			break;
		case "boton":
			// Clicks each button of the latest dialog whose text equals the given text exactly.
			AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
			for (int boton : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				if (dialogo != null && dialogo.getButton(boton) != null && dialogo.getButton(boton).getText().toString().equals(partes[1]))
					dialogo.getButton(boton).performClick();
			}
			break;
		case "menu":
			shadowOf(actividad).clickMenuItem(Id(actividad, partes[1]));
			break;
		case "atras":
			actividad.onBackPressed();
			break;
		case "dedo":
			// Clears the reader folder first, so without a file the finger counts as removed. A
			// given file is copied in under its own name.
			for (File anterior : lector.listFiles())
				anterior.delete();
			if (partes.length > 1)
				Files.copy(new File(partes[1]).toPath(), new File(lector, new File(partes[1]).getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			break;
		case "esperar":
			// Runs cycles for N seconds of real time, stopping early if every screen closes, then
			// moves the looper clock N seconds so delayed work comes due. For example, "esperar 3"
			// gives about 3 s of cycles and then a 3 s clock jump.
			for (long fin = System.currentTimeMillis() + 1000 * Long.parseLong(partes[1]); System.currentTimeMillis() < fin && !pila.isEmpty();) {
				Ciclo();
				Thread.sleep(50);
			}
			// el reloj del dispositivo avanza lo esperado
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(partes[1])));
			break;
		case "abrir":
			// la pantalla del frente la abre para un resultado, como lo hace el codigo de la app
			Intent intent = Intencion(partes[1], orden.split("\\s+"));
			// Only checks that the class exists, so a wrong name fails before the front screen
			// starts anything.
			Actividad(intent);
			// Request code 1 makes the result go back to the front screen when the new screen
			// closes.
			actividad.startActivityForResult(intent, 1);
			break;
		case "qr":
			// The scanned text is sent Base64-encoded as SCAN_RESULT. Only the first word after qr
			// is used.
			if (escaner != null)
				shadowOf(pantallaEscaner.controlador.get()).receiveResult(escaner, Activity.RESULT_OK, new Intent().putExtra(
						"SCAN_RESULT", Base64.encodeToString(partes[1].getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
			// Cleared even when no scan was pending.
			escaner = null;
			break;
		default:
			// Any unknown command prints the list of commands.
			System.out.println("Ordenes: escribir ID TEXTO | pulsar ID | elegir ID N | boton TEXTO | menu ID | atras"
					+ " | abrir ACTIVIDAD [extra=valor ...] | dedo ARCHIVO (sin archivo, retira el dedo) | qr TEXTO | esperar SEGUNDOS | salir");
		}
	}

	private static int Id(Activity actividad, String nombre) {
		// getIdentifier returns 0 when the app has no id with that name.
		return actividad.getResources().getIdentifier(nombre, "id", PAQUETE);
	}

	private static View Vista(Activity actividad, String nombre) {
		View vista = actividad.findViewById(Id(actividad, nombre));
		if (vista == null)
			throw new IllegalArgumentException("No hay una vista " + nombre);
		return vista;
	}

	/** What the screen shows: its views with their ids, the dialog on top. */
	private String Mostrar(Pantalla pantalla) {
		Activity actividad = pantalla.controlador.get();
		StringBuilder texto = new StringBuilder("== " + actividad.getClass().getSimpleName() + " ==\n");
		// Preference screens list each entry as key (title): text, with every entry read as an
		// EditTextPreference.
		if (actividad instanceof PreferenceActivity) {
			PreferenceScreen preferencias = ((PreferenceActivity) actividad).getPreferenceScreen();
			for (int i = 0; i < preferencias.getPreferenceCount(); i++) {
				EditTextPreference preferencia = (EditTextPreference) preferencias.getPreference(i);
				texto.append(preferencia.getKey()).append(" (").append(preferencia.getTitle()).append("): ").append(preferencia.getText()).append('\n');
			}
		} else {
			Vistas(actividad, actividad.getWindow().getDecorView(), texto);
		}
		// Only the latest dialog is shown, and only while it is showing, with its visible buttons
		// in brackets.
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		if (dialogo != null && dialogo.isShowing()) {
			texto.append("[dialogo] ").append(shadowOf(dialogo).getTitle()).append(": ").append(shadowOf(dialogo).getMessage());
			for (int boton : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				if (dialogo.getButton(boton) != null && dialogo.getButton(boton).getVisibility() == View.VISIBLE)
					texto.append(" [").append(dialogo.getButton(boton).getText()).append("]");
			}
			texto.append('\n');
		}
		return texto.toString();
	}

	private static void Vistas(Activity actividad, View vista, StringBuilder texto) {
		// An invisible or gone view hides its whole subtree.
		if (vista.getVisibility() != View.VISIBLE)
			return;
		// Only ids in the app's own resource package, whose top byte is 0x7f, are named. Framework
		// and generated ids print no line, but the view's children are still visited.
		String id = vista.getId() > 0 && (vista.getId() >>> 24) == 0x7f ? actividad.getResources().getResourceEntryName(vista.getId()) : null;
		// TextView is checked first, so buttons and text fields print their text here.
		if (id != null && vista instanceof TextView) {
			texto.append(id).append(": ").append(((TextView) vista).getText());
			if (!vista.isEnabled())
				texto.append(" (desactivado)");
			texto.append('\n');
		} else if (id != null && vista instanceof ImageView && ((ImageView) vista).getDrawable() != null) {
			// Prints the drawable's resource name, or "imagen" when the drawable was not created
			// from a resource, such as a bitmap.
			int recurso = shadowOf(((ImageView) vista).getDrawable()).getCreatedFromResId();
			texto.append(id).append(": [").append(recurso > 0 ? actividad.getResources().getResourceEntryName(recurso) : "imagen").append("]\n");
		} else if (id != null && vista instanceof WebView) {
			texto.append(id).append(": ").append(shadowOf((WebView) vista).getLastLoadedUrl()).append('\n');
		} else if (id != null && vista instanceof AbsListView) {
			AbsListView lista = (AbsListView) vista;
			for (int i = 0; i < lista.getCount(); i++)
				texto.append(id).append('[').append(i).append("]: ").append(lista.getItemAtPosition(i)).append('\n');
		} else if (id != null && vista instanceof Spinner) {
			texto.append(id).append(": ").append(((Spinner) vista).getSelectedItem()).append('\n');
		}
		// List children are skipped because their items were already printed by position.
		if (vista instanceof ViewGroup && !(vista instanceof AbsListView)) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
				Vistas(actividad, ((ViewGroup) vista).getChildAt(i), texto);
		}
	}
}
