/*
 * A bare SurfaceView for the camera, adding no behavior.
 */
package com.example.ComponenteHuella;

import android.content.Context;
import android.view.SurfaceView;

/** Vista de la camara. */
public class CameraView extends SurfaceView {

	public CameraView(Context context) {
		super(context);
	}
}
