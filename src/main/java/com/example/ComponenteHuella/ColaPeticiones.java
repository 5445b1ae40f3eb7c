package com.example.ComponenteHuella;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** La cola de peticiones a los servicios web: una sola para toda la app, con sus hilos. */
public class ColaPeticiones {

	private static RequestQueue cola;

	public static synchronized RequestQueue Obtener(Context context) {
		if (cola == null)
			cola = Volley.newRequestQueue(context.getApplicationContext());
		return cola;
	}
}
