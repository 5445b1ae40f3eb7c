/*
 * Entry activity that reads launch extras and sends the user to an enrolment or a verification
 * screen. onCreate sets the layout and calls recibirParamComportamiento. That method builds the
 * three service URLs from the base address passed in the intent and hands them, with the ID
 * number, names and company, to definirComportamiento. It starts VerifEnrolador with request 0 for
 * "HUELLAE" or D2Verificacion with request 1 for "HUELLAV". onActivityResult closes this activity
 * when either child returns cancelled. Diagnostics go to Escribir.Log.
 */
package com.example.ComponenteHuella;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ComponenteHuella extends Activity {
	

	private String urlMarcacion = "";
	private String urlHuella = "";
	private String urlEnrolamiento = "";

	/**
	 * Path suffixes appended to the base address; the full URLs are rebuilt whenever a new base is
	 * read.
	 */
	private String urlMarcCompl  = "/d2WebDroid.asmx/RealizaMarcacionJSON";
	private String urlHuellaCompl = "/ABISMP16/Servicio/d2FasGateway.asmx/IdentificarHuellaPINBKJSON";
	private String urlEnrolCompl = "/ABISMP16/Servicio/d2FasGateway.asmx/AfiliarHuellaBKJSON";

	private String empresaComponente ="";
	
	private static final String LAUNCH_FROM_URL = "com.example.ComponenteHuella";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_main2);

            // Must run after setContentView so that any toast it shows belongs to a laid-out
            // activity.
            recibirParamComportamiento();
		} catch (Exception e) {
			Escribir.Log(e.getMessage().toString());
		}

	}
	
	public void recibirParamComportamiento(){
		try {
			Intent intent = getIntent();
			
			String tipoHuella = intent.getStringExtra("TipoHuella");
			Escribir.Log("tipo huella" + tipoHuella);
			
			String cedula = intent.getStringExtra("Cedula");
			Escribir.Log("tipo CEDULA" + cedula);
			
			String nombre = intent.getStringExtra("Nombres");
			Escribir.Log("tipo NOMBRE" + nombre);
			
			// Only scheme, host and port are expected here, since the service paths are appended
			// below.
			String urlComponenteHuella = intent.getStringExtra("urlMarcacion"); //NO LA DIRECCION DEL SWS, SINO SOLO LA IP, EL PUERTO Y EL PATH. ejemplo: http://203.0.113.10:81
			Escribir.Log("urlComponenteHuella" + urlComponenteHuella);
			
			String empresaComp = intent.getStringExtra("empresaComponente"); 
			empresaComponente = empresaComp;
			
			urlMarcacion = urlComponenteHuella + urlMarcCompl;
			urlHuella = urlComponenteHuella + urlHuellaCompl;
			urlEnrolamiento = urlComponenteHuella + urlEnrolCompl;

			definirComportamiento(tipoHuella, nombre, cedula);
			
		} catch (Exception e) {
			// Reached, for example, when the "TipoHuella" extra is absent, because the null type
			// then fails inside definirComportamiento.
			toastMensajes("Lo sentimos, el componente de huella no es autónomo");
		}
	}
	
	public void definirComportamiento(String tipoH, String nom, String ced) {
		// The type must match exactly and is case-sensitive; any other value only shows a toast
		// and starts no screen.
		if (tipoH.equals("HUELLAE")) {
			Intent iE = new Intent(this, VerifEnrolador.class);
			iE.putExtra("Cedula", ced);
			iE.putExtra("Nombre", nom);
			iE.putExtra("UrlHuella", urlHuella);
			iE.putExtra("urlEnrolamiento", urlEnrolamiento);
			iE.putExtra("empresaComponente", empresaComponente);

			Escribir.Log("ComponenteHuella Enrolamiento-->cedula"+ced+ ";Nombre"+nom+ ";urlHuella"+urlHuella + ";urlEnrolamiento"+ urlEnrolamiento + "/EMPRESA"+empresaComponente);
			// The request codes 0 and 1 are the ones onActivityResult checks.
			startActivityForResult(iE, 0);
		} else if (tipoH.equals("HUELLAV")) {
//			Verificacion
			Intent iV = new Intent(this, D2Verificacion.class);
			iV.putExtra("Cedula", ced);
			iV.putExtra("UrlHuella", urlHuella);
			iV.putExtra("urlMarcacion", urlMarcacion);
			iV.putExtra("empresaComponente", empresaComponente);

			Escribir.Log("ComponenteHuella Verificacion-->cedula"+ced+ ";urlHuella"+urlHuella + ";urlMarcacion"+ urlMarcacion + "/EMPRESA"+empresaComponente);
			startActivityForResult(iV, 1);
		} else {
			toastMensajes("Parametros incompletos!");
		}

	}
	
	/**
	 * Alternative source for the URLs: it reads d2MovilConfComp.txt from external storage as a
	 * properties file and overwrites all three URL fields. A missing key yields a "null" prefix. A
	 * missing file is logged and leaves the fields unchanged.
	 */
	public void lecturaUrls() {
		try {
			String aux = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/d2MovilConfComp.txt";

			Properties props = new Properties();
			try (InputStream inputStream = new FileInputStream(new File(
					aux))) {
				props.load(inputStream);
			}

			String urlMarc  = props.getProperty("d2URL.MARCACION");
			String urlHue  = props.getProperty("d2URL.HUELLA");
			String urlEnrol  = props.getProperty("d2URL.ENROLAMIENTO");

			urlMarcacion = urlMarc + urlMarcCompl;
			urlHuella = urlHue + urlHuellaCompl;
			urlEnrolamiento = urlEnrol + urlEnrolCompl;

		} catch (Exception ex) {
			Escribir.Log("Error " + ex.getMessage());
		}
	}
	
	public void toastMensajes(String mens) {
		Toast notificacion = Toast.makeText(this, mens, Toast.LENGTH_SHORT);
		notificacion.show();
	}
	
	public void AppExit() {
		this.finish();
	}

	/**
	 * A cancelled result from either child finishes this activity. RESULT_OK, or any other result,
	 * keeps it open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Escribir.Log("result: " + requestCode);
		try {
			
			if (requestCode == 0) {
				if (resultCode == RESULT_CANCELED)
					AppExit();
			}
			
			if (requestCode == 1) {
				if (resultCode == RESULT_CANCELED)
					AppExit();
			}
			
		} catch (Exception e) {
			Escribir.Log("Error Foto Cámara: " + e.getMessage());
		}
	}
	
	/**
	 * Deletes each path only if it exists. The boolean returned by delete is ignored, so a failed
	 * deletion is silent.
	 */
	public void eliminarArchivosTransacciones(String pathEnrol, String pathVer) {
	    try {	        
	        File f1 = new File(pathEnrol);
	        File f2 = new File(pathVer);
	        
	        if(f1.exists()){
	        	f1.delete();
	        }
	        if(f2.exists()){
	        	f2.delete();
	        }  
	    } catch (Exception e) {
	        Escribir.Log("ERROR AL ELIMINAR ARCHIVOS TRANSACCIONES: " + e.getMessage().toString());
	    }
	}

}
