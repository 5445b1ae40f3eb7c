/*
 * Acts as a fingerprint time-clock screen: it loads service URLs and device settings from shared
 * preferences, and its buttons open the enrollment or verification activity with those values as
 * extras. It also holds a full punch flow. An identifier, typed or read from a Base64 QR code,
 * picks one of two paths. In the first, a USB scanner capture is enrolled and sent to a
 * fingerprint web service, and the templates returned are saved locally. In the second, the
 * capture is identified against records already saved. A match appends a line to a punch log,
 * posts it to a punch service and deletes the log when the server accepts it. Scanner callbacks
 * report mostly through mHandler messages, which update views, play sounds and chain the next
 * step. The steps share state through identificacion, m_Operation/m_OperationObj, WBS, bandera,
 * banderaQR and TransaccionId.
 */
package com.example.ComponenteHuella;

import Utilities.GPSTracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.futronictech.SDKHelper.AppException;
import com.futronictech.SDKHelper.FTR_PROGRESS;
import com.futronictech.SDKHelper.FtrIdentifyRecord;
import com.futronictech.SDKHelper.FtrIdentifyResult;
import com.futronictech.SDKHelper.FutronicEnrollment;
import com.futronictech.SDKHelper.FutronicException;
import com.futronictech.SDKHelper.FutronicIdentification;
import com.futronictech.SDKHelper.FutronicSdkBase;
import com.futronictech.SDKHelper.IIdentificationCallBack;
import com.futronictech.SDKHelper.UsbDeviceDataExchangeImpl;
import com.futronictech.SDKHelper.VersionCompatible;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both scanner callback interfaces, so this one instance is passed as the listener to
 * both FutronicEnrollment.Enrollment and FutronicIdentification.GetBaseTemplate.
 */
public class LoginActivity1 extends Activity implements com.futronictech.SDKHelper.IEnrollmentCallBack,
		IIdentificationCallBack {
	private Calendar cal;
	/**
	 * Static folder for template records, set by DireccionDirectorio; CreateFile, StartIdentify
	 * and every record Save build their paths from it.
	 */
	public static String m_DbDir;
	private String localTimeDay;
	private String localTimeHour;
	private TextView txtmensajes;
	private TextView fechaXL;
	private TextView txtVersion;
	private TextView txtub;
	private ImageView img;
	private WebView mWebview;
	private Button btnEnrolar;
	private Button btnVerificar;
	private ImageView imgImage;
	private ImageView imgmapa;
	private ImageView imgfoto;
	private CheckBox qrCheck;
	private CheckBox ReporteChb;
	private EditText edtcedula;
	private GoogleApiClient client;

	/**
	 * The scanner operation in progress, either enrollment or identification; each completion
	 * callback casts it to the type its own start method created, then clears it.
	 */
	private FutronicSdkBase m_Operation;
	/**
	 * Holds a DbRecord during enrollment or a Vector<DbRecord> during identification, matching
	 * m_Operation; the callbacks rely on that pairing when they cast.
	 */
	private Object m_OperationObj;
	/**
	 * Static bitmap written by UpdateScreenImage and read later by the MESSAGE_SHOW_IMAGE case, so
	 * the handler always shows the newest frame stored.
	 */
	private static Bitmap mBitmapFP = null;
	private Camera mCamera = null;
	private CameraView mCameraView = null;
	/**
	 * Drives clockRunnable; it shares the main looper with mHandler when the activity is created
	 * there.
	 */
	private Handler mClockHandler = new Handler();
	private double Lat, Lng;
	private SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private GPSTracker gps;
	private UsbDeviceDataExchangeImpl usb_host_ctx = null;
	/**
	 * Becomes 2 once ConectartDispositivo opens the scanner.
	 */
	private int conDispositivo = 0;
	/**
	 * Set to OPERATION_VERIFY when the scanner reports a pending open during ConectartDispositivo.
	 */
	private int mPendingOperation = 0;
	/**
	 * Base64 text of the last enrolled template; sent as the "huella" parameter and appended to
	 * the downloaded patterns in DescargarHuellas.
	 */
	private String WBS = "";
	private String data = "";
	private String HuellaURL = "";
	private String MarcacionURL = "";
	private String URLBROWSER = "";
	private String URLBROWSERINICIO = "http://biometria.example/appwebmovil/inicio.aspx";
	/**
	 * Counts punch lines written by EscribirMarcaciones since the last reset; webServiceMarcacion
	 * posts only when it is exactly 1, eliminarMarcaciones deletes the log only at 1, and several
	 * error paths set it back to 0.
	 */
	private int bandera = 0;

	private Boolean frontCamera = false;
	/**
	 * 0 allows verificacionQR to launch a scan; the launch raises it, and it returns to 0 after
	 * identification or a fingerprint service response, so a second scan can't start while one is
	 * pending.
	 */
	public int banderaQR = 0;
	/**
	 * Current person id; used as the local file name, the record user name, the "pin" and "id_emp"
	 * request parameters and the first field of each punch line.
	 */
	private String identificacion = "";
	/**
	 * Transaction id from the fingerprint service response; appended to the report URL and sent
	 * with the punch, cleared on each Verify click in AsegurarConeccion.
	 */
	private String TransaccionId = "";
	private RequestQueue queue = null;
	private String respuesta = "";
	private String Ubicacion = "";
	private String version = "";
	private String reini = "";

	private String empresa = "";
	private Integer numNotificaciones = 0;

	/**
	 * Request code for the settings screen; onActivityResult acts only on code 0, and onResume
	 * reloads the preferences instead.
	 */
	private static final int RESULT_SETTINGS = 1;

	public String contents;
	public String condes;
	private String urlHuella = "";
	private String urlMarcacion = "";
	private String ubicacion = "";
	private String browser = "";
	private String browseri = "";
	private String urlEnrol = "";

	/**
	 * Message codes dispatched by mHandler; MESSAGE_MOSTRAR_AZUL is posted in several places but
	 * has no case, so it is dropped.
	 */
	public static final int MESSAGE_SHOW_MSG = 0x01;
	public static final int MESSAGE_SHOW_IMAGE = 0x02;
	public static final int MESSAGE_INDENTIFY_FINGER = 0x03;
	public static final int MESSAGE_SERVICIO_WEB_HUELLA = 0x04;
	public static final int MESSAGE_SERVICIO_WEB_MARCACION = 0x05;
	public static final int MESSAGE_LIMPIAR_CEDULA = 0x06;
	public static final int MESSAGE_MOSTRAR_BROWSER = 0x07;
	public static final int MESSAGE_MOSTRAR_VISTO = 0x08;
	public static final int MESSAGE_MOSTRAR_INCORRECTO = 0x09;
	public static final int MESSAGE_MOSTRAR_AZUL = 0x0A;
	public static final int MESSAGE_COLOQUE_DEDO = 0x0B;
	public static final int MESSAGE_ESCRIBIR_MARCACIONES = 0x0C;
	private static final int OPERATION_VERIFY = 11; // Verify fingerprint
	public MediaPlayer mp1;
	public MediaPlayer mp2;
	public MediaPlayer mp3;

	/**
	 * Reschedules itself every 1000 ms after refreshing the clock label; started by setData and
	 * stopped in onDestroy.
	 */
	Runnable clockRunnable = new Runnable() {
		public void run() {
			updateClock();
			mClockHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops the one-second loop; otherwise it would keep posting
		// to a handler after the activity is gone.
		mClockHandler.removeCallbacks(clockRunnable);
		super.onDestroy();
	}

	/**
	 * Created with the no-argument constructor, it binds to the looper of the thread that builds
	 * the activity. Its messages run in the order they were sent. OnGetBaseTemplateComplete relies
	 * on that order: MESSAGE_ESCRIBIR_MARCACIONES raises bandera before
	 * MESSAGE_SERVICIO_WEB_MARCACION checks it.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SHOW_MSG:
				String showMsg = (String) msg.obj;
				txtmensajes.setText(showMsg);
				break;
			case MESSAGE_SHOW_IMAGE:
				// Shows the frame stored by UpdateScreenImage and clears the id field.
				imgImage.setImageBitmap(mBitmapFP);
				edtcedula.setText("");
				break;
			case MESSAGE_INDENTIFY_FINGER:
				StartIdentify(identificacion);
				break;
			// Runs after a successful enrollment. A failure to start the request logs it, marks
			// the result incorrect and reopens the scanner so the next person can try.
			case MESSAGE_SERVICIO_WEB_HUELLA:
				try {
					webServiceHuella();
				} catch (Exception e) {
					Escribir.Log("Error WB Huella " + e.getMessage());
					ConectartDispositivo();
					imgImage.setImageResource(R.drawable.incorrecto);
					txtmensajes.setText("Error WB Huella " + e.getMessage());
				}
				break;
			case MESSAGE_SERVICIO_WEB_MARCACION:
				try {
					webServiceMarcacion();
				} catch (Exception e) {
					Escribir.Log("Error WB Marcacion TRY" + e.getMessage());
					txtmensajes
							.setText("Error WB Marcacion " + e.getMessage());
				}
				break;
			// Sent after identification ends. Clearing the field first means ConectartDispositivo
			// reads an empty id and only shows the prompt, instead of starting another capture.
			case MESSAGE_LIMPIAR_CEDULA:
				edtcedula.setText("");
				imgImage.setImageResource(R.color.blueBackground);
				ConectartDispositivo();
				break;
			case MESSAGE_MOSTRAR_BROWSER:
				verReporte();
				break;
			// Shows the success mark, re-enables Verify and reopens the scanner for the next
			// person.
			case MESSAGE_MOSTRAR_VISTO:
				imgImage.setImageResource(R.drawable.visto);
				btnVerificar.setEnabled(true);
				ConectartDispositivo();
				break;
			case MESSAGE_MOSTRAR_INCORRECTO:
				imgImage.setImageResource(R.drawable.incorrecto);
				PlayerError();
				btnVerificar.setEnabled(true);
				ConectartDispositivo();
				break;
			case MESSAGE_COLOQUE_DEDO:
				PlayerColocar();
				imgImage.setImageResource(R.drawable.coloquededo);
				break;
			// Writes the punch line and raises bandera; it must run before
			// MESSAGE_SERVICIO_WEB_MARCACION, which only posts when bandera is 1.
			case MESSAGE_ESCRIBIR_MARCACIONES:
				imgImage.setImageResource(R.drawable.visto);
				PlayerVerdadero();
				EscribirMarcaciones();
				break;
			// USB device events
			case 255:
				if (!usb_host_ctx.ValidateContext()) {
					txtmensajes.setText("No se puede abrir el dispositivo de scanner");
				}
				break;
			case 256:
				txtmensajes.setText("Error en el dispositivo");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The other views are bound by InicializarComponentes, which onCreate does not call here.
		setContentView(R.layout.activity_login);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Preferences are read first so the fields hold URLs before either button can be clicked;
		// onResume reloads them later.
		preferences();
		// Must precede enrolar and verificar, which attach listeners to the buttons found here;
		// without it they would be null.
		inicializarComponentes1();
		enrolar();
		verificar();
	}

	/**
	 * Reads each setting from the default shared preferences with a built-in fallback. The locals
	 * urlHuella and ubicacion hide the fields of the same name, so only the assignments below
	 * update the fields this class uses.
	 */
	public void preferences() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(LoginActivity1.this);

		String enrol = sp.getString("newUrlEnrolamiento",
				"http://biometria.example/Servicio/Gateway.asmx/AfiliarHuellaJSON");
		String urlHuella = sp.getString("newURL",
				"http://biometria.example/Servicio/Gateway.asmx/IdentificarHuellaPINJSON");
		// Unlike the other settings, this one is written straight into the field urlMarcacion and
		// then copied into MarcacionURL.
		urlMarcacion = sp.getString("UrlMarcacion",
				"http://biometria.example/api/WebDroid.asmx/RealizaMarcacionJSON");
		String ubicacion = sp.getString("companyName", "DEMO_DEVICE");
		String urlb = sp.getString("newURLB",
				"http://biometria.example/appwebmovil/Default.aspx?qr=");
		String urlbi = sp.getString("newURLBI",
				"http://biometria.example/appwebmovil/inicio.aspx");
		String emp = sp.getString("empresa", "EMPRESA_DEMO");
		String vs = sp.getString("", "2.0");

		// These copies feed the extras in enrolar and verificar and the web requests, so a
		// settings change takes effect on the next click or request.
		urlEnrol = enrol;
		MarcacionURL = urlMarcacion;
		Escribir.Log("preferencia MarcUrl-->" + MarcacionURL);
		HuellaURL = urlHuella;
		Escribir.Log("preferencia HuellaUrl-->" + HuellaURL);
		URLBROWSER = urlb;
		Escribir.Log("preferencia urlbrowser-->" + URLBROWSER);
		URLBROWSERINICIO = urlbi;
		Escribir.Log("preferencia urliNICIO-->" + URLBROWSERINICIO);
		Ubicacion = ubicacion;
		Escribir.Log("preferencia uBICACION-->" + Ubicacion);
		empresa = emp;
		Escribir.Log("preferencia urlEmpresa-->" + empresa);
		version = vs;
		Escribir.Log("preferencia version-->" + version);
	}

	public void inicializarComponentes1() {
		img = (ImageView) findViewById(R.id.img_Logo);
		img.setImageResource(R.drawable.carabien);
		btnEnrolar = (Button) findViewById(R.id.btn_Enrolamiento);
		btnVerificar = (Button) findViewById(R.id.btn_Marcacion);
	}

	/**
	 * The click handler reads the fields at click time, so values reloaded in onResume are the
	 * ones passed to VerifEnrolador.
	 */
	public void enrolar() {
		btnEnrolar.setOnClickListener(new View.OnClickListener() {// Boton del
																	// Enrolador

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LoginActivity1.this,
								VerifEnrolador.class);
						intent.putExtra("urlmarcacion", MarcacionURL);
						intent.putExtra("ubicacion", Ubicacion);
						intent.putExtra("urlEnrolamiento", urlEnrol);
						intent.putExtra("UrlHuella", HuellaURL);
						intent.putExtra("empresaComponente", empresa);
						startActivity(intent);
					}
				});
	}

	/**
	 * Opens D2Verificacion with the fingerprint and punch URLs and the company; the extra keys
	 * differ in case from those used by enrolar.
	 */
	public void verificar() {
		btnVerificar.setOnClickListener(new View.OnClickListener() {// Boton del
																	// Verificar
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LoginActivity1.this,
								D2Verificacion.class);
						intent.putExtra("UrlHuella", HuellaURL);
						intent.putExtra("urlMarcacion", MarcacionURL);
						intent.putExtra("empresaComponente", empresa);
						startActivity(intent);
					}
				});
	}

	/**
	 * When the QR box is checked and no scan is pending, it launches the external scanner intent
	 * on the front camera and blocks further launches through banderaQR. The decoded id then
	 * arrives in onActivityResult with request code 0. Otherwise it reads the typed id from
	 * edtcedula.
	 */
	public void verificacionQR() {
		try {
			if (qrCheck.isChecked() && banderaQR == 0) {
				Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				intent.putExtra("SCAN_CAMERA_ID",
						findFirstFrontFacingCamera());

				Escribir.Log("QRCHECK FRONTQR");

				startActivityForResult(intent, 0);
				banderaQR++;
			} else {
				Escribir.Log("QR NO CHECK");
				ObteneriIdentificacion();
			}
		} catch (Exception e) {
			Escribir.Log("Error intent qr :" + e.getMessage());
		}
	}

	/**
	 * Returns its argument unchanged.
	 */
	public String getCedula(String CedQR) {
		String cedula = CedQR;
		return cedula;
	}

	/**
	 * Only the QR scan result (request code 0) is handled; a cancelled scan changes nothing and
	 * leaves banderaQR raised until another path resets it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Escribir.Log("result: " + requestCode);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				try {
					contents = data.getStringExtra("SCAN_RESULT");
					// The QR text is Base64; decoding errors are caught below and shown as wrong
					// information. The bytes become the id using the platform default charset.
					byte[] decodedBytes = Base64.decode(contents, Base64.DEFAULT);
					condes = new String(decodedBytes);
					identificacion = condes;
					Escribir.Log("oAcd1" + condes);
					// With the id set, ExisteArchivo chooses between local identification and
					// capture with enrollment.
					ExisteArchivo();
					Escribir.Log("oAc2" + condes);
				} catch (Exception ex) {
					Escribir.Log("Información Errónea!" + ex);
					txtmensajes.setText("Información Errónea!");
				}
			}
		}
	}

	/**
	 * Returns the index of the first front camera and sets frontCamera to true. With no front
	 * camera, each pass overwrites foundId, so the last index is returned with frontCamera false:
	 * cameras [back, back] give 1. With zero cameras it returns -1.
	 */
	private int findFirstFrontFacingCamera() {
		int foundId = -1;
		int numCams = Camera.getNumberOfCameras();
		for (int camId = 0; camId < numCams; camId++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(camId, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				foundId = camId;
				frontCamera = true;
				break;
			}
			foundId = camId;
			frontCamera = false;
		}
		return foundId;
	}

	/**
	 * Returns the bytes of free heap from the second freeMemory read, or 0 if reading throws.
	 */
	public static long getUsedMemorySize() {

		long freeSize = 0L;
		long totalSize = 0L;
		long usedSize = -1L;
		try {
			Runtime info = Runtime.getRuntime();
			freeSize = info.freeMemory();
			totalSize = info.totalMemory();
			usedSize = totalSize - freeSize;
			freeSize = info.freeMemory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return freeSize;
	}

	/**
	 * Returns the heap currently allocated by the runtime in whole MiB; integer division
	 * truncates, so 50,000,000 bytes give 47.
	 */
	public long memoria() {
		final Runtime runtime = Runtime.getRuntime();
		final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
		final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
		final long availHeapSizeInMB = runtime.totalMemory() / 1048576L;
		return availHeapSizeInMB;
	}

	/**
	 * Picks one of three views. Online with the report box checked and a transaction id known, it
	 * shows the report page. Online otherwise, it shows the start page. Offline, it unchecks and
	 * hides the box and hides the web view.
	 */
	public void verReporte() {
		if (ConectividadInternet() && ReporteChb.isChecked()
				&& !TransaccionId.equals("")) {
			ReporteChb.setVisibility(View.VISIBLE);
			webBrowserReporte();
		} else {
			if (ConectividadInternet()) {
				ReporteChb.setVisibility(View.VISIBLE);
				webBrowserInicio();
			} else {
				ReporteChb.setChecked(false);
				ReporteChb.setVisibility(View.GONE);
				mWebview.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks before leaving; "Si" finishes and then ends the whole process with System.exit(0), and
	 * "No" only closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Salir")
				.setMessage("Esta seguro de Salir?")
				.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);

					}

				}).setNegativeButton("No", null).show();
	}

	/**
	 * resp is the Respuesta code of the punch service. With 0 and exactly one unsent line (bandera
	 * 1), it deletes Marcaciones.txt, resets bandera and reopens the scanner. With 0 and more
	 * lines, it only logs and keeps the file. Any other code keeps the file and reopens the
	 * scanner.
	 */
	public void eliminarMarcaciones(int resp) {
		if (resp == 0) {
			try {
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				String filePathString = path + "/Marcaciones.txt";
				File fichero = new File(filePathString);

				if (bandera == 1) {
					if (fichero.delete()) {
						Escribir.Log("El fichero ha sido borrado satisfactoriamente");
						bandera = 0;
						ConectartDispositivo();
					} else {
						Escribir.Log("El fichero no puede ser borrado");
					}
				} else {
					Escribir.Log("Se realizaron mas marcaciones" + bandera);
				}

			} catch (Exception e) {
				Escribir.Log("elim marc: " + e.getMessage());
				ConectartDispositivo();
			}
		} else {
			Escribir.Log("Servicio marcacion no OK " + resp);
			ConectartDispositivo();

		}
	}

	/**
	 * Creates the three sound players and gives each a listener that releases it after it finishes
	 * playing once.
	 */
	public void inicializarPlayer() {
		mp1 = MediaPlayer.create(this, R.raw.coloquededo);
		mp2 = MediaPlayer.create(this, R.raw.error);
		mp3 = MediaPlayer.create(this, R.raw.verdadero);
		mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp1) {
				mp1.release();
			}
		});
		mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp2.release();
			}
		});
		mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp3.release();
			}
		});
	}

	/**
	 * Builds a new player for each call and releases it on completion, so overlapping sounds each
	 * have their own player.
	 */
	public void PlayerVerdadero() {
		MediaPlayer mp1 = MediaPlayer.create(this, R.raw.verdadero);
		mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp1) {
				mp1.release();
			}
		});
		mp1.start();
	}

	/**
	 * Plays the error sound for rejected fingerprints and failed service answers.
	 */
	public void PlayerError() {
		MediaPlayer mp2 = MediaPlayer.create(this, R.raw.explosion);
		mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp2) {
				mp2.release();
			}
		});
		mp2.start();
	}

	/**
	 * Plays the prompt to place a finger, posted through MESSAGE_COLOQUE_DEDO when the scanner
	 * asks for one.
	 */
	public void PlayerColocar() {
		MediaPlayer mp3 = MediaPlayer.create(this, R.raw.coloquededo);
		mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp3) {
				mp3.release();
			}
		});
		mp3.start();
	}

	/**
	 * Overwrites the shared identificacion with the field text, so an empty field clears the
	 * current id.
	 */
	public String ObteneriIdentificacion() {
		identificacion = edtcedula.getText().toString();
		return identificacion;
	}

	/**
	 * Builds the punch timestamp without zero padding: month 3, day 5 at 9:07:03 gives "-3-5
	 * 9:7:3" after the year.
	 */
	public String FechaHora() {
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH) + 1;

		String sDate = c.get(Calendar.YEAR) + "-" + month + "-"
				+ c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY)
				+ ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
		return sDate;
	}

	/**
	 * A null MAC is replaced by a fixed text, so the "macaddress" parameter always has a value.
	 */
	public String getMacAddress() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String MacAddress;
		MacAddress = info.getMacAddress();
		if (MacAddress == null) {
			MacAddress = "WI-FI Desconectado o No existe mac Address ";
		}
		Escribir.Log(MacAddress);
		return MacAddress;
	}

	/**
	 * registerReceiver with a null receiver returns the last sticky battery intent without
	 * registering anything. EXTRA_LEVEL is the raw level, -1 if absent, and any exception gives 0.
	 */
	public int cargaBateria() {
		int bat;
		try {
			IntentFilter batIntentFilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = registerReceiver(null, batIntentFilter);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,
					-1);
			bat = level;
		} catch (Exception e) {
			Escribir.Log("Error al obtener estado de la bateria");
			bat = 0;
		}
		return bat;

	}

	/**
	 * Treats no active network as offline: getActiveNetworkInfo then gives null, the call on it
	 * throws, and the catch returns false and resets the result image.
	 */
	public boolean ConectividadInternet() {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			connected = activeNetwork.isConnectedOrConnecting();
		} catch (Exception e) {
			Escribir.Log("error conexion: " + e.getMessage());
			imgImage.setImageResource(R.color.blueBackground);
		}
		return connected;
	}

	/**
	 * Samples the aggregate first line of /proc/stat twice, 360 ms apart. Token 4 is taken as
	 * idle, and tokens 2, 3 and 5 to 8 are summed as busy. The result is the busy delta over the
	 * busy-plus-idle delta: busy 1000 to 1030 and idle 5000 to 5070 give 30/100 = 0.3. An
	 * IOException gives 0.
	 */
	private float readUsage() {
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();
			String[] toks = load.split(" +"); // Split on one or more spaces
			long idle1 = Long.parseLong(toks[4]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3])
					+ Long.parseLong(toks[5]) + Long.parseLong(toks[6])
					+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			try {
				Thread.sleep(360);
			} catch (Exception e) {
			}
			reader.seek(0);
			load = reader.readLine();
			reader.close();
			toks = load.split(" +");
			long idle2 = Long.parseLong(toks[4]);
			long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3])
					+ Long.parseLong(toks[5]) + Long.parseLong(toks[6])
					+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			return (float) (cpu2 - cpu1) / (float) ((cpu2 + idle2) - (cpu1 + idle1));
		} catch (IOException ex) {
			ex.printStackTrace();
			Escribir.Log(ex.getMessage());
		}
		return 0;
	}

	/**
	 * Shows a dialog that can't be cancelled by back or an outside tap; OK only dismisses it.
	 */
	public void AlertarDescargaHuellas() {
		try {
			new AlertDialog.Builder(this)
					.setTitle("Desgargando Huellas")
					.setMessage("Espere un momento")
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).setCancelable(false).show();
		} catch (Exception e) {
			Escribir.Log("Error Alerta tomar Foto" + e.getMessage());
		}
	}

	/**
	 * Binds the views used by the punch flow, starts the clock and creates usb_host_ctx with
	 * mHandler so device events arrive as codes 255/256. It points btnVerificar at a different
	 * view id than inicializarComponentes1 does. It must run before any method that touches
	 * txtmensajes, edtcedula, imgImage or usb_host_ctx.
	 */
	public void InicializarComponentes() {
		txtmensajes = (TextView) findViewById(R.id.mensajes_1);
		fechaXL = (TextView) findViewById(R.id.hour_textView);
		setData();
		txtVersion = (TextView) findViewById(R.id.version);
		txtVersion.setText("V: " + version);
		edtcedula = (EditText) findViewById(R.id.editText_cedula);
		btnVerificar = (Button) findViewById(R.id.btn_vetificar);
		btnVerificar.setTextSize(20);
		usb_host_ctx = new UsbDeviceDataExchangeImpl(this, mHandler);
		mWebview = (WebView) findViewById(R.id.webView);
		ReporteChb = (CheckBox) findViewById(R.id.ReportechBox);
		qrCheck = (CheckBox) findViewById(R.id.qr_Check);

		imgImage = (ImageView) findViewById(R.id.imageSwitcher);

		imgmapa = (ImageView) findViewById(R.id.imageMapa);
		imgmapa.setImageResource(R.drawable.rguayaquil);
		imgfoto = (ImageView) findViewById(R.id.imageFoto);
		imgfoto.setImageResource(R.drawable.casares);

		txtub = (TextView) findViewById(R.id.txub);

		txtub.setText("Ubicacion: " + Ubicacion);
	}

	/**
	 * Button whose listener, attached by descargarHuella(), requests all stored fingerprints from
	 * the server.
	 */
	private Button descargarHuella;

	public void descargarHuella() {
		descargarHuella.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				enviarUbicacion();

			}

		});
	}

	/**
	 * Delegates to webservicePedirHuella.
	 */
	public void enviarUbicacion() {
		webservicePedirHuella();
	}

	// Actualiza la fecha y hora
	public void setData() {
		// The posted runnable first runs only after the current message finishes, so the direct
		// updateClock call fills the label at once.
		mClockHandler.post(clockRunnable);
		updateClock();
	}

	// Actualiza el reloj
	private void updateClock() {
		cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH) + 1;
		localTimeDay = cal.get(Calendar.YEAR) + "-" + getTwoDigitsNumber(month)
				+ "-" + getTwoDigitsNumber(cal.get(Calendar.DAY_OF_MONTH));
		localTimeHour = getTwoDigitsNumber(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ getTwoDigitsNumber(cal.get(Calendar.MINUTE)) + ":"
				+ getTwoDigitsNumber(cal.get(Calendar.SECOND));
		if (fechaXL != null) {
			fechaXL.setText(localTimeDay + " / " + localTimeHour);
		}
	}

	/**
	 * Pads single digits: 7 gives "07", 12 gives "12".
	 */
	private String getTwoDigitsNumber(int n) {
		return (n < 10) ? "0" + n : "" + n;
	}

	public String getIPAddress() {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		return Formatter
				.formatIpAddress(wm.getConnectionInfo().getIpAddress());
	}

	/**
	 * On failure it leaves m_DbDir unchanged and shows the reason.
	 */
	private void DireccionDirectorio() {
		try {
			m_DbDir = GetDatabaseDir();
		} catch (AppException e) {
			txtmensajes.setText(e.getMessage().toString());
		}
	}

	/**
	 * Rejects names that are not plain file names. It then tests that m_DbDir is writable by
	 * creating and at once deleting a probe file. If the file already exists, createNewFile
	 * returns false and nothing is deleted. IO and security errors become AppException.
	 */
	private void CreateFile(String szFileName) throws AppException {
		if (!esNombreArchivo(szFileName)) {
			throw new AppException("No se puede crear el archivo " + szFileName);
		}
		File f = new File(m_DbDir, szFileName);
		try {
			if (f.createNewFile())
				f.delete();
		} catch (IOException e) // ex: le systeme de fichiers n'autorise pas
								// l'écriture sur ce disque
		{
			throw new AppException("No se puede crear el archivo " + szFileName);
		} catch (SecurityException e) {
			throw new AppException("No se puede crear el archivo " + szFileName
					+ " Acceso denegado");
		}
	}

	/**
	 * True only for a single name with no directory part: "a/b" has the name "b", so it fails. "."
	 * and ".." are rejected as well. This keeps ids from reaching outside the storage folders.
	 */
	private static boolean esNombreArchivo(String nombre) {
		return nombre != null && nombre.equals(new File(nombre).getName())
				&& !nombre.equals(".") && !nombre.equals("..");
	}

	/**
	 * The doubled slash is collapsed by File, giving a folder FtrSdkDb under Android in external
	 * storage. A regular file with that name throws; otherwise the folder is created when missing.
	 */
	private static String GetDatabaseDir() throws AppException {

		File extStorageDirectory = Environment.getExternalStorageDirectory();
		File Dir = new File(extStorageDirectory, "Android//FtrSdkDb");

		if (Dir.exists()) {
			if (!Dir.isDirectory()) {
				throw new AppException("No se puede el directorio "
						+ Dir.getAbsolutePath()
						+ ".El archivo ya existe.");
			}
		} else {
			try {
				Dir.mkdirs();
			} catch (SecurityException e) {
				throw new AppException("No se puede el directorio "
						+ Dir.getAbsolutePath() + ". Acceso denegado.");
			}
		}
		String szDbDir;
		szDbDir = Dir.getAbsolutePath();
		return szDbDir;
	}

	/**
	 * Builds one " ; "-separated line: id, time, location, device place, battery, connectivity,
	 * CPU fraction, heap MiB and reini. The line ends in "@@" and goes to Escribir.Marcaciones.
	 * bandera then counts it as unsent.
	 */
	public void EscribirMarcaciones() {
		Escribir.Marcaciones(identificacion + " ; " + FechaHora() + " ; "
				+ inicializarGPS() + " ; " + Ubicacion + " ; " + cargaBateria()
				+ " ; " + ConectividadInternet() + " ; " + readUsage() + " ; "
				+ memoria() + " ; " + reini + "@@");
		bandera++;
	}

	/**
	 * Creates a new tracker on each call. With location enabled it returns "lat/lng: (1.5,-2.0)".
	 * Otherwise it shows the settings alert and joins the numbers with no separator, giving
	 * "1.5-2.0". Any exception gives "0".
	 */
	public String inicializarGPS() {
		String lugar = "";
		try {
			gps = new GPSTracker(this);
			// Check if GPS enabled
			if (gps.canGetLocation()) {
				Lat = gps.getLatitude();
				Lng = gps.getLongitude();
				lugar = "lat/lng: (" + String.valueOf(Lat) + ","
						+ String.valueOf(Lng) + ")";
			} else {
				gps.showSettingsAlert();
				Lat = gps.getLatitude();
				Lng = gps.getLongitude();
				lugar = String.valueOf(Lat) + String.valueOf(Lng);
			}
		} catch (Exception e) {
			Escribir.Log("error gps: " + e.getMessage());
			lugar = "0";
		}
		return lugar;
	}

	/**
	 * If <id>.txt exists in external storage and the report box is unchecked, it identifies
	 * locally. With the box checked, it captures again so the server is contacted. With no file,
	 * it captures and enrolls.
	 */
	public void ExisteArchivo() {
		if (ArchivoExiste(identificacion)) {
			btnVerificar.setEnabled(true);
			if (ReporteChb.isChecked()) {
				CapturaHuella(identificacion);
			} else {
				StartIdentify(identificacion);
			}
		} else {
			CapturaHuella(identificacion);
		}
	}

	/**
	 * Opens scanner 0. On success it reads the id field: an empty id only prompts, and any other
	 * id starts ExisteArchivo, even when the open is still pending, in which case OPERATION_VERIFY
	 * is recorded first. If opening fails it asks the user to connect the scanner.
	 */
	public void ConectartDispositivo() {
		try {
			btnVerificar.setEnabled(true);
			if (usb_host_ctx.OpenDevice(0, true)) {
				conDispositivo = 2;
				ObteneriIdentificacion();
				if (identificacion.equals("")) {
					txtmensajes.setText("Digite su identificacion, y presione Verificar");
				} else {
					if (usb_host_ctx.IsPendingOpen()) {
						mPendingOperation = OPERATION_VERIFY;
					} else {
						txtmensajes.setText("   ");
					}
					ExisteArchivo();
				}
			} else {
				txtmensajes
						.setText("Conecte el dispositivo y presione Verificar!");
				usb_host_ctx.IsPendingOpen();
			}
		} catch (Exception e) {
			txtmensajes.setText("Error dispositivo: " + e.getMessage());
		}
	}

	/**
	 * Replaces the Verify listener. Each click forgets the last transaction, refreshes the web
	 * view, clears the result image and restarts the device flow.
	 */
	public void AsegurarConeccion() {
		btnVerificar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TransaccionId = "";
				verReporte();
				imgImage.setImageResource(R.color.blueBackground);
				ConectartDispositivo();
			}
		});
	}

	/**
	 * Besides checking for the file, it shows "Usuario Autorizado" when found; invalid names
	 * return false without touching the disk.
	 */
	public boolean ArchivoExiste(String FilePath) {
		if (!esNombreArchivo(FilePath)) {
			return false;
		}
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String filePathString = path + "/" + FilePath + ".txt";
		File f = new File(filePathString);
		if (f.exists()) {
			txtmensajes.setText("Usuario Autorizado");
			return true;

		} else {
			return false;
		}
	}

	/**
	 * A failed context check only shows a message and the capture still goes on. CreateFile then
	 * checks the name and that the folder is writable. An enrollment is set up for one model at
	 * FARN 245, and the result arrives in OnEnrollmentComplete. Verify stays disabled until a
	 * callback or error re-enables it. Only the generic catch closes the device and clears the
	 * operation.
	 */
	public void CapturaHuella(String cedula) {
		if (!usb_host_ctx.ValidateContext()) {
			txtmensajes.setText("No se puede abrir el dispositivo!");
		}
		try {
			imgImage.setImageResource(R.color.blueBackground);
			CreateFile(cedula);
			btnVerificar.setEnabled(false);
			m_OperationObj = new DbRecord();
			((DbRecord) m_OperationObj).setUserName(cedula);
			m_Operation = new FutronicEnrollment(usb_host_ctx);
			m_Operation.setFakeDetection(false);
			m_Operation.setFARN(245);
			((FutronicEnrollment) m_Operation).setMIOTControlOff(false);
			((FutronicEnrollment) m_Operation).setMaxModels(1);
			m_Operation.setVersion(VersionCompatible.ftr_version_current);

			((FutronicEnrollment) m_Operation).Enrollment(this);

		} catch (AppException e) {
			e.printStackTrace();
			Escribir.Log("Error CapturaHuella1" + e.getMessage());
			btnVerificar.setEnabled(true);
		} catch (FutronicException e) {
			e.printStackTrace();
			Escribir.Log("Error CapturaHuella2" + e.getMessage());
			btnVerificar.setEnabled(true);
		} catch (Exception e) {
			txtmensajes.setText("No puede iniciar la captura de huella. "
					+ e.getMessage());
			btnVerificar.setEnabled(true);
			m_Operation = null;
			m_OperationObj = null;
			usb_host_ctx.CloseDevice();
		}
	}

	/**
	 * On success it copies the template into the record and saves it as m_DbDir/<id>. It also
	 * stores the template as Base64 in WBS, then sets and saves it once more to the same path.
	 * Finally it posts MESSAGE_SERVICIO_WEB_HUELLA. A failure in the first save shows an error and
	 * returns before any request. A failed capture clears the id, closes the device and returns.
	 */
	@Override
	public void OnEnrollmentComplete(boolean bSuccess, int nResult) {

		if (bSuccess) {
			try {
				((DbRecord) m_OperationObj)
						.setTemplate(((FutronicEnrollment) m_Operation)
								.getTemplate());
			} catch (Exception ex) {
				mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
						"Error1: Operacion en Ejecucion:  " + ex.getMessage())
						.sendToTarget();
			}
			try {
				((DbRecord) m_OperationObj).Save(m_DbDir + File.separator
						+ ((DbRecord) m_OperationObj).getUserName());
				// WBS must be set here, because webServiceHuella sends it and DescargarHuellas
				// stores it.
				WBS = Base64.encodeToString(((DbRecord) m_OperationObj)
						.getTemplate(), Base64.DEFAULT);

			} catch (Exception ex) {
				Escribir.Log("Error on Enrollment: " + ex.getMessage());
				mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
						"Error2: Operacion en Ejecucion:  " + ex.getMessage())
						.sendToTarget();
				mHandler.obtainMessage(MESSAGE_MOSTRAR_INCORRECTO).sendToTarget();
				return;
			}
			try {
				((DbRecord) m_OperationObj)
						.setTemplate(((FutronicEnrollment) m_Operation)
								.getTemplate());
				((DbRecord) m_OperationObj).Save(m_DbDir + File.separator
						+ ((DbRecord) m_OperationObj).getUserName());

			} catch (NullPointerException e) {
				btnVerificar.setEnabled(true);
				Escribir.Log("error on enrollmentc" + e.getMessage());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				btnVerificar.setEnabled(true);
				Escribir.Log("error on enrollmentc" + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				btnVerificar.setEnabled(true);
				Escribir.Log("error on enrollmentc" + e.getMessage());
			}

		} else {
			try {
				mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
						"Captura de huella incorrecta! ").sendToTarget();
				// View changes on this failure path are posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						edtcedula.setText("");
						btnVerificar.setEnabled(true);
					}
				});
				identificacion = "";
				usb_host_ctx.CloseDevice();
				return;
			} catch (Exception e) {
				Escribir.Log("eError Captura de huella");
			}
		}
		// The operation is cleared before the web step so a later capture starts from a fresh
		// state.
		try {
			m_Operation = null;
			m_OperationObj = null;
			mHandler.obtainMessage(MESSAGE_SERVICIO_WEB_HUELLA).sendToTarget();
		} catch (Exception e) {
			Escribir.Log("Error Captura de Huella" + e.getMessage());
		}

	}

	/**
	 * An empty id only prompts. Otherwise it loads the person's records; with none found it asks
	 * for enrollment. With records, it keeps them in m_OperationObj for the callback and starts
	 * capture of the base template. Device or SDK errors close the device and re-enable Verify.
	 */
	private void StartIdentify(String cedula) {
		if ((null == cedula) || (cedula.length() == 0)) {
			txtmensajes.setText("Introduzca identificacion.");
		} else {
			Vector<DbRecord> Users = DbRecord.ReadRecordsBK(m_DbDir, cedula);
			if (Users.size() == 0) {
				txtmensajes
						.setText("Usuario no Encontrado. Realice el proceso de Enrolamiento");
				edtcedula.setText("");
			} else {
				// OnGetBaseTemplateComplete casts this back to Vector<DbRecord>, so it must be set
				// before GetBaseTemplate starts.
				m_OperationObj = Users;
				try {
					if (!usb_host_ctx.ValidateContext())
						throw new Exception("No se puede abrir el dispositivo USB");
					btnVerificar.setEnabled(false);
					m_Operation = new FutronicIdentification(usb_host_ctx);
					m_Operation.setFakeDetection(false);
					m_Operation.setFFDControl(true);
					m_Operation.setFARN(245);
					m_Operation.setVersion(VersionCompatible.ftr_version_current);
					((FutronicIdentification) m_Operation)
							.GetBaseTemplate(this);
				} catch (FutronicException e) {
					txtmensajes
							.setText("Imposible realizar la verificacion.\nError: "
									+ e.getMessage());
					imgImage.setImageResource(R.color.blueBackground);
					edtcedula.setText("");
					btnVerificar.setEnabled(true);
					usb_host_ctx.CloseDevice();
					m_Operation = null;
					m_OperationObj = null;

				} catch (Exception e) {
					usb_host_ctx.CloseDevice();
					Escribir.Log("error identify: " + e.getMessage());
					btnVerificar.setEnabled(true);
					mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
							e.getMessage()).sendToTarget();
					imgImage.setImageResource(R.color.blueBackground);
				}
			}
		}
	}

	@Override
	public void OnGetBaseTemplateComplete(boolean bSuccess, int nResult) {

		try {
			Escribir.Log("Success " + bSuccess);
			Escribir.Log("nResult " + nResult);
			StringBuffer szMessage = new StringBuffer(512);

			if (bSuccess) {
				mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
						"Realizando Verificacion").sendToTarget();
				FtrIdentifyResult result = new FtrIdentifyResult();
				// The array follows the vector's order, so result.m_Index points straight back
				// into Users.
				Vector<DbRecord> Users = (Vector<DbRecord>) m_OperationObj;
				FtrIdentifyRecord[] rgRecords = new FtrIdentifyRecord[Users
						.size()];

				for (int iUsers = 0; iUsers < Users.size(); ++iUsers) {
					rgRecords[iUsers] = Users.get(iUsers)
							.getFtrIdentifyRecord();
				}

				// A return of 0 means the search ran; m_Index -1 then means no stored template
				// matched.
				nResult = ((FutronicIdentification) m_Operation)
						.Identification(rgRecords, result);

				// On a match it writes the punch, shows success, refreshes the web view and posts
				// the punch, in that message order.
				if (nResult == 0) {
					if (result.m_Index != -1) {
						szMessage.append("Verificacion local Exitosa. Usuario: ");
						szMessage.append(Users.get(result.m_Index).getUserName());
						mHandler.obtainMessage(MESSAGE_ESCRIBIR_MARCACIONES)
								.sendToTarget();
						mHandler.obtainMessage(MESSAGE_MOSTRAR_VISTO)
								.sendToTarget();
						Escribir.Log("mostrar web browser");
						mHandler.obtainMessage(MESSAGE_MOSTRAR_BROWSER)
								.sendToTarget();
						Escribir.Log("mostrar web browser marcacion");
						mHandler.obtainMessage(MESSAGE_SERVICIO_WEB_MARCACION)
								.sendToTarget();
						mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL)
								.sendToTarget();
						Escribir.Log("despues");

					} else {
						szMessage.append("Verificacion no exitosa");
						mHandler.obtainMessage(MESSAGE_MOSTRAR_INCORRECTO)
								.sendToTarget();
						mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL)
								.sendToTarget();
					}
				} else {
					szMessage.append("Verificacion no exitosa.");
					szMessage.append(FutronicSdkBase
							.SdkRetCode2Message(nResult));
					mHandler.obtainMessage(MESSAGE_MOSTRAR_INCORRECTO)
							.sendToTarget();
					mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL)
							.sendToTarget();
					Escribir.Log("nResult: " + nResult);
				}
			} else {
				szMessage.append("Error en el template base");
				szMessage.append("Error: ");
				szMessage.append(FutronicSdkBase.SdkRetCode2Message(nResult));
				mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL).sendToTarget();
			}

			mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
					szMessage.toString()).sendToTarget();

			// Blocks the thread running this callback for 3 s, so the result stays visible before
			// MESSAGE_LIMPIAR_CEDULA resets the screen.
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Escribir.Log("error sleep limcedula" + e.getMessage());
			}
			// Re-allows QR scanning and releases the operation and the device for the next person.
			banderaQR = 0;
			mHandler.obtainMessage(MESSAGE_LIMPIAR_CEDULA).sendToTarget();

			m_Operation = null;
			m_OperationObj = null;
			usb_host_ctx.CloseDevice();
		} catch (Exception e) {
			// Any exception discards the unsent punch count and closes the device.
			bandera = 0;
			Escribir.Log("error identificacion complete: " + e.getMessage());
			mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Error Verificacion" + e.getMessage()).sendToTarget();
			m_Operation = null;
			m_OperationObj = null;
			usb_host_ctx.CloseDevice();
			mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL).sendToTarget();
		}

	}

	public void setTransaccionID(String id) {
		TransaccionId = id;
	}

	public String getTransaccionId() {

		return TransaccionId;
	}

	public void DescargarHuellas(String Respuesta, String Mensaje)
			throws IOException {
		try {
			if (!Respuesta.equals("0") && !Respuesta.equals("8")) {
				Escribir.Log("No exitoso, Presione Verificar para continuar!"+ Respuesta);
				txtmensajes.setText("No exitoso, Presione Verificar para continuar!");
				imgImage.setImageResource(R.drawable.incorrecto);
				PlayerError();
				btnVerificar.setEnabled(true);				
			} else {
				EscribirMarcaciones();
				imgImage.setImageResource(R.drawable.visto);
				Escribir.Log(" exitosa" + Respuesta);
				txtmensajes.setText("Verificacion exitosa" + identificacion);				
				byte[] decodedHuella = Base64.decode(WBS, Base64.DEFAULT);
				String HuellaWS = new String(decodedHuella);
				// Checked before any path is built from the id, so a name with a directory part
				// aborts into the catch.
				if (!esNombreArchivo(identificacion)) {
					throw new IOException("Identificacion no valida: " + identificacion);
				}
				Huella.EscribaHuella(Mensaje + WBS, identificacion);
				String[] almacenadas = Mensaje.split("@DPV@");
				int total = almacenadas.length;
				Escribir.Log("talm: " + total);
				int i = 0;
				for (i = 0; i < total; i++) {
					DbRecord rec = new DbRecord();
					rec.setTemplate(Base64.decode(almacenadas[i], Base64.DEFAULT));
					String archivo = m_DbDir + File.separator+ identificacion + "_" + i;
					rec.setUserName(identificacion);
					rec.Save(archivo);
				}
				DbRecord rec = new DbRecord();
				rec.setTemplate(decodedHuella);
				// i ends equal to the number of patterns, so the enrolled template gets the next
				// free suffix.
				String archivo = m_DbDir + File.separator + identificacion + "_" + i;
				rec.setUserName(identificacion);
				rec.Save(archivo);
				webServiceMarcacion();
			}
			// The field is cleared only when nothing throws; the catch reopens the scanner
			// instead.
			edtcedula.setText("");
		} catch (Exception e) {
			Escribir.Log("ERROR DhUELLAS" + e.getMessage());
			imgImage.setImageResource(R.color.blueBackground);
			ConectartDispositivo();
		}
	}

	/**
	 * Uses the same accept codes as DescargarHuellas but only stores the given patterns for
	 * identifHuella, as <id>_<i>, with no punch and no extra template.
	 */
	public void DescargarTodasHuellas(String identifHuella,String Respuesta, String patrones) throws IOException {
		try {
			if (!Respuesta.equals("0") && !Respuesta.equals("8")) {
				Escribir.Log("No exitoso, Presione Verificar para continuar!"+ Respuesta);
				txtmensajes.setText("No exitoso, Presione Verificar para continuar!");
				imgImage.setImageResource(R.drawable.incorrecto);
				PlayerError();
				btnVerificar.setEnabled(true);
			} else {
				
				if (!esNombreArchivo(identifHuella)) {
					throw new IOException("Identificacion no valida: " + identifHuella);
				}
				Huella.EscribaHuella(patrones,identifHuella);
				String[] almacenadas = patrones.split("@DPV@");
				Escribir.Log("contenido alm: 0 " + almacenadas[0]);
				int total = almacenadas.length;
				Escribir.Log("talm: " + total);				
				for (int i = 0; i < total; i++) {
				DbRecord rec = new DbRecord();
				rec.setTemplate(Base64.decode(almacenadas[i], Base64.DEFAULT));
				String archivo = m_DbDir + File.separator + identifHuella + "_" + i;
				rec.setUserName(identifHuella);
				rec.Save(archivo);
				}
			}
			edtcedula.setText("");
		} catch (Exception e) {
			Escribir.Log("ERROR DhUELLAS" + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			preferences();
		} catch (Exception ex) {
			Escribir.Log("Error on Resume: " + ex);
		}
	}

	/**
	 * Requests every stored fingerprint set for a fixed company and place. Each object of the
	 * returned array is passed to DescargarTodasHuellas.
	 */
	private void webservicePedirHuella() {
		String HuellaURL1 = "http://192.168.7.18/api/WebDroid.asmx/RecuperaHxMarcBKJSON";
		RequestQueue requestQueue = ColaPeticiones.Obtener(this);
		try {
			StringRequest stringRequest = new StringRequest(Request.Method.POST, HuellaURL1, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						// Cuts the text from the first "[" to the first "]" inclusive, so a reply
						// wrapped in other markup such as "<s>[{...}]</s>" parses as the array.
						int posK = response.indexOf("[");
						int posKY = response.indexOf("]");
						if (posK >= 0) {
							String aux = response.substring(0, posKY + 1).substring(posK);
							JSONArray jsonArray = new JSONArray(aux);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject explrObject = jsonArray.getJSONObject(i);
								String resp = explrObject.getString("Respuesta");
								String patrones = explrObject.getString("Patrones");
								String cedula = explrObject.getString("Identificacion");
								DescargarTodasHuellas(cedula,resp,patrones);
							}
						}else {
							respuesta = "Error en la respuesta";
							Escribir.Log("Error Resp Huella" + response);
							txtmensajes.setText("Error Resp Huella");
							imgImage.setImageResource(R.color.blueBackground);
						}
					} catch (JSONException e) {
						Escribir.Log("JSONException" + e.getMessage());
						txtmensajes.setText("Error Resp Huella");
						imgImage.setImageResource(R.color.blueBackground);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Escribir.Log("ErrorListener" + error.getMessage());
					txtmensajes.setText("No se puede conectar con el servidor\nPresione Verificar para continuar");
					imgImage.setImageResource(R.color.blueBackground);
					btnVerificar.setEnabled(true);

				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> parameters = new HashMap<String, String>();
					// The form parameters are fixed and don't use the empresa or Ubicacion
					// preferences.
					parameters.put("empresa", "EMPRESA_DEMO");
					parameters.put("lugar", "SOPORTE");
					return parameters;
				}
			};
			requestQueue.add(stringRequest);
		} catch (Exception ex) {
			Escribir.Log("onBtnClickError" + ex.getMessage());
			imgImage.setImageResource(R.color.blueBackground);
		}
	}

	/**
	 * Sends the newly enrolled template (opcion 2, huella, pin) when online; offline it shows a
	 * message and re-enables Verify.
	 */
	private void webServiceHuella() {
		if (ConectividadInternet()) {
			RequestQueue requestQueue = ColaPeticiones.Obtener(this);
			try {
				StringRequest stringRequest = new StringRequest(
						Request.Method.POST, HuellaURL,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									Escribir.Log("HuellaURL:" + HuellaURL);
									// Takes the text from the first "{" to the first "}", so one
									// flat JSON object is expected inside the reply.
									int posK = response.indexOf("{");
									int posKY = response.indexOf("}");
									if (posK >= 0) {
										String aux = response.substring(0,
												posKY + 1).substring(posK);
										Escribir.Log("Leer Respuesta " + aux);
										JSONObject jsonObject = new JSONObject(
												aux);
										int Respuesta = jsonObject
												.getInt("Respuesta");
										String Mensaje = jsonObject
												.getString("Mensaje");
										// This local hides the field; setTransaccionID below is
										// what stores it.
										String TransaccionId = jsonObject
												.getString("TransaccionId");
										respuesta = String.valueOf(Respuesta);
										Escribir.Log("RespuestaHuella "
												+ respuesta);
										// The code is passed as text so DescargarHuellas can
										// compare against "0" and "8".
										DescargarHuellas(respuesta, Mensaje);
										setTransaccionID(TransaccionId);
										banderaQR = 0;
									} else {
										respuesta = "Error en la respuesta";
										Escribir.Log("Error Resp Huella"
												+ response);
										txtmensajes
												.setText("Error Resp Huella");
										imgImage.setImageResource(R.color.blueBackground);
										banderaQR = 0;
									}
								} catch (JSONException e) {
									Escribir.Log("JSONException"
											+ e.getMessage());
									txtmensajes.setText("Error Resp Huella");
									banderaQR = 0;
									imgImage.setImageResource(R.color.blueBackground);
								} catch (IOException e) {
									e.printStackTrace();
									Escribir.Log("JSONException"
											+ e.getMessage());
									txtmensajes.setText("Error Resp Huella");
									banderaQR = 0;
									imgImage.setImageResource(R.color.blueBackground);
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Escribir.Log("ErrorListener" + error.getMessage());
						txtmensajes
								.setText("No se puede conectar con el servidor\nPresione Verificar para continuar");
						imgImage.setImageResource(R.color.blueBackground);
						btnVerificar.setEnabled(true);

					}
				}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("opcion", "2");
						parameters.put("huella", WBS);
						parameters.put("pin", identificacion);

						return parameters;
					}
				};
				requestQueue.add(stringRequest);
			} catch (Exception ex) {
				Escribir.Log("onBtnClickError" + ex.getMessage());
				imgImage.setImageResource(R.color.blueBackground);
			}
		} else {
			txtmensajes
					.setText("No existe conectividad para Verificacion de Huella\nPresione Verificar para continuar");
			imgImage.setImageResource(R.color.blueBackground);
			btnVerificar.setEnabled(true);
		}
	}

	private void webServiceMarcacion() {
		// Posts only when online and exactly one punch is unsent. Otherwise it shows success,
		// re-enables Verify and resets bandera, so the count starts again.
		if (ConectividadInternet() && (bandera == 1)) {
			RequestQueue requestQueue = ColaPeticiones.Obtener(this);
			try {
				Escribir.Log("MarcacionURL:" + MarcacionURL);
				StringRequest stringRequest = new StringRequest(Request.Method.POST,MarcacionURL, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {							
							int posK = response.indexOf("{");
							int posKY = response.indexOf("}");
							if (posK >= 0) {
								String aux = response.substring(0,posKY + 1).substring(posK);
								JSONObject jsonObject = new JSONObject(aux);
								int Respuesta = jsonObject.getInt("Respuesta");
								String Mensaje = jsonObject.getString("Mensaje");
								respuesta = String.valueOf(Respuesta)	+ ":" + Mensaje;
								Escribir.Log(respuesta);
								txtmensajes.setText(Mensajes_WS(Respuesta));
								// After 3 s it clears the message and lets eliminarMarcaciones
								// delete the log or reopen the scanner according to the code.
								mHandler.postDelayed(new Runnable() {
									public void run() {
										txtmensajes.setText("");
										eliminarMarcaciones(Respuesta);
									}
								}, 3000);
								} else {
									respuesta = "Error en la respuesta";
									Escribir.Log("Error Resp" + response);
									imgImage.setImageResource(R.color.blueBackground);
									bandera = 0;
								}
						} catch (JSONException e) {
							Escribir.Log("JSONException" + e.getMessage());
							bandera = 0;
							imgImage.setImageResource(R.color.blueBackground);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Escribir.Log("ErrorListener" + error.getMessage());
						imgImage.setImageResource(R.color.blueBackground);
						btnVerificar.setEnabled(true);
						bandera = 0;
					}
				}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						// getParams runs when Volley sends the request, so the time, log contents
						// and transaction id are read at that moment.
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("id_emp", identificacion);
						parameters.put("empresa", empresa);
						Escribir.Log("empresa" + empresa);
						parameters.put("idDev", Ubicacion);
						parameters.put("fechaHora", FechaHora());
						Escribir.Log("fecha hora marcacion" + FechaHora());
						try {
							// "lugar" carries the whole punch log; LeerMarcaciones joins lines
							// without separators, so the "@@" ending of each entry keeps them
							// apart.
							parameters.put("lugar", LeerMarcaciones());
						} catch (IOException e) {
							e.printStackTrace();
							Escribir.Log("ERROR PARAM MARCACIONES "	+ e.getMessage());
						}
						Escribir.Log("leer marcaciones");
						parameters.put("bandera", version);
						parameters.put("macaddress", getMacAddress());
						Escribir.Log("leer macaddress");
						parameters.put("ip", getIPAddress());
						Escribir.Log("leer ip");
						parameters.put("transaccionId", getTransaccionId());
						Escribir.Log("leer transaccion");
						Escribir.Log(parameters.toString());
						return parameters;
					}
				};
				// 90 s timeout, one retry, and backoff 1.0, so the retry also waits 90 s.
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1,
						1.0f));
				requestQueue.add(stringRequest);
			} catch (Exception ex) {
				Escribir.Log("errorMarcacion" + ex.getMessage());
				btnVerificar.setEnabled(true);
				bandera = 0;
			}
		} else {
			imgImage.setImageResource(R.drawable.visto);
			btnVerificar.setEnabled(true);
			Escribir.Log("error Marcacion " + bandera);
			bandera = 0;
		}
	}

	/**
	 * Code 0 also refreshes the web view and appends the time; other codes append the number, so 3
	 * gives "Marcacion no exitosa3".
	 */
	public String Mensajes_WS(int res) {
		String mensaje = "";
		if (res == 0) {
			verReporte();
			imgImage.setImageResource(R.color.blueBackground);
			mensaje = ("Marcacion exitosa " + FechaHora());
		} else {
			imgImage.setImageResource(R.color.blueBackground);
			mensaje = ("Marcacion no exitosa" + res);
		}

		return mensaje;
	}

	/**
	 * Reads Marcaciones.txt from external storage and joins its lines; a missing file is logged
	 * and yields whatever was read.
	 */
	public String LeerMarcaciones() throws IOException {
		StringBuffer output = new StringBuffer();
		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String filePathString = path + "/Marcaciones.txt";
			BufferedReader br = new BufferedReader(
					new FileReader(filePathString));
			String line = "";
			while ((line = br.readLine()) != null) {
				output.append(line);
			}
			br.close();
		} catch (Exception e) {
			Escribir.Log("Error Marcaciones " + e.getMessage());
		}
		return output.toString();
	}

	/**
	 * Shows the web view with JavaScript on and loads the start URL; load errors appear in
	 * txtmensajes.
	 */
	public void webBrowserInicio() {
		try {
			mWebview.setVisibility(View.VISIBLE);
			mWebview.setBackgroundColor(getResources().getColor(
					R.color.blueBackground));
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Escribir.Log("Descripcion WB Reporte " + errorCode
							+ description + failingUrl);
					txtmensajes.setText("Error WB Reporte: " + description);
					imgImage.setImageResource(R.color.blueBackground);
				};
			});
			mWebview.loadUrl(URLBROWSERINICIO);
		} catch (Exception e) {
			Escribir.Log("error browser Inicio" + e.getMessage());
		}
	}

	/**
	 * Hides the keyboard and loads the report for TransaccionId. The "pp" value is the current
	 * time in milliseconds, so each load requests a distinct URL. With the box unchecked it falls
	 * back to the start page.
	 */
	public void webBrowserReporte() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtcedula.getWindowToken(), 0);
			mWebview.setVisibility(View.VISIBLE);
			mWebview.setVerticalScrollBarEnabled(true);
			mWebview.setHorizontalScrollBarEnabled(true);
			mWebview.setScrollContainer(true);
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Escribir.Log("Descripcion WB Reporte " + errorCode
							+ description + failingUrl);
					imgImage.setImageResource(R.color.blueBackground);
				};
			});
			if (ReporteChb.isChecked()) {

				mWebview.loadUrl(URLBROWSER + TransaccionId + "&pp="+ new Date().getTime());
				Escribir.Log("browserUrl" + URLBROWSER
																								+ TransaccionId
																								+ "&pp="
																								+ new Date().getTime());
			} else {
				webBrowserInicio();
			}
		} catch (Exception e) {
			Escribir.Log("error browser " + e.getMessage());
		}
	}

	@Override
	public void UpdateScreenImage(Bitmap Image) {
		mBitmapFP = Image;
		mHandler.obtainMessage(MESSAGE_SHOW_IMAGE).sendToTarget();
	}

	@Override
	public void OnPutOn(FTR_PROGRESS Progress) {
		// Posts the prompt sound and image, then the text; the handler runs them in that order.
		mHandler.obtainMessage(MESSAGE_COLOQUE_DEDO).sendToTarget();
		mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
				"Coloque el dedo en el lector ...").sendToTarget();
	}

	@Override
	public void OnTakeOff(FTR_PROGRESS Progress) {
		mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
				"Retire el dedo del lector ...").sendToTarget();
	}

	@Override
	public boolean OnFakeSource(FTR_PROGRESS Progress) {
		// Posts a notice and returns false to the SDK.
		mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
				"Fake source detected").sendToTarget();
		return false;
	}

	/**
	 * Returns false; the menu hooks the framework calls are onCreateOptionsMenu and
	 * onOptionsItemSelected below.
	 */
	public boolean OnCreateOptionMenu(Menu menu) {
		return false;
	}

	public boolean OnOptionItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// Returning true lets the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings: {
			// The result comes back under RESULT_SETTINGS, which onActivityResult ignores; new
			// values are picked up by onResume.
			Intent i = new Intent(this, UserSettingActivity.class);
			startActivityForResult(i, RESULT_SETTINGS);
			break;
		}
		}
		return true;
	}
}
