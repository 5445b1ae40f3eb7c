package Utilities;

import android.content.Context;
import android.view.SurfaceView;

/** Vista previa de la camara como espejo. */
public class MirrorView extends SurfaceView {

	public MirrorView(Context context) {
		super(context);
	}
}
