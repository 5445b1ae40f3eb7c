/*
 * Verifies an enroller by fingerprint before enrollment is allowed. The identification typed in
 * the text field is read, and the USB scanner is opened. A Futronic enrollment capture then
 * produces a template, which is saved under the external-storage database directory and
 * Base64-encoded. The result is posted to urlHuella, and the JSON reply is parsed. An approved
 * reply starts Enrolamiento with the received transaction id; any other outcome re-enables the
 * Verificar button and tries to reconnect. SDK callbacks never touch views directly: they post
 * codes to mHandler. m_Operation, m_OperationObj, identificacion and WBS carry state from the
 * capture to the web request.
 */
package com.example.ComponenteHuella;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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
import com.futronictech.SDKHelper.FutronicEnrollment;
import com.futronictech.SDKHelper.FutronicException;
import com.futronictech.SDKHelper.FutronicSdkBase;
import com.futronictech.SDKHelper.IEnrollmentCallBack;
import com.futronictech.SDKHelper.IIdentificationCallBack;
import com.futronictech.SDKHelper.UsbDeviceDataExchangeImpl;
import com.futronictech.SDKHelper.VersionCompatible;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifEnrolador extends Activity implements IEnrollmentCallBack, IIdentificationCallBack
{

    /**
     * Built in InicializarComponentesVerEnroll with mHandler, whose 0x100 and 0xFF cases react to
     * device status, so it must exist before any open or capture call.
     */
    private UsbDeviceDataExchangeImpl usb_host_ctx = null;

    /**
     * Set once by DireccionDirectorio in onCreate, before the first capture; CreateFile and
     * DbRecord.Save build their paths from it.
     */
    public static String m_DbDir;

    private int conDispositivo =0;
    /**
     * Message codes for mHandler: the first three chain to 1, 2 and 3, then 4 through 12 are
     * explicit, so every value stays distinct from each other and from the 0x100 and 0xFF device
     * codes.
     */
    public final static int MESSAGE_SHOW_MSG = 1;
    public final static int MESSAGE_SHOW_IMAGE = MESSAGE_SHOW_MSG + 1;
    public final static int MESSAGE_INDENTIFY_FINGER = MESSAGE_SHOW_IMAGE + 1;
    public final static int MESSAGE_SERVICIO_WEB_HUELLA = 4;
    public final static int MESSAGE_SERVICIO_WEB_MARCACION = 5;
    public final static int MESSAGE_LIMPIAR_CEDULA = 6;
    public final static int MESSAGE_MOSTRAR_BROWSER = 7;
    public final static int MESSAGE_MOSTRAR_VISTO = 8;
    public final static int MESSAGE_MOSTRAR_INCORRECTO = 9;
    public final static int MESSAGE_MOSTRAR_AZUL = 10;
    public final static int MESSAGE_COLOQUE_DEDO = 11;
    public final static int MESSAGE_ESCRIBIR_MARCACIONES = 12;
    public MediaPlayer mp1;
    public MediaPlayer mp2;
    public MediaPlayer mp3;
    private FutronicSdkBase m_Operation;
    private Object m_OperationObj;
    /**
     * Static hand-off slot: UpdateScreenImage writes the frame here and posts MESSAGE_SHOW_IMAGE
     * with no payload, and the handler reads it back.
     */
    private static Bitmap mBitmapFP = null;
    private static final int OPERATION_VERIFY = 11;
    /**
     * Becomes OPERATION_VERIFY only when ConectartDispositivo finds the device open still pending.
     */
    private int mPendingOperation = 0;
    private GoogleApiClient client;
    private EditText edtCedula;
    private WebView mWebview;
    /**
     * Cleared on every Verificar press and set from the server's reply through setTransaccionID.
     */
    private String TransaccionId ="";
    private ImageView imgView;
    private String identificacion;
    private Button VerifEnroll;
    private TextView txtmensajes;
    private RequestQueue queue = null;
    private String respuesta="";
    private String Ubicacion="";
    /**
     * Base64 template produced in OnEnrollmentComplete and sent as the "huella" parameter by
     * webServiceHuella.
     */
    private String WBS = "";
    private String data = "";
    private String MarcacionURL = "";
    private String URLBROWSER = "";
    private String URLBROWSERINICIO =  "http://www.huellas.example/ABISMP16/appwebmovil/inicio.aspx";
    private String reini ="";
    private String urlEnrol="";

    /**
     * cedula, nombre, urlHuella, urlEnrolamiento and empresaComponente are filled by
     * recibirIntent, and all of them are forwarded unchanged to Enrolamiento on approval.
     */
    private String nombre = "";private String cedula = "";private String urlHuella = "";private String urlMarcacion = "";
    private String urlEnrolamiento = "";private String empresaComponente = "";



    /**
     * Created during activity construction, so the no-argument Handler binds to the main looper,
     * and every view change requested from SDK callbacks runs on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_MSG: {
                    Escribir.Log("HD1");
                    // Callbacks pass the text to show as msg.obj, always a String.
                    String showMsg = (String)msg.obj;
                    txtmensajes.setText(showMsg);
                    break;
                }
                case MESSAGE_SHOW_IMAGE: {
                    Escribir.Log("HD2");
                    // Clearing the field does not affect the capture already running, because
                    // identificacion was copied from it before CapturaHuellaE started.
                    imgView.setImageBitmap(mBitmapFP);
                    edtCedula.setText("");
                    break;
                }
                case MESSAGE_INDENTIFY_FINGER: {
                    Escribir.Log("HD3");

                    break;
                }

                case MESSAGE_SERVICIO_WEB_HUELLA: {
                    Escribir.Log("HD4");
                    try {
                        // Anything thrown while queuing the request is discarded so the handler
                        // keeps processing later messages.
                        webServiceHuella();
                    }catch (Exception e){

                    }
                    break;
                }
                case MESSAGE_LIMPIAR_CEDULA: {
                    edtCedula.setText("");
                    // With the field now empty, ConectartDispositivo only asks for an
                    // identification if the device opens; it does not start a capture.
                    ConectartDispositivo();
                    break;
                }
                case MESSAGE_MOSTRAR_VISTO: {
                    imgView.setImageResource(R.drawable.visto);
                    VerifEnroll.setEnabled(true);
                    ConectartDispositivo();
                    break;
                }
                case MESSAGE_MOSTRAR_INCORRECTO: {
                    imgView.setImageResource(R.drawable.incorrecto);
                    MainActivity ma = new MainActivity();
                    ma.PlayerError();
                    VerifEnroll.setEnabled(true);
                    ConectartDispositivo();
                    break;

                }
                case MESSAGE_COLOQUE_DEDO: {
                    PlayerColocar();
                    imgView.setImageResource(R.drawable.coloquededo);
                    break;
                }
                case MESSAGE_ESCRIBIR_MARCACIONES: {
                    imgView.setImageResource(R.drawable.incorrecto);
                    PlayerVerdadero();
                    break;

                }
                // A fixed error text for device status 0x100.
                case 0x100:
                    txtmensajes.setText("Error en el dispositivo");
                    break;
                case 0xFF:
                    // The not-valid branch reports that the scanner cannot be opened.
                    if( usb_host_ctx.ValidateContext() )
                        switch( mPendingOperation )
                        {
                        }
                    else
                    {
                        txtmensajes.setText("No se puede abrir el dispositivo de scanner");
                    }
                    break;
                default: // should never happen
                    break;

            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters: views and usb_host_ctx come first because every later step uses them.
        // m_DbDir must be known before ConectartDispositivo, which may already start a capture and
        // create a file in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verif_enrolador);
        InicializarComponentesVerEnroll();
        recibirIntent();
        DireccionDirectorio();
        ConectartDispositivo();
        AsegurarConeccion();

        //Barra superior
        getActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.actionBarBackground)));
        // Html.fromHtml renders the title in two colours, one per word.
        getActionBar().setTitle(Html.fromHtml("<font color='#EE8600'>VERIFICACION</font><font color='#727376'> ENROLADOR</font>"));

    }

    /**
     * getStringExtra returns null for any key the launching intent lacks, so these fields can be
     * null rather than empty.
     */
    public void recibirIntent()
    {
        Intent i= getIntent();
         cedula = i.getStringExtra("Cedula");
         nombre = i.getStringExtra("Nombre");
         urlHuella = i.getStringExtra("UrlHuella");
        urlEnrolamiento = i.getStringExtra("urlEnrolamiento");
        empresaComponente = i.getStringExtra("empresaComponente");
        Escribir.Log("Componente huella Verif Enrolador-->Cedula: " + cedula + "/Nombre: " + nombre + "/urlHuella: " + urlHuella + "/urlEnrolamiento: " + urlEnrolamiento +  "/empresa" + empresaComponente);
    }

    public void InicializarComponentesVerEnroll()
    {
        edtCedula = (EditText) findViewById(R.id.editText_cedula);
        VerifEnroll = (Button) findViewById(R.id.btn_VerificarEnrol);
        imgView = (ImageView) findViewById(R.id.imageSwitcher);
        txtmensajes = (TextView) findViewById(R.id.txt_mensajes);
        usb_host_ctx = new UsbDeviceDataExchangeImpl(this, mHandler);
    }

    /**
     * Starts one enrollment capture for the given identification. Leftover operation state is
     * dropped first, and the routine gives up if the USB context is invalid. A throwaway file
     * write checks that the database directory is writable. A DbRecord named after the
     * identification is then configured with fake detection off, FARN 245, at most one model and
     * the current template version. Enrollment(this) hands results back through this activity's
     * callback methods, ending in OnEnrollmentComplete.
     */
    public void CapturaHuellaE(String cedula) {
        Escribir.Log("CH1");
        Escribir.Log("CH2");
        m_Operation = null;
        m_OperationObj = null;
        if( !usb_host_ctx.ValidateContext() )
        {
            Escribir.Log("CH3");
            txtmensajes.setText("No se puede abrir el dispositivo!");
            return;
        }
        try
        {
            Escribir.Log("CH4");
            Escribir.Log("CH5");
            this.CreateFile(cedula);
            Escribir.Log("CH6");
            // Disabled while the scanner is busy; every failure path here and in
            // OnEnrollmentComplete turns it back on.
            VerifEnroll.setEnabled(false);
            Escribir.Log("CH7");
            // The record's user name is the identification, and it doubles as the file name in
            // CreateFile and Save.
            m_OperationObj = new DbRecord();
            Escribir.Log("CH8");
            ((DbRecord)m_OperationObj).setUserName(cedula);
            Escribir.Log("CH9");
            m_Operation = new FutronicEnrollment(usb_host_ctx);
            Escribir.Log("CH10");
            m_Operation.setFakeDetection(false);
            Escribir.Log("CH11");
            m_Operation.setFARN(245);
            Escribir.Log("CH12");
            ((FutronicEnrollment)m_Operation).setMIOTControlOff( false );
            Escribir.Log("CH13");
            ((FutronicEnrollment)m_Operation).setMaxModels( 1 );
            Escribir.Log("CH14");
            m_Operation.setVersion(VersionCompatible.ftr_version_current);

            Escribir.Log("CH15");
            ((FutronicEnrollment)m_Operation).Enrollment( this );
            Escribir.Log("CH16");
        }
        catch (AppException e)
        {
            e.printStackTrace();
            Escribir.Log("Error CapturaHuella1" + e.getMessage());
            VerifEnroll.setEnabled(true);
        }
        catch (FutronicException e) {
            e.printStackTrace();
            Escribir.Log("Error CapturaHuella2" + e.getMessage());
            VerifEnroll.setEnabled(true);
        }
        catch( Exception e )
        {
            txtmensajes.setText("No puede iniciar la captura de huella. " + e.getMessage());

            Escribir.Log("ERRROR CAPTURA HUELLA" + e.getMessage());

            VerifEnroll.setEnabled(true);

            m_Operation = null;
            m_OperationObj = null;
            usb_host_ctx.CloseDevice();
        }
    }



    /**
     * Each Verificar press clears the previous transaction id and re-runs ConectartDispositivo.
     * That starts a new capture when the device opens and the field holds an identification.
     */
    public void AsegurarConeccion(){

        VerifEnroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TransaccionId = "";

                ConectartDispositivo();

            }
        });

    }

    /**
     * Called by the SDK while capturing; the prompt goes through mHandler so the TextView is
     * changed on the UI thread.
     */
    @Override
    public void OnPutOn( FTR_PROGRESS Progress )
    {
        mHandler.obtainMessage( MESSAGE_SHOW_MSG, -1, -1, "Coloque el dedo en el lector ..." ).sendToTarget();
    }

    @Override
    public void OnTakeOff( FTR_PROGRESS Progress )
    {
        mHandler.obtainMessage( MESSAGE_SHOW_MSG, -1, -1, "Retire el dedo del lector ..." ).sendToTarget();
    }

    @Override
    public void UpdateScreenImage( Bitmap Image )
    {
        mBitmapFP= Image;
        mHandler.obtainMessage( MESSAGE_SHOW_IMAGE ).sendToTarget();
    }

    /**
     * Always answers false; fake detection is also switched off in CapturaHuellaE.
     */
    @Override
    public boolean OnFakeSource( FTR_PROGRESS Progress )
    {
        return false;
    }

    @Override
    public void OnGetBaseTemplateComplete( boolean bSuccess, int nResult )
    {
    }

    /**
     * On failure the reason is shown and m_DbDir keeps its previous value.
     */
    private void DireccionDirectorio()
    {
        try
        {
            m_DbDir = GetDatabaseDir();
        } catch (AppException e)
        {
            txtmensajes.setText(e.getMessage().toString());

        }
    }

    /**
     * Probes write access by creating the file and deleting it at once. If the file already
     * exists, createNewFile returns false, nothing is deleted and no error is raised. IO or
     * permission failures become AppException, which CapturaHuellaE catches and answers by
     * re-enabling the button.
     */
    private void CreateFile(String szFileName) throws AppException
    {
        File f = new File(m_DbDir, szFileName);
        try
        {
            if (f.createNewFile())
                f.delete();
        } catch (IOException e)
        {
            throw new AppException("No se puede crear el archivo " + szFileName);
        }
        catch (SecurityException e)
        {
            throw new AppException("No se puede crear el archivo " + szFileName + " Acceso denegado");
        }
    }


    /**
     * Resolves the FtrSdkDb folder under external storage and creates it with any missing parents.
     * An existing plain file at that path, or a SecurityException from mkdirs, becomes an
     * AppException with a readable message.
     */
    private static String GetDatabaseDir() throws AppException
    {
        String szDbDir="";

        File extStorageDirectory = Environment.getExternalStorageDirectory();
        File Dir = new File(extStorageDirectory, "Android//FtrSdkDb");

        if (Dir.exists()) {
            if (!Dir.isDirectory())
                throw new AppException("No se puede el directorio " + Dir.getAbsolutePath() + ".El archivo ya existe.");
        } else {

            try {
                Dir.mkdirs();
            } catch (SecurityException e) {
                throw new AppException("No se puede el directorio " + Dir.getAbsolutePath() + ". Acceso denegado.");
            }

        }
        szDbDir = Dir.getAbsolutePath();
        return szDbDir;
    }

    public String ObteneriIdentificacion() {
        // The assignment both caches the field text in identificacion and returns it.
        return identificacion = edtCedula.getText().toString();
    }

    public boolean OnCreateOptionMenu( Menu menu )
    {
        return false;
    }

    public boolean OnOptionItemSelected( MenuItem item )
    {
        return false;
    }


    /**
     * Re-enables the button, then tries to open device 0. If it opens and the field is empty, the
     * user is asked to type an identification. Otherwise a pending open is recorded as
     * OPERATION_VERIFY and the capture starts in either case. Example: field "12345" and an open
     * that is not pending gives the message "   " and then CapturaHuellaE("12345"). Any exception
     * is shown on screen rather than rethrown.
     */
    public void ConectartDispositivo()
    {
        try{
            VerifEnroll.setEnabled(true);

            if( usb_host_ctx.OpenDevice( 0, true ) )
            {

                ObteneriIdentificacion();

                if(identificacion.equals("")){
                    txtmensajes.setText("Digite su identificacion, y presione Verificar");
                }else{
                    if( usb_host_ctx.IsPendingOpen() )
                        mPendingOperation = OPERATION_VERIFY;
                    else
                    {
                        txtmensajes.setText(  "   ");

                    }
                    CapturaHuellaE(identificacion);
                }

            }
            else
            {
                txtmensajes.setText("Conecte el dispositivo y presione Verificar!");

                // Queried only for its effect on the device context; the result is not used.
                usb_host_ctx.IsPendingOpen();
            }
        }catch(Exception e){
            Escribir.Log("C111111"+e.getMessage());
            txtmensajes.setText("Error dispositivo: " + e.getMessage());

        }
    }


    /**
     * Runs when the SDK finishes the capture. On success the template is copied into the record,
     * saved under m_DbDir and Base64-encoded into WBS, and then MESSAGE_SERVICIO_WEB_HUELLA is
     * posted. On failure the user is told, the field and identificacion are cleared and the device
     * is closed. View changes go through runOnUiThread or mHandler.
     */
    @Override
    public void OnEnrollmentComplete( boolean bSuccess, int nResult )
    {
        if(bSuccess){

            try{
                Escribir.Log("ENRc1");
                ((DbRecord)m_OperationObj).setTemplate(((FutronicEnrollment)m_Operation).getTemplate());
            }catch (Exception ex){
                // A failure to copy the template is only reported; the save below still runs.
                Escribir.Log("ENRc1"+ex.getMessage());
                mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Error1: Operacion en Ejecucion:  " + ex.getMessage()).sendToTarget();
            }

            try{
                Escribir.Log("ENRc2");
                Escribir.Log("ENRc3");
                ((DbRecord)m_OperationObj).Save(m_DbDir + File.separator + ((DbRecord)m_OperationObj).getUserName());
                Escribir.Log("ENRc4");
                // Base64.DEFAULT inserts line breaks into long output; this text is sent as-is as
                // the "huella" form field.
                WBS = Base64.encodeToString(((DbRecord)m_OperationObj).getTemplate(), Base64.DEFAULT);
            }catch (Exception ex){
                Escribir.Log("Error on Enrollment: " + ex.getMessage());
                mHandler.obtainMessage(MESSAGE_SHOW_MSG, -1, -1, "Error2: Operacion en Ejecucion:  " + ex.getMessage()).sendToTarget();
                runOnUiThread(new Runnable() {
                    public void run() {
                        VerifEnroll.setEnabled(true);
                    }
                });
                // Leaves before the web request: without a saved, encoded template there is
                // nothing to verify.
                return;
            }


            // Writes the record again; any of the three caught exceptions is logged and re-enables
            // the button, but execution still continues to the web request below.
            try
            {
                ((DbRecord)m_OperationObj).setTemplate(((FutronicEnrollment)m_Operation).getTemplate());
                ((DbRecord)m_OperationObj).Save(m_DbDir + File.separator + ((DbRecord)m_OperationObj).getUserName());
            }
            catch (NullPointerException e )
            {
                VerifEnroll.setEnabled(true);
                Escribir.Log("error on enrollmentc"+e.getMessage());
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                VerifEnroll.setEnabled(true);
                Escribir.Log("error on enrollmentc"+e.getMessage());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                VerifEnroll.setEnabled(true);
                Escribir.Log("error on enrollmentc"+e.getMessage());
            }


        }
        else
        {
            try{
                mHandler.obtainMessage( MESSAGE_SHOW_MSG, -1, -1, "Captura de huella incorrecta! " ).sendToTarget();
                runOnUiThread(new Runnable() {
                    public void run() {
                        edtCedula.setText("");
                        VerifEnroll.setEnabled(true);
                    }
                });
                // Cleared along with the operation objects and the closed device, so the next
                // press starts from a fresh open and a freshly read identification.
                identificacion ="";

                m_Operation = null;
                m_OperationObj = null;
                usb_host_ctx.CloseDevice();
                return;
            }catch (Exception e){
                Escribir.Log("eError Captura de huella");
            }

        }
        // Reached after a successful capture, or from the failure branch only if that branch
        // itself threw. The request is started through mHandler so webServiceHuella runs on the UI
        // thread.
        try{
            m_Operation = null;
            m_OperationObj = null;
            mHandler.obtainMessage( MESSAGE_SERVICIO_WEB_HUELLA ).sendToTarget();

        }catch (Exception e){
            Escribir.Log("Error Captura de Huella" + e.getMessage());

        }

    }


    public void AppExit()
    {
        this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The codes are shown on screen and logged for every returning activity.
        txtmensajes.setText("requesttcode" + requestCode + "resultcode" + resultCode);
        Escribir.Log("requesttcode" + requestCode + "resultcode" + resultCode);
        // Request code 1 is the Enrolamiento launch in webServiceHuella; if it comes back
        // cancelled, this activity closes too.
        if(requestCode == 1 && resultCode == RESULT_CANCELED) {
            AppExit();
        }
    }

    public void setTransaccionID(String id){
        TransaccionId = id;
    }

    public void inicializarPlayer (){
        mp1 = MediaPlayer.create(this, R.raw.coloquededo);
        mp2 = MediaPlayer.create(this, R.raw.error);
        mp3 = MediaPlayer.create(this,R.raw.verdadero);
        mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            public void onCompletion(MediaPlayer mp1) {

                mp1.release();
            }});
        mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            public void onCompletion(MediaPlayer mp) {

                mp2.release();
            }});
        mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            public void onCompletion(MediaPlayer mp) {

                mp3.release();
            }});
    }

    /**
     * Each Player method creates its own MediaPlayer from a raw resource, plays it once and
     * releases it on completion, so overlapping sounds never share a player.
     */
    public void PlayerVerdadero()
    {
        MediaPlayer mp1 = MediaPlayer.create(this, R.raw.verdadero);
        mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp1){
                mp1.release();
            }
        });
        mp1.start();
    }
    public void PlayerError(){
        MediaPlayer mp2 = MediaPlayer.create(this, R.raw.explosion);
        mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            public void onCompletion(MediaPlayer mp2) {
                mp2.release();
            }});
        mp2.start();
    }
    public void PlayerColocar(){
        MediaPlayer mp3 = MediaPlayer.create(this, R.raw.coloquededo);
        mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp3)
            {
                mp3.release();
            }
        });
        mp3.start();
    }
    /**
     * Android calls onResume after onCreate as well, so on first start ConectartDispositivo runs
     * twice; it runs again each time the activity returns to the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        try{
            ConectartDispositivo();
        }
        catch(Exception ex)
        {
            Escribir.Log("Error on Resume: " + ex);
        }
    }

    /**
     * Sends a form POST to urlHuella through the shared queue from ColaPeticiones.Obtener, with
     * option 91, the template, the identification as pin and the company. Volley delivers the
     * listener callbacks on the main thread, so they update views directly.
     */
    private void webServiceHuella() {
        RequestQueue requestQueue = ColaPeticiones.Obtener(this);
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlHuella, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Cuts the JSON out of surrounding text, from the first '{' to the first
                        // '}'. Example: x{"Respuesta":8,"Mensaje":"ok","TransaccionId":"T1"}y
                        // gives posK 1, and aux2 becomes the braces part. The first '}' ends the
                        // object, so the reply must hold no nested object.
                        int posK = response.indexOf("{");
                        int posKY = response.indexOf("}");

                        if (posK>=0){
                            String aux = response.substring(0, posKY + 1);
                            String aux2 = aux.substring(posK);

                            JSONObject jsonObject = new JSONObject(aux2);
                            int resp = jsonObject.getInt("Respuesta");
                            String mensaje = jsonObject.getString("Mensaje");
                            // This local shadows the field and reaches it only through
                            // setTransaccionID.
                            String TransaccionId = jsonObject.getString("TransaccionId");

                            Escribir.Log("RespuestaHuella " + aux2);

                            switch (resp) {
                                // Codes 0 and 8 both count as an approved enroller; every other
                                // value falls to the rejection branch.
                                case 0:
                                case 8: //Si es autorizado
                                    txtmensajes.setText("Enrolador Autorizado" + identificacion);
                                    imgView.setImageResource(R.drawable.visto);
                                    PlayerVerdadero();

                                    setTransaccionID(TransaccionId);

                                    final Intent intent2= new Intent(VerifEnrolador.this,Enrolamiento.class);

                                    intent2.putExtra("TransaccionID",TransaccionId);
                                    intent2.putExtra("cedulaOP",identificacion);
                                    intent2.putExtra("urlhuella",urlHuella);
                                    intent2.putExtra("urlmarcacion",urlMarcacion);
                                    intent2.putExtra("urlenrolamiento",urlEnrolamiento);
                                    intent2.putExtra("Cedula", cedula);
                                    intent2.putExtra("Nombre", nombre);
                                    intent2.putExtra("empresaComponente", empresaComponente);


                                    // After a 2000 ms delay, posted to mHandler, Enrolamiento
                                    // starts with request code 1, which onActivityResult watches
                                    // for cancellation.
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            startActivityForResult(intent2, 1);
                                        }
                                    }, 2000);
                                    VerifEnroll.setEnabled(true);
                                    break;
                                // On rejection the server message is shown, the error sound plays
                                // and the scanner is reconnected for another attempt.
                                default:
                                    txtmensajes.setText("Verificacion no exitosa" + mensaje);
                                    PlayerError();
                                    imgView.setImageResource(R.drawable.incorrecto);
                                    VerifEnroll.setEnabled(true);
                                    ConectartDispositivo();
                                    break;
                            }

                        }else{
                            // A reply with no '{' is treated as an error, and reconnection is
                            // retried after 2000 ms.
                            respuesta = "Error en la respuesta";
                            Escribir.Log("Error Resp Huella"+ response);
                            txtmensajes.setText("Error Resp Huella");
                            VerifEnroll.setEnabled(true);
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    ConectartDispositivo();
                                }
                            }, 2000);
                        }

                    } catch (JSONException e) {
                        Escribir.Log("JSONException"+e.getMessage());
                        txtmensajes.setText("Error Resp Huella");
                        VerifEnroll.setEnabled(true);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Escribir.Log("ErrorListener"+error.getMessage());
                    txtmensajes.setText("No se puede conectar con el servidor\nPresione Verificar para continuar");
                    VerifEnroll.setEnabled(true);
                    ConectartDispositivo();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> parameters = new HashMap<>();


                    parameters.put("opcion", "91");
                    parameters.put("huella",WBS);
                    parameters.put("pin", identificacion);
                    parameters.put("empresa",empresaComponente);
                    Escribir.Log("empresaVerifEnrolador" + empresaComponente);

                    return parameters;


                }
            };
            // 90000 ms timeout with one retry; with Volley's default backoff multiplier of 1 the
            // retry waits 90000 + 90000 × 1 = 180000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);

        } catch (Exception ex) {
            // Errors while building or queuing the request only re-enable the button; no request
            // is sent.
            Escribir.Log("onBtnClickError"+ex.getMessage());
            VerifEnroll.setEnabled(true);

        }

    }
}
