/*
 * Reads a location once, when the object is built, and answers later queries from that fixed
 * value; nothing is refreshed afterwards. The constructor checks the GPS provider and then the
 * network provider. It marks the tracker usable if either provider is enabled, and keeps the first
 * non-null last known location it finds. Latitude and longitude return 0 when no location was
 * found, even if canGetLocation is true. showSettingsAlert offers to open the system location
 * settings.
 */
package Utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

public class GPSTracker {

	private final Context mContext;
	private boolean canGetLocation = false;
	private Location location;

	/** Toma la última ubicación conocida del GPS o de la red. */
	public GPSTracker(Context context) {
		mContext = context;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Order matters here. A non-null GPS location wins, and the network location is read only
		// when GPS is off or has no last known location.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				canGetLocation = true;
				if (location == null)
					location = locationManager.getLastKnownLocation(provider);
			}
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	public void showSettingsAlert() {
		new AlertDialog.Builder(mContext).setTitle("Configuración del GPS")
				.setMessage("El GPS no está activado. ¿Desea ir al menú de configuración?")
				.setPositiveButton("Configuración", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("Cancelar", null).show();
	}
}
