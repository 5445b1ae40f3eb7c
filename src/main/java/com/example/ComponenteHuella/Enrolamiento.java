/*
 * Runs a fingerprint enrolment screen that checks a person's enrolment against a server. The
 * launching intent supplies the ID, name, transaction data, company and enrolment URL. Pressing
 * the button asks for a photo and creates a local transaction ID. A successful camera result opens
 * the USB reader and starts an SDK enrolment. The enrolment callback saves the template to a
 * per-user file under m_DbDir, then posts a message that starts a verification against that file.
 * A successful match posts the template, photo, finger position, location and IDs to the enrolment
 * web service. State passes between the SDK callbacks and the UI only through fields and messages
 * handled by mHandler.
 */
package com.example.ComponenteHuella;

import Utilities.GPSTracker;
import Utilities.MirrorView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.futronictech.SDKHelper.FutronicEnrollment;
import com.futronictech.SDKHelper.FutronicSdkBase;
import com.futronictech.SDKHelper.FutronicVerification;
import com.futronictech.SDKHelper.IEnrollmentCallBack;
import com.futronictech.SDKHelper.IVerificationCallBack;
import com.futronictech.SDKHelper.UsbDeviceDataExchangeImpl;
import com.futronictech.SDKHelper.VersionCompatible;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class Enrolamiento extends Activity implements IVerificationCallBack, IEnrollmentCallBack
{
	/* CODIGO DE SCANNER */
	public static final int MESSAGE_SHOW_MSG = 1;
	public static final int MESSAGE_SHOW_IMAGE = 2;
	public static final int MESSAGE_INDENTIFY_FINGER = 3;
	public static final int MESSAGE_SERVICIO_WEB_HUELLA = 4;
	public static final int MESSAGE_SERVICIO_WEB_MARCACION = 5;
	public static final int MESSAGE_LIMPIAR_CEDULA = 6;
	public static final int MESSAGE_MOSTRAR_BROWSER = 7;
	public static final int MESSAGE_MOSTRAR_VISTO = 8;
	public static final int MESSAGE_MOSTRAR_INCORRECTO = 9;
	public static final int MESSAGE_MOSTRAR_AZUL = 10;
	public static final int MESSAGE_COLOQUE_DEDO = 11;
	public static final int MESSAGE_INICIALIZACION = 12;
	/**
	 * Last frame sent by the SDK in UpdateScreenImage. It is static and shared so the handler can
	 * draw it on the UI thread when MESSAGE_SHOW_IMAGE arrives.
	 */
	private static Bitmap mBitmapFP = null;
	private static final String TAG = "Marcacion";
	private String localTimeHour, localTimeDay;
	private EditText edtcedula,edtnombre,edtposicion;
	private Button btnVerificar;
	
	/**
	 * Directory that holds the per-user template files. DireccionDirectorio sets it in onCreate,
	 * and CreateFile, the enrolment save and StartVerifyWithUserName all build paths from it.
	 */
	public static String m_DbDir;

	private TextView txtmensajes, txtVersion;
	/**
	 * Record that belongs to the running SDK operation: the new DbRecord during enrolment, or the
	 * record loaded from disk during verification. Both completion callbacks set it back to null.
	 */
	private Object m_OperationObj;
	private ImageView imgImage,imgfoto;
	/**
	 * Enrolment or verification object currently driving the reader. It is cast to the concrete
	 * type in the callbacks, so it must match the operation that was started.
	 */
	private FutronicSdkBase m_Operation;
	/**
	 * USB helper built with mHandler, so device events reach the handler as messages 255 and 256.
	 * Every open, validate and close in this class goes through it.
	 */
	private UsbDeviceDataExchangeImpl usb_host_ctx = null;
	private int conDispositivo = 0;
	/**
	 * Holds one of the OPERATION_* codes when OpenDevice reports a pending open. The completion
	 * callbacks reset it to 0.
	 */
	private int mPendingOperation = 0;
	private String nombre="";
	private String identificacion = "";
	private Calendar cal;
	private GPSTracker gps;
	/**
	 * Transaction ID sent to the server as "transaccionId". It starts from the intent,
	 * AsegurarConeccion clears it, and obtenerTransaccion rebuilds it before each photo.
	 */
	private String TransaccionId = "";
	/**
	 * Operator identification from the intent extra "cedulaOP". It is sent as the "operador"
	 * parameter.
	 */
	private String identificacionOP="";
	// Request and Response
	private RequestQueue queue = null;
	private String respuesta = "";
	private String Ubicacion = "";
	/**
	 * Base64 of the enrolled template, set in OnEnrollmentComplete and sent as the "huella"
	 * parameter. It stays empty if the save failed.
	 */
	@SuppressWarnings("unused")
	private String WBS = "";
	@SuppressWarnings("unused")
	private String version = "20160309093405"; //Version de actualizacion
	private TextView fechaXL;
	//-----------------------------------------------------------------------
	// Operaciones pendientes del dispositivo
	private static final int OPERATION_ENROLL = 1;
	private static final int OPERATION_IDENTIFY = 2;
	private static final int OPERATION_VERIFY = 3;
    private GoogleApiClient client;
	private ImageView imageView;//obtener imagen foto
	private static Camera mCam = null;
	private int mCameraId = 0;
	// Preferencias
	private static final int RESULT_SETTINGS = 1;
	private String data = "";
	private String HuellaURL =  "";
	private String MarcacionURL =  "";
	private String URLBROWSER = "";
	private String URLBROWSERINICIO = "http://www.portal-marcacion.example/movil/inicio.aspx";
	private String reini = "";
	private Handler mClockHandler = new Handler();
	private SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	//-----------------------------------------------------------------------
	// Configuraciones de alertas
	private Spinner spinner1;
	private ArrayList<String> lista;
	public MediaPlayer mp1, mp2,mp3;
	/**
	 * Request code for the camera intent. onActivityResult only acts on results that carry this
	 * code with RESULT_OK.
	 */
	static final int REQUEST_IMAGE_CAPTURE= 1;
	 private MirrorView mCamPreview;
    private FrameLayout mPreviewLayout;


	private ImageView imgFoto1;
	private Bitmap bitmapPic;
	private String pathPic;
    //gesto de pinch  to to zoom
 	private ScaleGestureDetector detector;
 	private GestureDetector mGestureDetector;
 	private boolean frontCamera;
 	private int size = 500;
 	private boolean primeraEjecucion = true;
 	private float scale=1f;
 	private WebView mWebview;
 	private ImageView imgmapa;
 	/**
 	 * Finger position code, "1" to "10", set by the spinner listener and sent as "posicion".
 	 */
 	private String posicion ="";
 	private boolean flag;
 	private String urlEnrol="";
 	/**
 	 * Transaction ID received from the launching intent. It is kept apart from TransaccionId and
 	 * only used to build the record line written after a successful enrolment.
 	 */
 	String idTransaccionEnrolador="";
 	String urlhuella="";
 	String urlMarcacion="";
 	String urlEnrolamiento="";
 	/**
 	 * Set to 1 once a photo has been saved. CheckUserName only starts enrolment while it is 1 and
 	 * resets it to 0, so each photo allows one enrolment start.
 	 */
 	public int banderaFoto=0;
   	private String empresaComponente="";

	/**
	 * Order matters: views and the USB helper must exist before recibirIntent fills the text
	 * fields and before ConectartDispositivo uses usb_host_ctx. AsegurarConeccion runs last, so
	 * its button listener replaces the one CheckUserName may have set during the connect attempt.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enrolamiento);
		Escribir.Log("oncreate1");

		InicializarComponentes();
		DatosPorDefecto();
        recibirIntent();
        intentTransaccion();
        DireccionDirectorio();
		ConectartDispositivo();
		AsegurarConeccion();
	}//oncreate

	/**
	 * Copies the person's ID and name into the edit texts and stores the enrolment URL, company
	 * and launcher transaction ID in fields. webServiceHuella and the final record line read those
	 * fields later.
	 */
	public void recibirIntent()
	{
		Intent i=getIntent();
		String nombre=i.getStringExtra("Nombre");
		String cedula=i.getStringExtra("Cedula");
		String urlhu=i.getStringExtra("urlhuella");
		String urlEnrol=i.getStringExtra("urlenrolamiento");
		empresaComponente=i.getStringExtra("empresaComponente");
		urlhuella=urlhu;
        urlEnrolamiento=urlEnrol;
        idTransaccionEnrolador=i.getStringExtra("TransaccionID");

		edtcedula.setText(cedula);
		edtnombre.setText(nombre);

	}


	/**
	 * Fills the URL fields and Ubicacion from intent extras. Both MarcacionURL and HuellaURL are
	 * read from the same "urlhuella" key.
	 */
	public void recibirPreferencias()
	{
		Intent i=getIntent();
		MarcacionURL=i.getStringExtra("urlhuella");
		HuellaURL=i.getStringExtra("urlhuella");
		URLBROWSER=i.getStringExtra("urlbrowser");
		URLBROWSERINICIO=i.getStringExtra("urlbrowseri");
		Ubicacion=i.getStringExtra("ubicacion");
		urlEnrol=i.getStringExtra("urlenrolamiento");
	}//public void recibirPreferencias()

	/**
	 * Returns the ID of the first front-facing camera and sets frontCamera. If there is none, the
	 * loop keeps overwriting foundId, so it returns the last camera's ID with frontCamera false.
	 * Example: cameras 0 back and 1 front give 1; a single back camera gives 0; no cameras give
	 * -1.
	 */
	private int findFirstFrontFacingCamera() {
	    int foundId = -1;
	    // find the first front facing camera
	    int numCams = Camera.getNumberOfCameras();
	    for (int camId = 0; camId < numCams; camId++) {
	      Camera.CameraInfo info = new Camera.CameraInfo();
	      Camera.getCameraInfo(camId, info);
	      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        foundId = camId;
	        frontCamera = true;
	        break;
	      }else{
	    	  foundId = camId;
		        frontCamera = false;
	      }
	    }
	    return foundId;
	  }
	/*RECIBIMOS EL DATO DE LA TRANSACCION CREADA*/
	public void intentTransaccion()
	{

        // Reads the same "TransaccionID" extra that recibirIntent stores in
        // idTransaccionEnrolador, plus the operator ID. Both calls run from onCreate.
        Intent i=getIntent();
        String transID=i.getStringExtra("TransaccionID");
        String identOP=i.getStringExtra("cedulaOP");

        identificacionOP=identOP;
        TransaccionId=transID;

		Escribir.Log("identificacion"+identificacionOP);
		Escribir.Log("transaccion"+TransaccionId);
	}//public void intentTransaccion()

	/**
	 * Conectividad al Internet
	 **/
	public boolean ConectividadInternet()
	{
		// Returns false if there is no network. getActiveNetworkInfo returns null when no default
		// network exists, and the resulting exception is caught, logged and turned into false.
		boolean isConnected=false;
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null here means no default network. It goes to the catch block rather than the
			// return.
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			isConnected = activeNetwork.isConnectedOrConnecting();
		}catch(Exception e)
		{
			Escribir.Log("error conexion: "+ e.getMessage());
			imgImage.setImageResource(R.color.blueBackground);
		}

		return isConnected;
	}//public boolean ConectividadInternet()

	/*Lectura Parametros*/
	public void LecturaParametros()
	{
    	// Loads settings from a properties file in external storage. Any missing file or bad value
    	// sends control to the single catch block, which only logs.
    	try
    	{
    		// Path of the properties file that LecturaParametros loads.
    		String aux= Environment.getExternalStorageDirectory().getAbsolutePath() + "/d2MovilConfComp.txt";
    		Properties props = new Properties();
            try (InputStream inputStream = new FileInputStream(new File(aux))) {
                props.load(inputStream);
            }
            MarcacionURL = props.getProperty("d2URL.MARCACION");
            HuellaURL = props.getProperty("d2URL.HUELLA");
            URLBROWSER = props.getProperty("d2URL.BROWSER");
            URLBROWSERINICIO = props.getProperty("d2URL.BROWSERINICIO");
            //Parametros
            String numeroMarc = props.getProperty("d2PARAM.MARCACIONES");
            props.getProperty("d2PARAM.BROWSER");
            Ubicacion = props.getProperty("d2PARAM.UBICACION");
            String reinicio = props.getProperty("d2PARAM.REINICIO");

            // The parsed number is discarded, but a missing or non-numeric value throws here. The
            // URLs above are then already assigned, while reini and the logs below are skipped.
            Integer.parseInt(numeroMarc);
            props.getProperty("d2URL.ENROLAMIENTO");
            reini=reinicio;

            Escribir.Log("MarcacionUrl "+ MarcacionURL);
            Escribir.Log("HuellaUrl "+ HuellaURL);
            Escribir.Log("BrowserUrl "+ URLBROWSER);
            Escribir.Log("BrowserInicioUrl "+ URLBROWSERINICIO);
            Escribir.Log(" Ubicacion "+ Ubicacion);
            Escribir.Log(" reinicio"+ reini);



    	}catch(Exception ex)
		{
			Escribir.Log("Error "+ ex.getMessage());
		}
	}//LecturaParametros()


	//******foto por Intent**//

	public void saveaspicture(Bitmap bm) {
		  // Saves the photo as marcacionPic.jpg inside the d2Web folder. webServiceHuella later
		  // reads that exact path for the "foto" parameter, so both paths must stay in step. Each
		  // call overwrites the previous photo.
		  try {
		    File folder = new File(Environment.getExternalStorageDirectory() + "/d2Web/");
		    boolean success = true;
		    if (!folder.exists()) {
		    	success = folder.mkdir();
		    }
		    if (success) {
		      ByteArrayOutputStream stream = new ByteArrayOutputStream();
		      // Quality 100 keeps the JPEG as close as possible to the bitmap. The file is then
		      // Base64-encoded in full for the request.
		      bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		      byte[] byteArray = stream.toByteArray();
		      FileOutputStream fo = new FileOutputStream(new File(
		    	  Environment.getExternalStorageDirectory() + "/d2Web/" + "marcacionPic.jpg"));
		      fo.write(byteArray);
		      fo.flush();
		      fo.close();
		    } else {
		      Escribir.Log("Error al crear la carpeta");
		    }
		  } catch (Exception e) {
		    Escribir.Log("Error al Guardar photo: " +e.getMessage());
		  }
		}
	  /**
	   * Handles the camera result. The extras hold only the small "data" bitmap, which is saved to
	   * disk, shown, and used to start the reader.
	   */
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Escribir.Log("result: " + requestCode);
	    // A cancelled capture or any other request code does nothing, so no enrolment starts
	    // without a photo.
	    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
	      try {
	        Bundle extras = data.getExtras();
	        Bitmap imageBitmap = (Bitmap) extras.get("data");

	        //guardar fotografia
	        saveaspicture(imageBitmap);
	        imgFoto1.setVisibility(View.VISIBLE);
	        imgFoto1.setImageBitmap(imageBitmap);
			// The flag must be set before ConectartDispositivo. CheckUserName only calls
			// StartEnrollWithUsername when it sees banderaFoto equal to 1.
			banderaFoto = 1;

			//Conectar
			ConectartDispositivo();
			btnVerificar.setText("Enrolar");
			// From now on the button only retries the device connection. Because banderaFoto was
			// cleared when enrolment started, a retry without a new photo reaches the "press
			// Enrolar" branch of CheckUserName.
			btnVerificar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnVerificar.setText("Enrolar");
					ConectartDispositivo();
				}
			});

	      } catch (Exception e) {
	    	  Escribir.Log("Error Foto Cámara: " + e.getMessage());
	      }
	    }
	  }
	/**
	 * Creates the three sound players and releases each one when it finishes. After a release,
	 * that player cannot be started again without being recreated.
	 */
	public void inicializarPlayer()
    {
    	// MEDIOS DEL TELEFONO

		mp1 = MediaPlayer.create(this, R.raw.coloquededo);
		mp2 = MediaPlayer.create(this, R.raw.error);
		mp3 = MediaPlayer.create(this, R.raw.verdadero);



		mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
		});

		mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp2.release();
		}
		});

		mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp3.release();
		}
		});

    }//public void inicializarPlayer()

	/**
	 * Plays the success sound on a new player that releases itself on completion. This lets
	 * repeated calls overlap without reusing a released instance.
	 */
	public void PlayerVerdadero()
    {
    	// MEDIOS DEL TELEFONO

		MediaPlayer mp1 = MediaPlayer.create(this, R.raw.verdadero);



		mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
		});



		mp1.start();

    }

    /**
     * Plays the error sound on a fresh, self-releasing player.
     */
    public void PlayerError()
    {
    	// MEDIOS DEL TELEFONO



		MediaPlayer mp2 = MediaPlayer.create(this, R.raw.explosion);



		mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {

			mp.release();
		}
		});


		mp2.start();



    }

    /**
     * Plays the place-finger prompt on a fresh, self-releasing player. It is triggered through
     * MESSAGE_COLOQUE_DEDO when the SDK asks for a finger.
     */
    public void PlayerColocar()
    {
    	// MEDIOS DEL TELEFONO

		MediaPlayer mp3 = MediaPlayer.create(this, R.raw.coloquededo);



		mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {

			mp.release();
		}
		});


		mp3.start();



    }

	/**
	 * Tries to open reader 0. If it opens at once, the ID and name are checked and enrolment may
	 * start. If the open is pending, OPERATION_ENROLL is recorded for the later 255 message.
	 * Otherwise the user is asked to connect the reader.
	 */
	public void ConectartDispositivo()
	{
		try{

			if (usb_host_ctx.OpenDevice(0, true))
			{
				CheckUserName(ObteneriIdentificacion()); // Tambien el nombre

			}
			else if(usb_host_ctx.IsPendingOpen())
				mPendingOperation = OPERATION_ENROLL;
			else txtmensajes.setText("Conectar el lector biometrico");
		}catch(Exception e)
		{
			txtmensajes.setText("Error dispositivo: " + e.getMessage());
			Escribir.Log("Error conectar Dis" + e.getMessage());
		}
	}//ConectartDispositivo()

	/**
	 * Both the ID argument and the name field must be non-empty. The name is re-read from its
	 * field first.
	 */
	public void CheckUserName(String szUserName)
	{
		ObtenerNombre();
		if (((szUserName != null) && (szUserName.length() != 0)) && !nombre.equals(""))
		{
			identificacion = szUserName;
			// Only right after a photo does this start enrolment. Without one, the button is
			// pointed at the photo prompt again.
			if (banderaFoto == 1) {
				StartEnrollWithUsername(identificacion);
				banderaFoto = 0;
			}else{
				txtmensajes.setText("Por favor presione Enrolar para iniciar proceso.");

				btnVerificar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertarTomaFoto();
					}
				});
			}
		}
		else txtmensajes.setText("Digite su identificación");
	}//public void CheckUserName(String szUserName)

	/**
	 * Sets up an enrolment for the given user and hands control to the SDK. The SDK then reports
	 * through OnPutOn, OnTakeOff, UpdateScreenImage and OnEnrollmentComplete. Any failure clears
	 * the operation fields and closes the device, so a later attempt starts clean.
	 */
	private void StartEnrollWithUsername(String szUserName)
	{
		try
		{
			if (usb_host_ctx.ValidateContext() == false)
			{
				throw new Exception("No se puede abrir el dispositivo");
			}
			// Probe: throws AppException if a file for this user cannot be created in m_DbDir.
			// This fails early, before any capture happens.
			CreateFile(szUserName); // COMPRUEBA QUE SE PUEDE CREAR EL ARCHIVO DEL USUARIO
			m_OperationObj = new DbRecord();
			((DbRecord)m_OperationObj).setUserName(szUserName);
			// FAR level 245, one model, fake detection off and FFD control on. The verification
			// step uses the same FAR and version settings.
			m_Operation = new FutronicEnrollment(usb_host_ctx);
			m_Operation.setFakeDetection(false);
			m_Operation.setFFDControl(true);
			m_Operation.setFARN(245);

			((FutronicEnrollment)m_Operation).setMIOTControlOff(false);
			((FutronicEnrollment)m_Operation).setMaxModels(1);
			m_Operation.setVersion(VersionCompatible.ftr_version_current);
			((FutronicEnrollment)m_Operation).Enrollment(this);
		}
		catch(Exception e)
		{
			txtmensajes.setText("Can not start enrollment operation.\nError description: " + e.getMessage());
			m_Operation = null;
			m_OperationObj = null;
			usb_host_ctx.CloseDevice();
		}
	}//private void StartEnrollWithUsername(String szUserName)


	/**
	 * Reads the ID from the edit text and stores it in identificacion, which later names the
	 * template file and is sent as "pin".
	 */
	public String ObteneriIdentificacion()
	{

		identificacion = edtcedula.getText().toString();
		return identificacion;
	}

	/**
	 * Refreshes the nombre field from the edit text. nombre is later sent as "nombres".
	 */
	public String ObtenerNombre()
	{

		nombre = edtnombre.getText().toString();
		return nombre;
	}



	/**
	 * Sets the button's initial behaviour. Each press clears the transaction ID, blanks the result
	 * image and opens the photo prompt, which builds a new transaction ID on "Si".
	 */
	public void AsegurarConeccion() {
		btnVerificar.setOnClickListener(new View.OnClickListener()
		{@Override
		public void onClick(View v) {

			TransaccionId="";
			imgImage.setImageResource(R.color.blueBackground);
			AlertarTomaFoto();
		}
		});

	}

	/**
	 * Binds the views and creates the USB helper linked to mHandler. It also starts the one-second
	 * clock, which needs fechaXL to be bound first.
	 */
	public void InicializarComponentes()
	{
		txtmensajes = (TextView)findViewById(R.id.mensajes_1);
		edtcedula = (EditText)findViewById (R.id.editText_cedula);
		btnVerificar = (Button)findViewById(R.id.btn_vetificar);
		btnVerificar.setTextSize(20);
		imgImage = (ImageView)findViewById(R.id.imageSwitcher);

		// Must run before ConectartDispositivo and before any handler message that touches the
		// device.
		usb_host_ctx = new UsbDeviceDataExchangeImpl(this, mHandler);

		imgfoto=(ImageView)findViewById(R.id.image_finger);
		imgfoto.setImageResource(R.drawable.manos);
		fechaXL = (TextView) findViewById(R.id.hour_textView);

		setData();//Fecha

		edtnombre = (EditText)findViewById (R.id.editText_nombres);
		imgFoto1 = (ImageView)findViewById(R.id.fto1);

	}//InicializarComponentes()

	/**
	 * Fills the finger spinner with ten positions, left little finger to right little finger. It
	 * maps the chosen label to the numeric code stored in posicion.
	 */
	private void DatosPorDefecto()
	{
		spinner1 = (Spinner)findViewById(R.id.spinner);
		lista = new ArrayList<String>();

		spinner1 = (Spinner)findViewById (R.id.spinner);


		lista.add("Meñique Izquierdo");//1
		lista.add("Anular Izquierdo");//2
		lista.add("Medio Izquierdo");//3
		lista.add("Indice Izquierdo");//4
		lista.add("Pulgar Izquierdo");//5
		lista.add("Pulgar Derecho");  //6
		lista.add("Indice Derecho");  //7
		lista.add("Medio Derecho");   //8
		lista.add("Anular Derecho");  //9
		lista.add("Meñique Derecho"); //10

		ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, lista);
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(adaptador);


							spinner1.setOnItemSelectedListener(
									new AdapterView.OnItemSelectedListener() {
										public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

											Escribir.Log("Seleccionado: "+ parent.getItemAtPosition(position));

											// The label is matched against the list texts, so
											// renaming an entry without changing its matching
											// branch leaves posicion as that label. Example:
											// "Pulgar Derecho" at index 5 becomes "6", which is
											// always index plus one.
											posicion = parent.getItemAtPosition(position).toString();

											if(posicion.equals("Meñique Izquierdo"))
											{
												posicion="1";
											}
											if(posicion.equals("Anular Izquierdo"))
											{
												posicion="2";
											}
											if(posicion.equals("Medio Izquierdo"))
											{
												posicion="3";
											}
											if(posicion.equals("Indice Izquierdo"))
											{
												posicion="4";
											}
											if(posicion.equals("Pulgar Izquierdo"))
											{
												posicion="5";
											}
											if(posicion.equals("Pulgar Derecho"))
											{
												posicion="6";
											}
											if(posicion.equals("Indice Derecho"))
											{
												posicion="7";
											}
											if(posicion.equals("Medio Derecho"))
											{
												posicion="8";
											}
											if(posicion.equals("Anular Derecho"))
											{
												posicion="9";
											}
											if(posicion.equals("Meñique Derecho"))
											{
												posicion="10";
											}

										}

										public void onNothingSelected(AdapterView<?> parent) {

                                            Escribir.Log("");
										}
									});


	}//private void DatosPorDefecto()

	//VALIDACION DE ARCHIVO
	public boolean ArchivoExiste(String FilePath)
	{
		// Checks for a file named FilePath plus ".txt" directly under external storage. This is
		// not the template directory.
		String raiz=Environment.getExternalStorageDirectory().getAbsolutePath();
		FilePath=raiz+"/"+FilePath+".txt";
		File f=null;
		boolean existe=false;

		try
		{
			// GetDatabaseDir is called here only for its side effect of creating the directory;
			// the File object is not used for the check below.
			f = new File(GetDatabaseDir());
		} catch (AppException e)
		{

			Escribir.Log("ERROR ARCHIVO EXISTE: "+e.getMessage());
			e.printStackTrace();
		}

		// On a hit it also shows "Usuario Autorizado" as a side effect of the check.
		if(new File(FilePath).exists())
		{
			existe=true;
			txtmensajes.setText("Usuario Autorizado");
		}//if(f.exists())

		return existe;
	}//public boolean ArchivoExiste(String FilePath)

	/**
	 * Stores the template directory in m_DbDir. On failure m_DbDir stays as it was and the error
	 * text is shown.
	 */
	private void DireccionDirectorio()
	{
		try {
			m_DbDir = GetDatabaseDir();
		}
		catch(AppException err)
		{
			txtmensajes.setText(err.getMessage().toString());
		}
	}

	/**
	 * Returns the FtrSdkDb directory under external storage and creates it if it is absent. It
	 * throws AppException if a plain file already has that name, or if creating it raises a
	 * SecurityException.
	 */
	private static String GetDatabaseDir() throws AppException
	{
		String szDbDir;

		File extStorageDirectory = Environment.getExternalStorageDirectory();

		File Dir= new File(extStorageDirectory, "Android//FtrSdkDb");

		// An existing directory is reused as is. An existing non-directory is rejected.
		if(Dir.exists())
		{
			if(Dir.isDirectory() == false)
			{
				throw new AppException("No se puede el directorio " + Dir.getAbsolutePath() + ".El archivo ya existe.");
			}//if Dir.isDirectory
		}//if Dir.exists()
		else
		{
			try
			{
				Dir.mkdirs();
			} catch (SecurityException sec)
			{
				throw new AppException("No se puede el directorio " + Dir.getAbsolutePath() + ". Acceso denegado.");
			}//try-catch
		}//else
		szDbDir = Dir.getAbsolutePath();
		return szDbDir;
	}//GetDatabaseDir

	/**
	 * Confirms that a file named after the user can be created in m_DbDir. If it is newly created
	 * it is deleted again. If it already existed, createNewFile returns false and the file is left
	 * untouched.
	 */
	private void CreateFile(String szFileName) throws AppException   //  FILE -- USER
	{
		File f = new File(m_DbDir, szFileName);

		try
		{
			if (f.createNewFile())
				f.delete();
		}
		catch(IOException e)
		{
			throw new AppException("No se puede crear el archivo " + szFileName);
		}
		catch(SecurityException sec)
		{
			throw new AppException("No se puede crear el archivo " + szFileName + " " + "Acceso denegado");
		}
	}//CreateFile

	/**
	 * Base64-encodes a whole file with Base64.DEFAULT, which inserts line breaks. The result is
	 * used for the "foto" form field.
	 */
	public static String fileToBase64(String path) throws IOException {
		String  base64=Base64.encodeToString(fileToByteArray(path), Base64.DEFAULT);
		return base64;
	}//fileToBase64


	/**
	 * Reads the file into a buffer sized from its length. The file must fit in an int-sized array.
	 */
	public static byte[] fileToByteArray(String path) throws IOException {
		File imagefile = new File(path);
		byte[] data = new byte[(int) imagefile.length()];
		FileInputStream fis = new FileInputStream(imagefile);
		fis.read(data); //read file into bytes
		fis.close();
		return data;
	}//public static byte[] fileToByteArray(String path) throws IOException
	//**************************************************************************************************************************//

	public void setData(){
		// Posting the runnable starts the self-repeating tick. The direct updateClock call fills
		// the label immediately, without waiting for the first post.
		mClockHandler.post(clockRunnable);
		updateClock();
	}

	/**
	 * Updates the clock and then schedules itself again one second later. It keeps running until
	 * onDestroy removes it.
	 */
	Runnable clockRunnable = new Runnable() {
		@Override
		public void run() {
			updateClock();
			mClockHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Removing the pending clock callback stops the loop, so it no longer touches views of a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		mClockHandler.removeCallbacks(clockRunnable);
		super.onDestroy();
	}

	/**
	 * Builds the "year-MM-dd / HH:mm:ss" text from the current calendar. Each part except the year
	 * is padded to two digits.
	 */
	private void updateClock() {
		cal = Calendar.getInstance();
		// Calendar months start at 0, so the month field is shifted by one. For example, value 2
		// becomes 3 and is shown as "03".
		int month=(cal.get(Calendar.MONTH))+1;

		localTimeDay = cal.get(Calendar.YEAR) + "-"
				+ getTwoDigitsNumber(month) + "-"
				+ getTwoDigitsNumber(cal.get(Calendar.DAY_OF_MONTH)) ;

		localTimeHour =  getTwoDigitsNumber(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ getTwoDigitsNumber(cal.get(Calendar.MINUTE))  + ":"
				+ getTwoDigitsNumber(cal.get(Calendar.SECOND));

		if (fechaXL != null) {
			 fechaXL.setText(localTimeDay + " / " + localTimeHour);
		}

	}

	/**
	 * Pads single-digit values with a leading zero. Example: 7 gives "07" and 12 gives "12".
	 */
	private String getTwoDigitsNumber(int n){
		return n < 10 ? "0"+n : ""+n;
	}
	//**************************************************************************************************************************//

	public void OnEnrollmentComplete(boolean bSuccess, int nResult)
	{
		// Called by the SDK when enrolment ends. On success the template is saved to m_DbDir under
		// the user's name and Base64-copied into WBS. In every case the operation is cleared and
		// the device closed before verification is requested.
		try{
			if(bSuccess)
			{
				mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Retire el dedo del lector.... " + ((FutronicEnrollment)m_Operation).getQuality()).sendToTarget();

				((DbRecord)m_OperationObj).setTemplate(((FutronicEnrollment)m_Operation).getTemplate());

				//-------------------------------------------SDK
				try
				{
					// The file is saved under m_DbDir with the user name as its name.
					// StartVerifyWithUserName rebuilds the same path, so both must use the same
					// identificacion.
					Escribir.Log("SDKeComplete: "+((DbRecord)m_OperationObj).getTemplate().toString());
					((DbRecord)m_OperationObj).Save(m_DbDir + File.separator + ((DbRecord)m_OperationObj).getUserName());

					// WBS is set only if Save did not throw. An IOException leaves the previous
					// value.
					WBS=Base64.encodeToString(((DbRecord)m_OperationObj).getTemplate(), Base64.DEFAULT);

				}
				catch(IOException e)
				{
					mHandler.obtainMessage(MESSAGE_SHOW_MSG,-1, -1, e.getMessage()).sendToTarget();
				}
			}
			else{
				mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Enrollment failed. Error description: " + FutronicSdkBase.SdkRetCode2Message(nResult)).sendToTarget();
			}
			// Clearing state and closing the device is required before StartVerify, which reopens
			// the device and creates a new operation.
			m_Operation = null;
			m_OperationObj = null;


			usb_host_ctx.CloseDevice();
			mPendingOperation = 0;

		    // Pauses the calling thread for two seconds before verification is requested.
		    try {
            Thread.sleep(2000);
            } catch (InterruptedException e) {
            e.printStackTrace();
            }
            // Verification is requested even after a failed enrolment. StartVerifyWithUserName
            // then fails to load a record unless a file with that name already exists.
            mHandler.obtainMessage(MESSAGE_INDENTIFY_FINGER).sendToTarget();  // Enviar mensaje al handler para verificar la huella
		}
		catch (Exception e)
		{
			Escribir.Log("Error Enrollment Complete: " + e.getMessage());
		}
	}//public void OnEnrollmentComplete(boolean bSuccess, int nResult)

	/**
	 * Runs on the UI thread from MESSAGE_INDENTIFY_FINGER. It reopens the reader and verifies the
	 * current identificacion; a pending open records OPERATION_VERIFY instead.
	 */
	private void StartVerify()
	{
		try
		{
			if (usb_host_ctx.OpenDevice(0, true))
			{
				StartVerifyWithUserName(this.identificacion); // Pasamos el szUserName
			}
			else
				if(usb_host_ctx.IsPendingOpen())
					mPendingOperation = OPERATION_VERIFY;
				else
				{
					txtmensajes.setText("No se puede realizar la verificacion.\n" + " " + "No se puede abrir el dispositivo");
				}
		}
		catch (Exception e)
		{
			Escribir.Log("Error Start Verify: " + e.getMessage());
		}
	}//private void StartVerify()

	/**
	 * Shows a modal prompt that cannot be cancelled. "Si" builds a new transaction ID and launches
	 * the camera. "No" only shows a toast, so no enrolment happens without a photo.
	 */
	public void AlertarTomaFoto() {
		try
		{
			new AlertDialog.Builder(this)
				       .setTitle("Foto")
				       .setMessage("Realizar la toma de fotografía")
				       .setPositiveButton("Si", new DialogInterface.OnClickListener()
				       { public void onClick(DialogInterface dialog, int whichButton) {

						   // The transaction ID is created before the camera starts, so it belongs
						   // to this photo.
						   obtenerTransaccion();// CREAR ID POR CADA TRANSACCION
				    	   tomarFoto();

				    	   }})
				       .setNegativeButton("No", new DialogInterface.OnClickListener()
				       {
				           public void onClick(DialogInterface dialog, int whichButton)
				           {mensajes();


				           }})

				       .setCancelable(false)
	    		   	   .show();
		} catch (Exception e)
		{
			Escribir.Log("Error Alerta Foto" + e.getMessage());
		}

	}//public void AlertarTomaFoto()

	/**
	 * Launches the camera app in portrait and asks for the camera chosen by
	 * findFirstFrontFacingCamera. That camera-facing extra is a plain string key, and camera apps
	 * may ignore it.
	 */
	public void tomarFoto() {

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// This passes the camera ID as the facing value. If no camera exists, that value is -1.
		takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", findFirstFrontFacingCamera());
		// If no app can handle the capture intent, nothing happens and no result arrives.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
		  startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		  }
	}
	/**
	 * Reminds the user by toast that a photo is required.
	 */
	public void mensajes(){
		try {
			Toast notificacion = Toast.makeText(this, "Debe realizar la toma de Fotografía",
					Toast.LENGTH_SHORT);
			notificacion.show();

		} catch (Exception e) {
			Escribir.Log("Error mensajes: " + e.getMessage());
		}
	}//mensajes()
	/**
	 * Shows the photo reminder only when the name field is empty; otherwise it does nothing.
	 */
	public void elegirComponente(){
		if(edtnombre.getText().toString().equals("")){
			mensajes();

		}


	}


	/**
	 * Loads the stored template for the user from m_DbDir and starts an SDK verification against
	 * it. A missing or unreadable file throws, closes the device and shows the error. The result
	 * comes back through OnVerificationComplete.
	 */
	private void StartVerifyWithUserName(String szUserName)
	{

		try {
			if (usb_host_ctx.ValidateContext() == false) {
				throw new Exception("No se puede abrir el dispositivo!");
			}


			// The path must match the one Save used in OnEnrollmentComplete: m_DbDir, the
			// separator, then the user name.
			DbRecord SelectedUser = new DbRecord(m_DbDir + File.separator + szUserName);

			m_OperationObj = SelectedUser;

			// These use the same FAR 245, detection flags and version as enrolment.
			m_Operation = new FutronicVerification(SelectedUser.getTemplate(), usb_host_ctx);
			m_Operation.setFakeDetection(false);
			m_Operation.setFFDControl(true);
			m_Operation.setFARN(245);
			m_Operation.setVersion(VersionCompatible.ftr_version_current);

			((FutronicVerification) m_Operation).Verification(this);

		} catch (Exception e) {
			Escribir.Log("Error StartVerifwithUserName: " + e.getMessage());
			usb_host_ctx.CloseDevice();
			mHandler.obtainMessage(MESSAGE_SHOW_MSG,-1, -1, e.getMessage()).sendToTarget();
		}

	}//private void StartVerifyWithUserName(String szUserName)

	/**
	 * Returns a location string for the "lugar" parameter. With a location it looks like "lat/lng:
	 * (lat,lng)". Without one it shows the settings prompt and joins the two numbers with no
	 * separator. Any exception gives "0".
	 */
	public String inicializarGPS() {
		String lugar;
		try {
			gps = new GPSTracker(this);
			// Check if GPS enabled
			if (gps.canGetLocation()) {
				Lat = gps.getLatitude();
				Lng = gps.getLongitude();
				lugar = "lat/lng: (" + String.valueOf(Lat) + ","
						+ String.valueOf(Lng) + ")";
			} else {
				// Can't get location.
				// GPS or network is not enabled.
				// Ask user to enable GPS/network in settings.
				gps.showSettingsAlert();
				// Coordinates are still read after the settings prompt, and whatever the tracker
				// returns is used.
				Lat = gps.getLatitude();
				Lng = gps.getLongitude();
				lugar = String.valueOf(Lat) + String.valueOf(Lng);
			}
		} catch (Exception e) {
			Escribir.Log("error gps: " + e.getMessage());
			lugar = "0";
		}
		return lugar;

	}// public void inicializarGPS()

	/**
	 * Last coordinates read by inicializarGPS. They are only used to build the location string.
	 */
	private double Lat, Lng;

	/**
	 * Makes a transaction ID from the current time in milliseconds followed by Ubicacion.
	 * Ubicacion is only filled by recibirPreferencias or LecturaParametros.
	 */
	public void obtenerTransaccion(){
		// Obtiene la hora actual en milisegundos y la concatena con la ubicacion
		long milis=System.currentTimeMillis();
		// Example: millis 1000 with Ubicacion "X" gives "1000X".
		TransaccionId = String.valueOf(milis)+Ubicacion;
		Escribir.Log(TransaccionId);
	}

	/**
	 * Posts the enrolment data to urlEnrolamiento, but only when there is a network. On an
	 * accepted reply it writes a record line and closes the activity. Every failure path shows a
	 * message, hides the photo and, for network errors, re-enables the button.
	 */
	private void webServiceHuella()
	{
		// Without a network no request is queued, and the message tells the user to press the
		// button again.
		if(ConectividadInternet()==true)
		{
			Escribir.Log("url enrolamiento comp"+urlEnrolamiento);
			// Uses the shared queue from ColaPeticiones rather than the unused queue field.
			RequestQueue requestQueue = ColaPeticiones.Obtener(this);
			try
			{
				// Peticion a la URL
				StringRequest stringRequest = new StringRequest(Request.Method.POST, urlEnrolamiento,
						new Response.Listener<String>()
						{
							@Override
							public void onResponse(String response)
							{
								// Obtenemos respuesta y convertimos a JSON
								try
								{
									int posK, posKY;
									// Only the text from the first '{' to the first '}' is parsed,
									// so the reply must be a flat JSON object. Example:
									// "ok{\"Respuesta\":0}" yields "{\"Respuesta\":0}".
									posK =response.indexOf("{");
									posKY = response.indexOf("}");
									if(posK >=0){
										// Cuts up to and including the first '}', then drops
										// everything before the first '{'.
										String aux = response.substring(0, posKY + 1).substring(posK);

										JSONObject jsonObject = new JSONObject(aux);
										int resp = jsonObject.getInt("Respuesta");
										String mensaje=jsonObject.getString("Mensaje");

										Escribir.Log("D2respuestaCompleto1"+" Resp: "+String.valueOf(resp)+" Mensaje: "+mensaje);

										// Codes 0 and 8 count as accepted; any other code shows
										// the server message with the error image and sound.
										if(resp !=8 && resp!=0)
										{
											txtmensajes.setText(resp+mensaje);
											imgImage.setImageResource(R.drawable.incorrecto);
											PlayerError();
											imgFoto1.setVisibility(View.GONE);

										}else{
											// This local variable shadows the TransaccionId field.
											// The record line uses the server's value, while the
											// field keeps the one that was sent.
											String TransaccionId=jsonObject.getString("TransaccionId");
											String Nombres=jsonObject.getString("Nombres");
											String Identificacion=jsonObject.getString("Identificacion");

											respuesta=String.valueOf(resp);

											Escribir.Log("RespuestaHuella " + aux);

											imgFoto1.setImageResource(R.drawable.visto);//Grafico OK
											PlayerVerdadero();
											// The record line is "HE-", the launcher transaction
											// ID, "-", then the server transaction ID. Example:
											// "T1" and "S9" give "HE-T1-S9".
											textoFile="HE-"+idTransaccionEnrolador+"-"+TransaccionId;

											Escribir.MarcacionTransaccion(textoFile);

											// The activity closes right after a successful
											// enrolment.
											AppExit();


										}//if(resp !=8)
									}
									else{
										respuesta = "Error en la respuesta";
										Escribir.Log("Error Resp Huella" + response);
										txtmensajes.setText("Error Resp Huella");
										imgImage.setImageResource(R.color.blueBackground);
										imgFoto1.setVisibility(View.GONE);


									}
								}catch (JSONException e)
								{
									Escribir.Log("JSONException"+ e.getMessage());
									txtmensajes.setText("Error Resp Huella");
									imgImage.setImageResource(R.color.blueBackground);
									imgFoto1.setVisibility(View.GONE);


								}
							}//public void onResponse(String response)
						}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{Escribir.Log("ErrorListener"+ error.getMessage());
						// Called on timeout or HTTP error as well as on connection failure. The
						// button is re-enabled for another attempt.
						txtmensajes.setText("No se puede conectar con el servidor\nPresione Verificar para continuar");
						imgImage.setImageResource(R.color.blueBackground);
						btnVerificar.setEnabled(true);
						imgFoto1.setVisibility(View.GONE);


					}
				}){
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						// Builds the form fields at send time, so they carry the values that the
						// fields hold when Volley sends the request, not when it was queued.
						Map < String, String > parameters = new HashMap<String, String>();

						parameters.put("huella",WBS);
						Escribir.Log("huella longitud: "+ WBS.length());
						parameters.put("pin",identificacion);
						Escribir.Log("identificacion"+ identificacion);
						parameters.put("posicion", posicion);
						Escribir.Log("POSICIONWS"+posicion);
						parameters.put("nombres", nombre);
						Escribir.Log("nombres" + nombre);
						// inicializarGPS runs here and again in the log below. Each call creates a
						// new tracker, and both calls read the location separately.
						parameters.put("lugar", inicializarGPS());
						Escribir.Log("lugar"+ inicializarGPS());
						// If the photo file cannot be read, the request is still sent without a
						// "foto" field.
						try {
							parameters.put("foto",fileToBase64(Environment.getExternalStorageDirectory()  + "/d2Web/" + "marcacionPic.jpg"));
						}catch (IOException e){
							e.printStackTrace();
							Escribir.Log("Error en la foto: " + e.getMessage());
						}

						parameters.put("operador",identificacionOP);
						Escribir.Log("operador"+identificacionOP);
						parameters.put("transaccionId",TransaccionId);
						Escribir.Log("transaccionId"+TransaccionId);
						parameters.put("idDev","99e");
						parameters.put("empresa",empresaComponente);
						Escribir.Log("Empresa Enrolamiento"+ empresaComponente);

						return parameters;
					}
				};

				// Timeout of 90000 ms and zero retries, so a slow server is waited on once and
				// never resent.
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(90000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				requestQueue.add(stringRequest); // El RequestQueue se encarga de ejecutar nuestra petición
			} catch (Exception ex) {
			    Escribir.Log("onBtnClickError" + ex.getMessage());
			    txtmensajes.setText("Error Conexion Web Service 1");
			    imgImage.setImageResource(R.color.blueBackground);
			    imgFoto1.setVisibility(View.GONE);


			}
		}else{
			txtmensajes.setText("No existe conectividad para Verificacion de Huella\nPresione Verificar para continuar");
			imgImage.setImageResource(R.color.blueBackground);
			btnVerificar.setEnabled(true);
			imgFoto1.setVisibility(View.GONE);


		}

	}//webServiceHuella


	/**
	 * Checks the ID and name and then goes straight to the camera, without the confirmation
	 * dialog.
	 */
	public void CheckUserName1(String szUserName)
	{
		ObtenerNombre();
		if (((szUserName != null) && (szUserName.length() != 0)) && !nombre.equals(""))
		{
			identificacion = szUserName;
			tomarFoto(); // TOMARFOTO
		}
		else
			txtmensajes.setText("Digite su identificación");
	}




	/**
	 * Closes this activity.
	 */
	public void AppExit(){

		finish();
	}

	/**
	 * Last record line written through Escribir.MarcacionTransaccion.
	 */
	private String textoFile="";

	/**
	 * SDK callback asking for a finger. It posts the prompt sound and image, then the message, and
	 * the handler applies them on its own thread.
	 */
	@Override
	public void OnPutOn(FTR_PROGRESS Progress)
	{
		mHandler.obtainMessage(MESSAGE_COLOQUE_DEDO).sendToTarget();
		mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Coloque el dedo en el lector ...").sendToTarget();
	}//public void OnPutOn(FTR_PROGRESS Progress)

	@Override
	public void OnTakeOff(FTR_PROGRESS Progress)
	{
		mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Retire el dedo del lector ...").sendToTarget();
	}

	/**
	 * Stores the SDK frame in the static field and asks the handler to draw it, since the view is
	 * only updated from the handler.
	 */
	@Override
	public void UpdateScreenImage(Bitmap Image) {
	mBitmapFP = Image;
	mHandler.obtainMessage(MESSAGE_SHOW_IMAGE).sendToTarget();
	}

	/**
	 * Posts a warning when the SDK reports a fake source and returns false to the SDK.
	 */
	@Override
	public boolean OnFakeSource(FTR_PROGRESS Progress)
	{
	//Intentando hacer algo de fraude.
	mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Fake source detected").sendToTarget();
	return false;
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the thread that built the
	 * activity. It is the only place the SDK callbacks and USB events touch views or start the
	 * next step, turning message codes into UI updates, verification, or the web call.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
		switch(msg.what){
		case MESSAGE_SHOW_MSG:
			{
			String showMsg = (String)msg.obj;
			txtmensajes.setText(showMsg);
			break;
			}
		case MESSAGE_SHOW_IMAGE:
			{
			imgImage.setImageBitmap(mBitmapFP);
			break;
			}
		// Starts verification after enrolment has finished and the device has been closed.
		case MESSAGE_INDENTIFY_FINGER:
			StartVerify();
			break;
		// When the USB helper reports on the device, an invalid context shows an error. The cases
		// for pending operations take no action here.
		case 255: // mensaje del dispositivo USB
			if (usb_host_ctx.ValidateContext()) {
				switch (mPendingOperation) {
				case OPERATION_ENROLL:
					break;
				case OPERATION_IDENTIFY:
					break;
				case OPERATION_VERIFY:
					break;
				}
			} else {
				txtmensajes.setText("No se puede abrir el dispositivo de scanner");
			}
			break;
			// Posted only by OnVerificationComplete after a match, so the web call always follows
			// a successful local verification.
			case MESSAGE_SERVICIO_WEB_HUELLA:
			try{btnVerificar.setVisibility(View.VISIBLE);
				webServiceHuella();

			}catch(Exception e)
			{
				Escribir.Log("Error WB Huella " + e.getMessage());
				imgImage.setImageResource(R.drawable.incorrecto);
				txtmensajes.setText("Error WB Huella " + e.getMessage());

			}
			break;
			case 256: // error del dispositivo USB
				txtmensajes.setText("Error en el dispositivo");
				break;
			case MESSAGE_LIMPIAR_CEDULA:
				imgImage.setImageResource(R.color.blueBackground);
				break;
			case MESSAGE_MOSTRAR_VISTO:
				imgImage.setImageResource(R.drawable.visto);
				btnVerificar.setEnabled(true);	//BOTON ENABLE
			break;
			case MESSAGE_MOSTRAR_INCORRECTO:
				imgImage.setImageResource(R.drawable.incorrecto);
				btnVerificar.setEnabled(true);	//BOTON ENABLE
				break;
			case MESSAGE_COLOQUE_DEDO:
				PlayerColocar();
				imgImage.setImageResource(R.drawable.coloquededo);
				break;


			default:
				break;
		}
		}
	};

	/**
	 * Inflates the options menu from R.menu.login.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	/**
	 * The settings entry opens UserSettingActivity with request code RESULT_SETTINGS. Any other
	 * item is ignored but still reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:

			Intent i = new Intent(this, UserSettingActivity.class);
			startActivityForResult(i, RESULT_SETTINGS);

			break;

		}
		return true;
	}

	/**
	 * SDK callback when verification ends. A match queues the web call. A non-matching finger only
	 * shows a message. An SDK error pauses five seconds and finishes the activity. Every path then
	 * clears the operation and closes the device.
	 */
	@Override
	public void OnVerificationComplete(boolean bSuccess, int nResult, boolean bVerificationSuccess)
	{
		try
		{Escribir.Log("on verifyejemplo" + bSuccess+","+nResult+","+bVerificationSuccess);
		StringBuffer szResult = new StringBuffer();
		if(bSuccess)
		{//Proceso de verificación completado sin errores.
			// On a match the user name is shown and MESSAGE_SERVICIO_WEB_HUELLA is posted, so the
			// upload runs on the handler's thread.
			if(bVerificationSuccess) //Verificación exitosa.
			{
			szResult.append(((DbRecord) m_OperationObj).getUserName());
			mHandler.obtainMessage(MESSAGE_SERVICIO_WEB_HUELLA).sendToTarget();
			}//if
			else //El usuario especificado es diferente (usuario no encontrado).
			{
			szResult.append("Enrolamiento no Exitoso");
			}//else
		}
		else //Proceso de verificación completado con errores.
		{
			szResult.append("Enrolamiento no Exitoso");
		    	// Sleeps five seconds on the callback thread before finish is requested. The
		    	// result message is still posted after the sleep.
		    	try {
				    Thread.sleep(5000);
				    AppExit();


				} catch (InterruptedException e) {
				    e.printStackTrace();
				}//try


			szResult.append("Error: ");
			szResult.append(FutronicSdkBase.SdkRetCode2Message(nResult));

		}//else
		mHandler.obtainMessage(MESSAGE_SHOW_MSG,-1,-1,szResult.toString() ).sendToTarget();
		// Cleanup must happen on every path so the next StartVerify or enrolment can reopen the
		// device.
		m_Operation = null;
		m_OperationObj = null;
		usb_host_ctx.CloseDevice();
		mPendingOperation = 0;
				// MESSAGE_INICIALIZACION has no case in mHandler, so it falls through to default.
				mHandler.obtainMessage(MESSAGE_INICIALIZACION).sendToTarget();
		}catch (Exception e)
		{
			Escribir.Log("Error VerificationComplete: " + e.getMessage());
		}
	}//public void OnVerificationComplete(boolean bSuccess, int nResult, boolean bVerificationSuccess)



}//class Enrolamiento
