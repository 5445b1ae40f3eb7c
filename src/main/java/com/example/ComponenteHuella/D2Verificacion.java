/*
 * Runs one fingerprint check with a USB reader through the Futronic SDK, for an identification
 * number taken from the launching Intent, the text field or a decoded QR scan. Where a file named
 * after that identification exists on external storage, the activity matches a live capture
 * against templates stored in the SDK database directory. Otherwise it enrolls a fresh capture,
 * posts its Base64 template to a web service and saves the templates the reply returns. The SDK
 * callbacks mostly hand UI work to mHandler as message codes, and its switch updates images,
 * sounds and text and starts the attendance-mark request. Fields such as identificacion,
 * m_Operation, m_OperationObj, WBS, TransaccionId and bandera carry state between these steps, and
 * several outcomes end the activity through AppExit.
 */
package com.example.ComponenteHuella;

import Utilities.GPSTracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import android.widget.Toast;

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
 * Implements both SDK callback interfaces, so the same instance is passed to Enrollment and to
 * GetBaseTemplate, and the SDK reports progress, images and completion back to it.
 */
public class D2Verificacion extends Activity implements
		com.futronictech.SDKHelper.IEnrollmentCallBack, IIdentificationCallBack{
	/*********************CAMERA***********************/
	private Camera mCamera = null;
	private CameraView mCameraView = null;
	/********************************************CLOCK***********************************/
	private TextView fechaXL;
	/**
	 * Drives the on-screen clock: clockRunnable is posted here every second until onDestroy
	 * removes it.
	 */
	private Handler mClockHandler = new Handler();
	private String localTimeDay;
	private String localTimeHour;
	private SimpleDateFormat parser = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private Calendar cal;
	/**************************************************************************************/

	/*********************************************************************************************************************************************/
	private UsbDeviceDataExchangeImpl usb_host_ctx = null;
	/**
	 * Only the value 2 is assigned in this class, and that happens when OpenDevice succeeds in
	 * ConectartDispositivo.
	 */
	private int conDispositivo = 0;// 0:No se ha conectado el dispositivo,

	// 1:Permisos desactivados, 2:dispositivo ya
	// conectado
	private static Bitmap mBitmapFP = null;
	/**
	 * Holds the SDK operation in progress, a FutronicEnrollment or a FutronicIdentification; the
	 * completion callbacks cast it to the type they expect and then set it back to null.
	 */
	private FutronicSdkBase m_Operation;
	/**
	 * Holds a single DbRecord during enrollment and a Vector<DbRecord> during identification;
	 * OnGetBaseTemplateComplete casts it to Vector, so StartIdentify must set it before the
	 * capture starts.
	 */
	private Object m_OperationObj;
	/**
	 * Set to OPERATION_VERIFY when the device open is still pending; the handler branch for code
	 * 255 reads it.
	 */
	private int mPendingOperation = 0;
	private static final int OPERATION_VERIFY = 11;
	/**********************************************************************************/

	/***************Reporte*********************/
	private CheckBox ReporteChb;
	private CheckBox qrCheck;
	/************************************/
	private WebView mWebview;
	/************MediaPlayer**********/
    public MediaPlayer mp1;
    public MediaPlayer mp2;
    public MediaPlayer mp3;
    /*****************************************/

	public final static int MESSAGE_SHOW_MSG = 1;
	public final static int MESSAGE_SHOW_IMAGE = 2;
	public final static int MESSAGE_INDENTIFY_FINGER = 3;
	public final static int MESSAGE_SERVICIO_WEB_HUELLA = 4;
	public final static int MESSAGE_SERVICIO_WEB_MARCACION = 5;
	public final static int MESSAGE_LIMPIAR_CEDULA = 6;
	public final static int MESSAGE_MOSTRAR_BROWSER = 7;
	public final static int MESSAGE_MOSTRAR_VISTO = 8;
	public final static int MESSAGE_MOSTRAR_INCORRECTO = 9;
	public final static int MESSAGE_MOSTRAR_AZUL = 10;
	public final static int MESSAGE_COLOQUE_DEDO = 11;
	public final static int MESSAGE_ESCRIBIR_MARCACIONES = 12;
	private ImageView imgImage;
	private ImageView imgmapa;
	private ImageView imgfoto;
	private TextView txtmensajes;
	private String reini = "";
	private static final int RESULT_SETTINGS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because every findViewById call in InicializarComponentes
		// depends on it.
		setContentView(R.layout.activity_d2_verificacion);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must run before recibirDatos, which writes into edtcedula, and before
		// ConectartDispositivo, which needs the usb_host_ctx created here.
		InicializarComponentes();
		recibirDatos();

		// Kept for EscribirMarcaciones, which appends this value as the last field of every mark
		// record.
		reini = Escribir.Reinicios();
		// Needs ReporteChb and mWebview, which InicializarComponentes has already looked up.
		verReporte();
		// Sets m_DbDir before any capture begins; CreateFile, StartIdentify and the save paths all
		// build file names on it.
		DireccionDirectorio();
		// Can start enrollment or identification at once when the Intent already supplied an
		// identification.
		ConectartDispositivo();
		// Wires the Verificar button so that each press repeats the report and device steps.
		AsegurarConeccion();
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.actionBarBackground)));
		getActionBar().setTitle(
				Html.fromHtml("<font color='#EE8600'>VERIFICACION</font>"
						+ "<font color='#727376'> HUELLA</font>"));
	}// onCreate

	/* ##############RECIBIR DATOS################### */
	public String contents;
	private double Lat;
	private double Lng;
	private TextView txtub;
	private TextView txtVersion;
	public String condes;

	/**
	 * Counts QR scanner launches; verificacionQR launches only while it is 0, and it is reset to 0
	 * after identification finishes or the fingerprint web reply arrives.
	 */
	public int banderaQR = 0;

	/**
	 * Copies the Intent extras into fields: urlH becomes the POST target of webServiceHuella,
	 * MarcacionURL that of webServiceMarcacion, and the Cedula extra is placed in the edit text,
	 * from where ObteneriIdentificacion later reads it.
	 */
	public void recibirDatos() {
		Intent i = getIntent();
		String ced = i.getStringExtra("Cedula");
		String urlHuella = i.getStringExtra("UrlHuella");
		empresaComponente = i.getStringExtra("empresaComponente");
		MarcacionURL = i.getStringExtra("urlMarcacion");
		urlH = urlHuella;
		edtcedula.setText(ced);
		Escribir.Log("d2Verificacion" + empresaComponente);
	}// recibirDatos

	// ######################### Verificacion
	// QR#####################################
	public void verificacionQR() {
		try {
			if (qrCheck.isChecked() && banderaQR == 0) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				intent.putExtra("SCAN_CAMERA_ID", findFirstFrontFacingCamera());
				Escribir.Log("QRCHECK FRONTQR");
				// Request code 0 is the only code that onActivityResult handles.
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

	// ######################QR########################
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Escribir.Log("result: " + requestCode);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				try {
					contents = data.getStringExtra("SCAN_RESULT");
					// El QR trae la identificacion codificada en base64
					byte[] decodedBytes = Base64.decode(contents, Base64.DEFAULT);
					// Decodes with the platform default charset.
					condes = new String(decodedBytes);
					identificacion = condes;
					Escribir.Log("oAcd1" + condes);
					ExisteArchivo();
					Escribir.Log("oAc2" + condes);

				} catch (Exception ex) {
					Escribir.Log("Información Errónea!" + ex);
					txtmensajes.setText("Información Errónea!");
				}
			}
		}
	}

	/***************************************************************
	 * ********* selected the front camera if exists******************
	 ****************************************************************/
	// if no exist front camera select default camera
	private Boolean frontCamera = false;

	/**
	 * Returns the id of the first front-facing camera. With no front camera it returns the last id
	 * examined and leaves frontCamera false, and with no cameras at all it returns -1. For
	 * example, a back camera at 0 and a front camera at 1 give 1 with frontCamera true, while two
	 * back cameras give 1 with frontCamera false.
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
			} else {
				foundId = camId;
				frontCamera = false;
			}
		}
		return foundId;
	}

	/**
	 * Returns the free heap in bytes from the second freeMemory() read, or 0 if reading the
	 * runtime throws.
	 */
	public static long getUsedMemorySize() {
		long freeSize2 = 0L, freeSize = 0L, totalSize = 0L, usedSize = -1L;
		try {
			Runtime info = Runtime.getRuntime();
			freeSize = info.freeMemory();
			totalSize = info.totalMemory();
			usedSize = totalSize - freeSize;
			freeSize2 = info.freeMemory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return freeSize2;
	}

	/**
	 * Returns the heap currently allocated to the runtime, in whole MiB. Integer division
	 * truncates, so 25,165,824 bytes gives 24. EscribirMarcaciones logs this value.
	 */
	public long memoria() {
		final Runtime runtime = Runtime.getRuntime();
		final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
		final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
		final long availHeapSizeInMB = runtime.totalMemory() / 1048576L;
		return availHeapSizeInMB;
	}

	// ##################REPORTE###################

	public void verReporte() {
		if ((ConectividadInternet()) && (ReporteChb.isChecked())
				&& (!TransaccionId.equals(""))) {
			ReporteChb.setVisibility(View.GONE);
			webBrowserReporte();
		} else if (ConectividadInternet()) {
			ReporteChb.setVisibility(View.GONE);
			webBrowserInicio();
		} else {
			ReporteChb.setChecked(false);
			ReporteChb.setVisibility(View.GONE);
			mWebview.setVisibility(View.GONE);
		}

	}

	// ###############BACK####################
	@Override
	public void onBackPressed() {
		// A confirmation dialog; "No" has a null listener, so it only dismisses the dialog.
		new AlertDialog.Builder(D2Verificacion.this).setIcon(R.drawable.iconoexclamacion).setTitle("Salir")
				.setMessage("Esta seguro de Salir?")
				.setPositiveButton("Si", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				}).setNegativeButton("No", null).show();
	}

	// eliminar datos marcaciones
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
					} else
						Escribir.Log("El fichero no puede ser borrado");
				} else {
					Escribir.Log("Se realizaron mas marcaciones" + bandera);
				}
			} catch (Exception e) {
				Escribir.Log("elim marc: " + e.getMessage());
			}
		} else {
			Escribir.Log("Servicio marcacion no OK " + resp);
		}
	}// eliminar datos marcaciones

	// #################SONIDOS DE ALERTA######################
	// Inicializacion de sonidos
	public void inicializarPlayer() {
		mp1 = MediaPlayer.create(this, R.raw.coloquededo);
		mp2 = MediaPlayer.create(this, R.raw.error);
		mp3 = MediaPlayer.create(this, R.raw.verdadero);
		mp1.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();

			}

		});
		mp2.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp2.release();

			}

		});
		mp3.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp3.release();

			}

		});
	}

	/**
	 * Creates a new player on each call and releases it on completion, so repeated sounds never
	 * share a released instance. The local name hides the field mp1.
	 */
	public void PlayerVerdadero() {
		MediaPlayer mp1 = MediaPlayer.create(this, R.raw.verdadero);
		mp1.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();

			}

		});
		mp1.start();
	}

	public void PlayerError() {
		// Plays the explosion resource, which is not the error resource that inicializarPlayer
		// loads.
		MediaPlayer mp2 = MediaPlayer.create(this, R.raw.explosion);
		mp2.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();

			}

		});
		mp2.start();
	}

	public void PlayerColocar() {
		// Like PlayerVerdadero, this uses a fresh self-releasing player, here for the place-finger
		// prompt.
		MediaPlayer mp3 = MediaPlayer.create(this, R.raw.coloquededo);
		mp3.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp3.start();
	}

	/**
	 * Refreshes identificacion from the edit text; ConectartDispositivo calls this before deciding
	 * whether to prompt or to capture.
	 */
	public String ObteneriIdentificacion() {
		identificacion = edtcedula.getText().toString();
		return identificacion;
	}

	/*********************************************************************************************************************************************/
	public String FechaHora() {
		String sDate;

		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH) + 1;
		sDate = c.get(Calendar.YEAR) + "-" + month + "-"
				+ c.get(Calendar.DAY_OF_MONTH) + " "
				+ c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE)
				+ ":" + c.get(Calendar.SECOND);

		return sDate;
	}

	/**************************************************************************************/
	public String getMacAddress() {
		// Tomar MACADDRESS
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = manager.getConnectionInfo();
		// A null MAC address is replaced with a readable placeholder, so the mark request always
		// gets a non-null string.
		String MacAddress = info.getMacAddress();
		if (MacAddress == null) {
			MacAddress = "WI-FI Desconectado o No existe mac Address ";
		}
		Escribir.Log(MacAddress);

		return MacAddress;

	}

	/**************************************************************************************/

	/****************************************************/
	public int cargaBateria() {
		int cargaBate = 0;
		try {
			IntentFilter batIntentFilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			Intent intent = registerReceiver(null, batIntentFilter);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			cargaBate = level;
		} catch (Exception e) {
			Escribir.Log("Error al obtener estado de la bateria");
		}
		return cargaBate;
	}

	/****************************************************/
	public boolean ConectividadInternet() {
		ConnectivityManager cm;
		NetworkInfo ni;
		boolean isConnected = false;
		try {
			cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			ni = cm.getActiveNetworkInfo();
			isConnected = ni.isConnectedOrConnecting();
		} catch (Exception e) {
			Escribir.Log("error conexion: " + e.getMessage());
		}
		return isConnected;
	}

	/**
	 * Samples the first line of /proc/stat twice, 360 ms apart. Fields 2, 3 and 5 to 8 are summed
	 * as busy time and field 4 is taken as idle time, and the result is the busy delta divided by
	 * the total delta. For example, busy 1000 to 1060 and idle 5000 to 5140 give 60 / 200 = 0.3.
	 * Equal samples divide zero by zero and give NaN.
	 */
	private float readUsage() {
		float ret = 0;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();

			String[] toks = load.split(" +"); // Split on one or more spaces

			long idle1 = Long.parseLong(toks[4]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3])
					+ Long.parseLong(toks[5]) + Long.parseLong(toks[6])
					+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			try {
				// Blocks the calling thread; EscribirMarcaciones runs from the handler, so the
				// sleep happens on that thread.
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

			ret = (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

		} catch (IOException ex) {
			ex.printStackTrace();
			Escribir.Log(ex.getMessage());
		}

		return ret;
	}

	// ################### DESCARGAR HUELLAS #######################
	// Alerta Descarga de huella
	public void AlertarDescargaHuellas() {
		try {
			new AlertDialog.Builder(D2Verificacion.this).setTitle("Desgargando Huellas")
					.setMessage("Espere un momento")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setCancelable(false).show();
		} catch (Exception e) {
			Escribir.Log("Error Alerta tomar Foto" + e.getMessage());
		}

	}// Alerta Descarga de huella

	/**
	 * Looks up every view and creates the USB exchange object. It shows version and Ubicacion as
	 * they stand when this runs.
	 */
	public void InicializarComponentes() {
		String carpetaFuente = "font/montserratmedium.otf";
		Typeface fuente = Typeface.createFromAsset(getAssets(), carpetaFuente);

		txtmensajes = (TextView) findViewById(R.id.mensajes_1);

		fechaXL = (TextView) findViewById(R.id.hour_textView);
		fechaXL.setTypeface(fuente);
		setData();

		txtVersion = (TextView) findViewById(R.id.version);
		txtVersion.setText("V: " + version);

		edtcedula = (EditText) findViewById(R.id.editText_cedula);
		btnVerificar = (Button) findViewById(R.id.btn_vetificar);
		btnVerificar.setTextSize(20);
		// The exchange object receives mHandler, so it can post messages into the same switch the
		// SDK callbacks use.
		usb_host_ctx = new UsbDeviceDataExchangeImpl(this, mHandler);
		mWebview = (WebView) findViewById(R.id.webView);
		ReporteChb = (CheckBox) findViewById(R.id.ReportechBox);
		qrCheck = (CheckBox) findViewById(R.id.qr_Check);
		imgImage = (ImageView) findViewById(R.id.imageSwitcher);
		imgmapa = (ImageView) findViewById(R.id.imageMapa);
		imgmapa.setImageResource(R.drawable.mapabio);
		imgfoto = (ImageView) findViewById(R.id.imageFoto);
		imgfoto.setImageResource(R.drawable.edifibio);
		txtub = (TextView) findViewById(R.id.txub);
		txtub.setText("Ubicacion: " + Ubicacion);
	}

	/**
	 * Registers a click handler that requests every stored template from the server through
	 * webservicePedirHuella.
	 */
	public void descargarHuella() {
		descargarHuella.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enviarUbicacion();
			}
		});
	}

	public void enviarUbicacion() {
		webservicePedirHuella();
	}

	/************************************************************************/
	// **************************FECHA Y HORA*****************************

	public void setData() {
		mClockHandler.post(clockRunnable);
		updateClock();
	}

	/**
	 * Reschedules itself every 1000 ms; only removeCallbacks in onDestroy stops the loop.
	 */
	Runnable clockRunnable = new Runnable() {
		@Override
		public void run() {
			updateClock();
			mClockHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onDestroy() {
		// Removes the pending tick before destruction, so the runnable stops updating fechaXL.
		mClockHandler.removeCallbacks(clockRunnable);
		super.onDestroy();
	}

	/**
	 * Formats the date and time with zero padding, for example "2024-03-05 / 09:07:03", and writes
	 * them only if the label exists.
	 */
	private void updateClock() {
		cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH) + 1;
		localTimeDay = cal.get(Calendar.YEAR) + "-"
				+ getTwoDigitsNumber(month) + "-"
				+ getTwoDigitsNumber(cal.get(Calendar.DATE));
		localTimeHour = getTwoDigitsNumber(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ getTwoDigitsNumber(cal.get(Calendar.MINUTE)) + ":"
				+ getTwoDigitsNumber(cal.get(Calendar.SECOND));

		if (fechaXL != null) {
			fechaXL.setText(localTimeDay + " / " + localTimeHour);
		}
	}

	/**
	 * Pads values below 10 with a leading zero: 7 gives "07", and 12 stays "12".
	 */
	private String getTwoDigitsNumber(int n) {
		return n < 10 ? "0" + n : n + "";
	}

	// #########Obtener IP########
	public String getIPAddress() {
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String ip = Formatter.formatIpAddress(wm.getConnectionInfo()
				.getIpAddress());
		return ip;
	}

	/***************************************************************************************************************************
	 *************************************** HUELLAS ***************************************************************************
	 *************************************************************************************************************************/

	private void DireccionDirectorio() {
		try {
			m_DbDir = GetDatabaseDir();
		} catch (AppException e) {
			txtmensajes.setText(e.getMessage().toString());
		}
	}

	/**
	 * Checks that m_DbDir is writable by creating and deleting a file with the given name. If the
	 * file already exists, createNewFile returns false and nothing is deleted. IO and security
	 * failures are rethrown as AppException, which CapturaHuella catches.
	 */
	private void CreateFile(String szFileName) throws AppException {

		File f = new File(m_DbDir, szFileName);
		try {
			if (f.createNewFile())
				f.delete();
		} catch (IOException e) {
			throw new AppException("No se puede crear el archivo "
					+ szFileName);
		} catch (SecurityException e) {
			throw new AppException("No se puede crear el archivo "
					+ szFileName + " Acceso denegado");
		}

	}

	/**
	 * Resolves the Android/FtrSdkDb folder under external storage and creates it when missing. It
	 * throws AppException when the path exists but is a plain file, or when creation is denied.
	 */
	private static String GetDatabaseDir() throws AppException {

		File extStorageDirectory = Environment.getExternalStorageDirectory();
		File Dir = new File(extStorageDirectory, "Android//FtrSdkDb");

		if (Dir.exists()) {
			if (!Dir.isDirectory()) {
				throw new AppException(
						"No se puede el directorio "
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
		String szDbDir = Dir.getAbsolutePath();

		return szDbDir;
	}

	/**
	 * Appends one " ; "-separated record ending in "@@": the identification, time, GPS text,
	 * Ubicacion, battery, connectivity, CPU load, heap MiB and the reinicios value. bandera then
	 * counts how many records have been written since its last reset.
	 */
	public void EscribirMarcaciones() {
		Escribir.Marcaciones(identificacion + " ; " + FechaHora() + " ; "
				+ inicializarGPS() + " ; " + Ubicacion + " ; "
				+ cargaBateria() + " ; " + ConectividadInternet() + " ; "
				+ readUsage() + " ; " + memoria() + " ; " + reini + "@@");
		bandera++;
	}

	/**
	 * Creates a new GPSTracker on each call. When location is available it returns "lat/lng:
	 * (lat,lng)". Otherwise it shows the settings alert and joins the two numbers with no
	 * separator, so 1.5 and 2.5 become "1.52.5". If anything throws it returns "lat/lng: (0,0)".
	 */
	public String inicializarGPS() {
		String lugar = "";
		try {
			gps = new GPSTracker(D2Verificacion.this);

			// Check if GPS enabled
			if (gps.canGetLocation()) {

				Lat = gps.getLatitude();
				Lng = gps.getLongitude();
				lugar = "lat/lng: (" + (String.valueOf(Lat)) + ","
						+ String.valueOf(Lng) + ")";

			} else {
				// Can't get location.
				// GPS or network is not enabled.
				// Ask user to enable GPS/network in settings.
				gps.showSettingsAlert();
				Lat = gps.getLatitude();
				Lng = gps.getLongitude();
				lugar = (String.valueOf(Lat)) + (String.valueOf(Lng));
			}
		} catch (Exception e) {
			Escribir.Log("error gps: " + e.getMessage());
			lugar = "lat/lng: (0,0)";
		}
		return lugar;

	}

	/**
	 * Selects the capture path from the presence of <identificacion>.txt on external storage. If
	 * the file exists and the report box is checked, it enrolls; if the file exists and the box is
	 * unchecked, it identifies locally; if the file is missing, it always enrolls. ArchivoExiste
	 * also sets the "Usuario Autorizado" text as a side effect.
	 */
	public void ExisteArchivo() {
		if (ArchivoExiste(identificacion)) {

			btnVerificar.setEnabled(true);
			if (ReporteChb.isChecked()) {
				CapturaHuella(identificacion);
			} else {
				StartIdentify(identificacion);
			}
		} else
			CapturaHuella(identificacion);
	}

	/**
	 * Opens device 0. With an empty identification it only prompts; otherwise it records a pending
	 * open and then calls ExisteArchivo, whether or not the open is pending. Any exception is
	 * logged and replaced with a reconnect message.
	 */
	public void ConectartDispositivo() {
		try {
			btnVerificar.setEnabled(true);
			if (usb_host_ctx.OpenDevice(0, true)) {
				conDispositivo = 2;
				ObteneriIdentificacion();
				if (identificacion.equals("")) {
					txtmensajes
							.setText("Digite su identificacion, y presione Verificar");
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
				// The result of this call is not used in this branch.
				usb_host_ctx.IsPendingOpen();
			}
		} catch (Exception e) {
			Escribir.Log("Error dispositivo: " + e.getMessage());
			txtmensajes
					.setText("Error dispositivo : Conecte el dispositivo nuevamente");
		}
	}

	/**
	 * Each press clears TransaccionId, so verReporte falls back to the start page, and then reruns
	 * the whole device and capture sequence.
	 */
	public void AsegurarConeccion() {
		btnVerificar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransaccionId = "";
				verReporte();
				ConectartDispositivo();
			}
		});
	}

	/**
	 * Builds <external storage>/<FilePath>.txt; an empty FilePath checks "/.txt".
	 */
	public boolean ArchivoExiste(String FilePath) {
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
	 * Starts an enrollment for one model. A failed ValidateContext only shows a message and does
	 * not stop the attempt. The DbRecord keeps the user name so that OnEnrollmentComplete can save
	 * under it.
	 */
	public void CapturaHuella(String cedula) {
		if (!usb_host_ctx.ValidateContext()) {
			txtmensajes.setText("No se puede abrir el dispositivo!");
		}
		try {
			// Checks first that a file named after the identification can be created in m_DbDir; a
			// failure throws AppException and skips the enrollment.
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

	// ########ENROLLMENT####################
	@Override
	public void OnEnrollmentComplete(boolean bSuccess, int nResult) {
		String sPath = "";
		if (bSuccess) {
			try {
				((DbRecord) m_OperationObj)
						.setTemplate(((FutronicEnrollment) m_Operation)
								.getTemplate());
			} catch (Exception ex) {
				mHandler.obtainMessage(
						MESSAGE_SHOW_MSG,
						-1,
						-1,
						"Error1: Operacion en Ejecucion:  "
								+ ((Exception) ex).getMessage())
						.sendToTarget();
			}
			try { // Guarda el template obtenido en un archivo

				sPath = m_DbDir + File.separator
						+ ((DbRecord) m_OperationObj).getUserName();
				((DbRecord) m_OperationObj).Save(m_DbDir + File.separator
						+ ((DbRecord) m_OperationObj).getUserName());

				// WBS becomes the "huella" parameter of webServiceHuella and is also stored by
				// DescargarHuellas.
				WBS = Base64.encodeToString(((DbRecord) m_OperationObj)
						.getTemplate(), Base64.DEFAULT);
			} catch (Exception ex) {
				Escribir.Log("Error on Enrollment: " + ex.getMessage());
				mHandler.obtainMessage(
						MESSAGE_SHOW_MSG,
						-1,
						-1,
						"Error2: Operacion en Ejecucion:  "
								+ ((Exception) ex).getMessage())
						.sendToTarget();
				mHandler.obtainMessage(MESSAGE_MOSTRAR_INCORRECTO).sendToTarget();
				// Returns before the operation is cleared and before the web message is queued, so
				// a failed save never reaches the server step.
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
				// The button is a view, so enabling it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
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
		try {

			m_Operation = null;
			m_OperationObj = null;
			// Queued last, after the fields are cleared; the handler then posts WBS together with
			// identificacion.
			mHandler.obtainMessage(MESSAGE_SERVICIO_WEB_HUELLA).sendToTarget();

		} catch (Exception e) {
			Escribir.Log("Error Captura de Huella" + e.getMessage());
		}

	}

	/**
	 * @param sUser usuario y archivo
	 */
	private void StartIdentify(String sUser) {
		if (sUser == null || sUser.length() == 0) {
			txtmensajes.setText("Introduzca identificacion.");
			return;
		}
		Vector<DbRecord> Users;
		Users = DbRecord.ReadRecordsBK(m_DbDir, sUser);

		// An empty result ends the attempt with an enrollment prompt, and the device is left as it
		// was.
		if (Users.size() == 0) {
			txtmensajes
					.setText("Usuario no Encontrado. Realice el proceso de Enrolamiento");
			return;
		}

		m_OperationObj = Users;
		try {
			if (!usb_host_ctx.ValidateContext()) {
				throw new Exception("No se puede abrir el dispositivo USB");
			}
			btnVerificar.setEnabled(false);
			m_Operation = new FutronicIdentification(usb_host_ctx);
			m_Operation.setFakeDetection(false);
			m_Operation.setFFDControl(true);
			m_Operation.setFARN(245);
			m_Operation.setVersion(VersionCompatible.ftr_version_current);
			((FutronicIdentification) m_Operation).GetBaseTemplate(this);

		} catch (FutronicException e) {

			txtmensajes
					.setText("Imposible realizar la verificacion.\nError: "
							+ e.getMessage());
			btnVerificar.setEnabled(true);
			usb_host_ctx.CloseDevice();
			m_Operation = null;
			m_OperationObj = null;
		} catch (Exception e) {
			usb_host_ctx.CloseDevice();
			Escribir.Log("error identify: " + e.getMessage());
			btnVerificar.setEnabled(true);
			mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, e.getMessage())
					.sendToTarget();
		}
	}

	/********************************************************************************************************************************************************/
	/********************************************************** IDENTIFICATION CALLBACK COMPLETE**************************************************************/
	/********************************************************************************************************************************************************/
	@Override
	public void OnGetBaseTemplateComplete(boolean bSuccess, int nResult) {
		try {
			Escribir.Log("Success " + bSuccess);
			Escribir.Log("nResult " + nResult);
			StringBuffer szMessage = new StringBuffer();
			if (bSuccess) {
				mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
						"Realizando Verificacion").sendToTarget();
				Vector<DbRecord> Users = (Vector<DbRecord>) m_OperationObj;
				// The array keeps the order of Users, so result.m_Index points straight back to
				// the matching DbRecord.
				FtrIdentifyRecord[] rgRecords = new FtrIdentifyRecord[Users
						.size()];
				for (int iUsers = 0; iUsers < Users.size(); ++iUsers) {
					rgRecords[iUsers] = Users.get(iUsers)
							.getFtrIdentifyRecord();
				}

				FtrIdentifyResult result = new FtrIdentifyResult();

				nResult = ((FutronicIdentification) m_Operation)
						.Identification(rgRecords, result);

				if (nResult == 0) {
					if (result.m_Index != -1) {
						szMessage.append("Verificacion local Exitosa. Usuario: ");

						// Writes the full content of the user's .txt file as the transaction
						// record.
						Escribir.MarcacionTransaccionVerif(LeerTrama());

						szMessage.append(Users.get(result.m_Index)
								.getUserName());
						// Queued before MESSAGE_SERVICIO_WEB_MARCACION, so EscribirMarcaciones
						// raises bandera to 1 before webServiceMarcacion checks it.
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
						AppExit();
					} else {
						szMessage.append("Verificacion no exitosa");
						mHandler.obtainMessage(MESSAGE_MOSTRAR_INCORRECTO)
								.sendToTarget();
						mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL)
								.sendToTarget();
						AppExit();
					}
				} else {
					szMessage.append("Verificacion no exitosa.");
					szMessage.append(FutronicSdkBase.SdkRetCode2Message(nResult));
					mHandler.obtainMessage(MESSAGE_MOSTRAR_INCORRECTO)
							.sendToTarget();
					mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL).sendToTarget();
					Escribir.Log("nResult: " + nResult);
					AppExit();
				}
			} else {
				szMessage.append("Error en el template base");
				szMessage.append("Error: ");
				szMessage.append(FutronicSdkBase.SdkRetCode2Message(nResult));
				mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL).sendToTarget();
			}

			mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
					szMessage.toString()).sendToTarget();
			/************************************************************************************************/
			try {
				// Pauses the calling thread for 3 seconds before the device is closed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Escribir.Log("error sleep limcedula" + e.getMessage());
			}
			banderaQR = 0;
			mHandler.obtainMessage(MESSAGE_LIMPIAR_CEDULA).sendToTarget();
			m_Operation = null;
			m_OperationObj = null;

			usb_host_ctx.CloseDevice();

		} catch (Exception e) {
			// Any exception resets the pending-mark count and still closes the device.
			bandera = 0;
			Escribir.Log("error identificacion complete: " + e.getMessage());
			mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Error Verificacion" + e.getMessage()).sendToTarget();
			m_Operation = null;
			m_OperationObj = null;
			usb_host_ctx.CloseDevice();
			mHandler.obtainMessage(MESSAGE_MOSTRAR_AZUL).sendToTarget();

		}
	}

	// /////////////////////Recibe TransaccionId////////////////////
	public void setTransaccionID(String id) {
		TransaccionId = id;
	}

	public String getTransaccionId() {
		return TransaccionId;
	}

	// /HuellaServicio WEB//

	public void DescargarHuellas(String Respuesta, String Mensaje)
			throws IOException {
		try {
			if (!Respuesta.equals("0") && !Respuesta.equals("8")) {
				Escribir.Log("No exitoso, Presione Verificar para continuar!"
						+ Respuesta);
				txtmensajes
						.setText("No exitoso, Presione Verificar para continuar!");
				imgImage.setImageResource(R.drawable.incorrecto);
				PlayerError();
				btnVerificar.setEnabled(true);
			} else {
				Escribir.MarcacionTransaccionVerif("HV-" + TransaccionId);
				imgImage.setImageResource(R.drawable.visto);
				Escribir.Log(" exitosa" + Respuesta);
				txtmensajes.setText("Verificacion exitosa" + identificacion);
				// Decodifica todas las huellas y guarda cada una en su propio archivo
				byte[] decodedHuella = Base64.decode(WBS, Base64.DEFAULT);
				new String(decodedHuella);
				Huella.EscribaHuella(Mensaje
						+ WBS, identificacion);
				// An empty Mensaje still splits into one empty element, so one empty record is
				// saved at _0 and the capture goes to _1.
				String[] almacenadas = Mensaje.split("@DPV@");
				int f = 0;
				int talm = almacenadas.length;
				Escribir.Log("talm: " + talm);
				for (f = 0; f < talm; f++) {
					DbRecord rec = new DbRecord();
					rec.setTemplate(Base64.decode(almacenadas[f], Base64.DEFAULT));

					String archivo = m_DbDir + File.separator
							+ identificacion + "_" + f;
					rec.setUserName(identificacion);
					rec.Save(archivo);
				}
				DbRecord rec = new DbRecord();
				rec.setTemplate(decodedHuella);
				String archivo = m_DbDir + File.separator
						+ identificacion + "_"
						+ f;
				rec.setUserName(identificacion);

				rec.Save(archivo);
			}

		} catch (Exception e) {
			Escribir.Log("ERROR DhUELLAS" + e.getMessage());
		}
	}

	/**
	 * Does the same as DescargarHuellas for one entry of the bulk download: it accepts "0" or "8",
	 * stores the raw patterns and saves each Base64 piece as <identifHuella>_<index>, but adds no
	 * local capture.
	 */
	public void DescargarTodasHuellas(String identifHuella, String Respuesta,
									  String patrones) throws IOException {
		try {
			if (!Respuesta.equals("0") && !Respuesta.equals("8")) {
				Escribir.Log("No exitoso, Presione Verificar para continuar!"
						+ Respuesta);
				txtmensajes
						.setText("No exitoso, Presione Verificar para continuar!");
				imgImage.setImageResource(R.drawable.incorrecto);
				PlayerError();
				btnVerificar.setEnabled(true);
			} else {
				Huella.EscribaHuella(patrones, identifHuella);
				String[] almacenadas = patrones.split("@DPV@");
				// split always returns at least one element, so index 0 exists even for an empty
				// string.
				Escribir.Log("contenido alm: 0 " + almacenadas[0]);
				int k = almacenadas.length;
				Escribir.Log("talm: " + k);
				int f = 0;
				for (f = 0; f < k; f++) {
				DbRecord rec = new DbRecord();
				rec.setTemplate(Base64.decode(almacenadas[f], Base64.DEFAULT));
				String archivo = m_DbDir + File.separator + identifHuella + "_" + f;
				rec.setUserName(identifHuella);
				rec.Save(archivo);
				}

			}

		} catch (Exception e) {
			Escribir.Log("ERROR DhUELLAS" + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * POSTs fixed empresa and lugar values and expects a JSON array, possibly wrapped in other
	 * text. The array is cut from the first "[" to the first "]" inclusive, so "<x>[{...}]</x>"
	 * becomes "[{...}]". Each element's Respuesta, Patrones and Identificacion go to
	 * DescargarTodasHuellas.
	 */
	private void webservicePedirHuella() {
		String HuellaURL1 = "http://192.168.7.18/d2web.API/d2WebDroid.asmx/RecuperaHxMarcBKJSON";
		RequestQueue requestQueue = ColaPeticiones.Obtener(this);
		try {
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					HuellaURL1, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								int posK = response.indexOf("[");
								int posKY = response.indexOf("]");
								if (posK >= 0) {
									// Only JSONException and IOException are caught, so a "]"
									// missing or placed before "[" makes substring throw out of
									// this listener.
									String aux = response.substring(0,
											posKY + 1).substring(posK);

									JSONArray jsonArray = new JSONArray(aux);
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject explrObject = jsonArray
												.getJSONObject(i);
										String resp = explrObject.getString("Respuesta");
										String patrones = explrObject.getString("Patrones");
										String cedula = explrObject.getString("Identificacion");
										DescargarTodasHuellas(cedula, resp,
												patrones);

									}

								} else {
									respuesta = "Error en la respuesta";
									Escribir.Log("Error Resp Huella"
											+ response);
									txtmensajes.setText("Error Resp Huella");
								}

							} catch (JSONException e) {
								Escribir.Log("JSONException"
										+ e.getMessage());
								txtmensajes.setText("Error Resp Huella");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Escribir.Log("ErrorListener" + error.getMessage());
					txtmensajes
							.setText("No se puede conectar con el servidor\nPresione Verificar para continuar");
					btnVerificar.setEnabled(true);

				}
			}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("empresa", "EMPRESA_DEMO");
					parameters.put("lugar", "SOPORTE");
					return parameters;
				}
			};
			requestQueue.add(stringRequest);
		} catch (Exception ex) {
			Escribir.Log("onBtnClickError" + ex.getMessage());
		}

	}

	/****************************************************************
	 * VOLLEY WEB SERVICE : Envia la huella capturada y procesa la respuesta
	 ****************************************************************/
	private void webServiceHuella() {

		if (ConectividadInternet()) {
			RequestQueue requestQueue = ColaPeticiones.Obtener(this);
			// Especificamos el tipo de método (POST), en la url el WebService,
			// en el
			// 3er parámetro es el Listener que en este caso su respuesta lo
			// declaramos
			// como un String y el 4to parámetro es el ErrorListener
			try {
				StringRequest stringRequest = new StringRequest(
						Request.Method.POST, urlH,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									// Keeps the text from the first "{" to the first "}", so
									// "<s>{\"Respuesta\":0,...}</s>" yields the inner object; a
									// reply with nested braces would be cut at the inner "}".
									int posK = response.indexOf("{");
									int posKY = response.indexOf("}");
									if (posK >= 0) {
										String aux = response.substring(0,
												posKY + 1).substring(posK);

										JSONObject jsonObject = new JSONObject(
												aux);
										int resp = jsonObject
												.getInt("Respuesta");
										String mensaje = jsonObject
												.getString("Mensaje");

										// This local hides the field of the same name;
										// setTransaccionID below is what stores the value.
										String TransaccionId = jsonObject
												.getString("TransaccionId");
										respuesta = String.valueOf(resp);
										setTransaccionID(TransaccionId);
										Escribir.Log("RespuestaHuella "
												+ respuesta);
										// Runs before AppExit, so the returned templates are saved
										// before the activity finishes.
										DescargarHuellas(respuesta, mensaje);
										banderaQR = 0;
										AppExit();

									} else {
										respuesta = "Error en la respuesta";
										Escribir.Log("Error Resp Huella"
												+ response);
										txtmensajes
												.setText("Error Resp Huella");

										banderaQR = 0;
									}

								} catch (JSONException e) {
									Escribir.Log("JSONException"
											+ e.getMessage());
									txtmensajes.setText("Error Resp Huella");
									banderaQR = 0;
								} catch (IOException e) {
									e.printStackTrace();
									Escribir.Log("JSONException"
											+ e.getMessage());
									txtmensajes.setText("Error Resp Huella");
									banderaQR = 0;
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Escribir.Log("ErrorListener" + error.getMessage());
						txtmensajes
								.setText("No se puede conectar con el servidor\nPresione Verificar para continuar");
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
						parameters.put("empresa", empresaComponente);
						Escribir.Log("empresa servicio web verificacion"
								+ empresaComponente);
						return parameters;
					}
				};

				requestQueue.add(stringRequest);
			} catch (Exception ex) {
				Escribir.Log("onBtnClickError" + ex.getMessage());
			}

		} else {
			Toast.makeText(this,
					"No existe conectividad para Verificacion de Huella",
					Toast.LENGTH_SHORT).show();
			txtmensajes
					.setText("No existe conectividad para Verificacion de Huella\nPresione Verificar para continuar");
			btnVerificar.setEnabled(true);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			AppExit();

		}

	}

	/**
	 * Every exit path of the verification flow goes through this call to finish().
	 */
	public void AppExit() {
		finish();
	}

	/**
	 * Sends a mark only when online and exactly one record is pending (bandera == 1). Otherwise it
	 * shows the success image, re-enables the button and resets bandera. The request body carries
	 * the whole Marcaciones.txt content under "lugar", the version under "bandera", plus the
	 * device MAC, IP and the current TransaccionId.
	 */
	private void webServiceMarcacion() {
		if (ConectividadInternet() && bandera == 1) {
			RequestQueue requestQueue = ColaPeticiones.Obtener(this);

			// Especificamos el tipo de método (POST), en la url el WebService,
			// en el
			// 3er parámetro es el Listener que en este caso su respuesta lo
			// declaramos
			// como un String y el 4to parámetro es el ErrorListener
			try {
				Escribir.Log("MarcacionURL:" + MarcacionURL);

				StringRequest stringRequest = new StringRequest(
						Request.Method.POST, MarcacionURL,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									int posK = response.indexOf("{");
									int posKY = response.indexOf("}");
									if (posK >= 0) {
										String aux = response.substring(0,
												posKY + 1).substring(posK);

										JSONObject jsonObject = new JSONObject(aux);
										int resp = jsonObject.getInt("Respuesta");
										String mensaje = jsonObject.getString("Mensaje");
										respuesta = String.valueOf(resp) + ":" + mensaje;
										Escribir.Log(respuesta);
										txtmensajes.setText(Mensajes_WS(resp));
										// Three seconds after the reply, clears the text and
										// passes the server code to eliminarMarcaciones, which
										// deletes the file only for code 0.
										mHandler.postDelayed(new Runnable() {
											public void run() {
												txtmensajes.setText("");
												eliminarMarcaciones(resp);
											}
										}, 3000);
									} else {
										respuesta = "Error en la respuesta";
										Escribir.Log("Error Resp" + response);
										bandera = 0;
									}

								} catch (JSONException e) {
									Escribir.Log("JSONException"
											+ e.getMessage());
									bandera = 0;
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Escribir.Log("ErrorListener" + error.getMessage());
						btnVerificar.setEnabled(true);
						bandera = 0;
					}
				}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("id_emp", identificacion);
						parameters.put("empresa", empresa);
						Escribir.Log("empresa" + empresa);
						parameters.put("idDev", Ubicacion);
						parameters.put("fechaHora", FechaHora());
						Escribir.Log("fecha hora marcacion" + FechaHora());
						try {
							parameters.put("lugar", LeerMarcaciones());
						} catch (IOException e) {
							e.printStackTrace();
							Escribir.Log("ERROR PARAM MARCACIONES "
									+ e.getMessage());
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
				// Waits up to 90 seconds and makes no retries, so a request that times out is not
				// sent again automatically.
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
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
	 * Besides building the text, refreshes the web view through verReporte when the code is 0.
	 */
	public String Mensajes_WS(int res) {
		String Mensajes = "";
		if (res == 0) {
			verReporte();
			Mensajes = "Marcacion exitosa " + FechaHora();
		} else {
			Mensajes = "Marcacion no exitosa" + res;
		}
		return Mensajes;
	}

	/**
	 * Joins all lines of <identificacion>.txt with no separators; a missing file is logged and
	 * yields an empty string instead of throwing.
	 */
	public String LeerTrama() throws IOException {
		StringBuffer output = new StringBuffer();
		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String filePathString = path + "/" + identificacion + ".txt";
			BufferedReader br = new BufferedReader(new FileReader(filePathString));

			String line;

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
	 * Reads Marcaciones.txt the same way. Newlines are dropped, and the records stay separable
	 * only by the "@@" each one ends with.
	 */
	public String LeerMarcaciones() throws IOException {
		StringBuffer output = new StringBuffer();
		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String filePathString = path + "/Marcaciones.txt";
			BufferedReader br = new BufferedReader(new FileReader(filePathString));

			String line;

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
	 * Loads the start page with JavaScript on into a web view that stays hidden; load errors are
	 * only logged.
	 */
	public void webBrowserInicio() {
		try {
			mWebview.setVisibility(View.GONE);
			mWebview.setBackgroundColor(getResources()
					.getColor(R.color.blueLight));
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {
					Escribir.Log("Descripcion WB Reporte " + errorCode
							+ description + failingUrl);
				}
			});
			mWebview.loadUrl(URLBROWSERINICIO);
		} catch (Exception e) {
			Escribir.Log("error browser Inicio" + e.getMessage());
		}
	}

	/**
	 * Hides the keyboard, then loads the report for TransaccionId with the epoch milliseconds
	 * added as "pp", so repeated loads for one transaction get distinct URLs. With the box
	 * unchecked it loads the start page instead.
	 */
	public void webBrowserReporte() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtcedula.getWindowToken(), 0);
			mWebview.setVisibility(View.GONE);
			mWebview.setVerticalScrollBarEnabled(true);
			mWebview.setHorizontalScrollBarEnabled(true);
			mWebview.setScrollContainer(true);
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {
					Escribir.Log("Descripcion WB Reporte " + errorCode
							+ description + failingUrl);
				}
			});

			if (ReporteChb.isChecked()) {
				mWebview.loadUrl(URLBROWSER + TransaccionId + "&pp="
						+ new Date().getTime());
				Escribir.Log("browserUrl" + URLBROWSER + TransaccionId + "&pp="
						+ new Date().getTime());

			} else {
				webBrowserInicio();

			}
		} catch (Exception e) {
			Escribir.Log("error browser " + e.getMessage());
		}
	}


	/**************************************************************************************/
	private String identificacion = "";
	/**
	 * Filled from the fingerprint web reply; it selects the report page and is sent with each
	 * mark.
	 */
	private String TransaccionId = "";
	/**************************************************************************************/
	private RequestQueue queue = null;
	private String respuesta = "";
	private Button btnVerificar;
	private Button descargarHuella;
	private EditText edtcedula;

	/**************************** MAPA *********************/
	private GPSTracker gps;
	private GoogleApiClient client;

	/**
	 * Keeps only the latest frame in a static field and asks the handler to draw it on the UI
	 * thread.
	 */
	@Override
	public void UpdateScreenImage(Bitmap bmp) {

		mBitmapFP = bmp;
		mHandler.obtainMessage(MESSAGE_SHOW_IMAGE).sendToTarget();
	}

	/**
	 * Queues the place-finger sound and image together with the prompt text.
	 */
	@Override
	public void OnPutOn(FTR_PROGRESS Progress) {

		mHandler.obtainMessage(MESSAGE_COLOQUE_DEDO).sendToTarget();
		mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
				"Coloque el dedo en el lector ...").sendToTarget();
	}

	@Override
	public void OnTakeOff(FTR_PROGRESS Progress) {

		mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1,
				"Retire el dedo del lector ...").sendToTarget();
	}

	/**
	 * Both operations run with fake detection turned off before they start.
	 */
	@Override
	public boolean OnFakeSource(FTR_PROGRESS Progress) {
		mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Fake source detected")
				.sendToTarget();
		return false;
	}

	/**
	 * Differs in capitalisation from the Activity menu hooks, so it overrides nothing; only the
	 * two methods below are called by the framework.
	 */
	public boolean OnCreateOptionMenu(Menu menu) {

		return false;
	}

	public boolean OnOptionItemSelected(MenuItem item) {

		return false;
	}

	/**
	 * Returns true with no items added, so the options menu is empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/***************************************************************************************************************************************************/
	/******************************************** MANEJEADIR DE MENSAJES **********************************************************************************************/
	/***************************************************************************************************************************************************/
	// ##############HANDLER#######################
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SHOW_MSG: {
					String showMsg = (String) msg.obj;
					txtmensajes.setText(showMsg);
				}

				break;

				case MESSAGE_SHOW_IMAGE:
					imgImage.setImageBitmap(mBitmapFP);
					break;

				case MESSAGE_INDENTIFY_FINGER:
					// Starts local identification for the current identificacion.
					StartIdentify(identificacion);
					break;
				case MESSAGE_SERVICIO_WEB_HUELLA:
					try {
						webServiceHuella();
					} catch (Exception e) {
						Escribir.Log("Error WB Huella " + e.getMessage());
						imgImage.setImageResource(R.drawable.incorrecto);
						txtmensajes.setText("Error WB Huella " + e.getMessage());
					}
					break;

				case MESSAGE_LIMPIAR_CEDULA:
					break;

				case MESSAGE_MOSTRAR_BROWSER:
					verReporte();
					break;

				case MESSAGE_MOSTRAR_VISTO:
					imgImage.setImageResource(R.drawable.visto);
					btnVerificar.setEnabled(true);
					break;

				case MESSAGE_MOSTRAR_INCORRECTO:
					imgImage.setImageResource(R.drawable.incorrecto);
					PlayerError();
					btnVerificar.setEnabled(true);
					break;

				case MESSAGE_MOSTRAR_AZUL:
					break;

				case MESSAGE_COLOQUE_DEDO:
					PlayerColocar();
					imgImage.setImageResource(R.drawable.coloquededo);
					break;

				case MESSAGE_ESCRIBIR_MARCACIONES:
					imgImage.setImageResource(R.drawable.visto);
					PlayerVerdadero();
					EscribirMarcaciones();
					break;

				case MESSAGE_SERVICIO_WEB_MARCACION:
					webServiceMarcacion();
					break;

				// Code 256 shows a generic device error.
				case 256:
					txtmensajes.setText("Error en el dispositivo");
					break;

				/* OTROS */
				case 255:
					if (usb_host_ctx.ValidateContext()) {
						switch (mPendingOperation) {
							case OPERATION_VERIFY:
								break;
						}
					} else {
						txtmensajes
								.setText("No se puede abrir el dispositivo de scanner");
					}
					break;
			} //mHandler Switch

		} // handleMessage funcion
	};// mHandler Hilo

	private String urlEnrol;

	/**
	 * The Base64 template from the last enrollment, posted to the server as "huella".
	 */
	private String WBS = "";
	private String data = "";
	/**
	 * Static, so all instances of this activity share the database folder path.
	 */
	public static String m_DbDir;
	private String HuellaURL = "";
	private String MarcacionURL = "";
	private String URLBROWSER = "";
	private String URLBROWSERINICIO = "http://web.example/ABISMP16/appwebmovil/inicio.aspx";
	/**
	 * Counts mark records written since the last reset; eliminarMarcaciones, webServiceMarcacion
	 * and the error paths reset it to 0.
	 */
	private int bandera = 0;

	private String Ubicacion = "";
	private String version = "";
	private String empresa = "";

	private Integer numNotificaciones = 0;
	/**
	 * Target of the fingerprint POST, taken from the UrlHuella extra.
	 */
	private String urlH = "";
	private String urlMarcacion = "";

	private String ubicacion = "";
	private String browser = "";
	private String browseri = "";
	private String empresaComponente = "";

}
