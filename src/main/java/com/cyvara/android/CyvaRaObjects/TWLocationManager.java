/*
 * Wraps the system LocationManager and asks the GPS and network providers for fixes, with
 * callbacks on the main looper. getSingleLocationUpdate registers a one-shot listener on each
 * enabled provider. listenForLocationUpdates keeps a single continuous listener in
 * mUpdatesListener until stopListeningForUpdates removes it. A static helper turns the distance
 * between two points into miles.
 */
package com.cyvara.android.CyvaRaObjects;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.cyvara.android.AppState;

/**
 * Location fixes from the GPS and network providers
 */
public class TWLocationManager {

	private static final String LOG_TAG = "TWLocationManager";
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	public interface OnLocationUpdatedListener {
		void onLocationUpdate(Location location);
	}

	private Context mContext;
	private LocationListener mUpdatesListener;

	public TWLocationManager(Context context) {
		mContext = context;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Delivers the first fix of any enabled provider to listener, on the main thread.
	 * When no provider is enabled, listener.onProviderDisabled is called for each of them.
	 */
	public void getSingleLocationUpdate(final LocationListener listener) {
		final LocationManager locationManager = getLocationManager();
		LocationListener firstFixListener = new LocationListener() {
			// Each call gets its own listener, so this flag only covers the requests made by that
			// call.
			private boolean mDelivered = false;

			@Override
			public void onLocationChanged(Location location) {
				// Removing this listener cancels its requests on every provider it was registered
				// with. The flag drops any fix that still arrives after that, so the caller gets
				// exactly one fix.
				locationManager.removeUpdates(this);
				if (mDelivered) return;
				mDelivered = true;
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		boolean requested = false;
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, firstFixListener, Looper.getMainLooper());
				requested = true;
			}
		}
		// With no request made, the caller would never be called back at all; reporting each
		// provider as disabled gives it an answer.
		if (!requested) {
			if (AppState.LOGGING) Log.w(LOG_TAG, "No location provider is enabled");
			for (String provider : PROVIDERS) listener.onProviderDisabled(provider);
		}
	}

	/**
	 * Continuous updates until stopListeningForUpdates, moving at least the map's reasonable distance
	 */
	public void listenForLocationUpdates(final OnLocationUpdatedListener listener, SingleImageMap map) {
		// Only one continuous listener is kept, so the earlier one must be unregistered before the
		// field is overwritten.
		stopListeningForUpdates();
		mUpdatesListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationUpdate(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		LocationManager locationManager = getLocationManager();
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				// Updates come at most once a second and only after the map's distance has been
				// moved. A provider that is disabled now is not requested later, since
				// onProviderEnabled does nothing.
				locationManager.requestLocationUpdates(provider, 1000, (float) map.getReasonableDistanceForLocation(),
						mUpdatesListener, Looper.getMainLooper());
			}
		}
	}

	public void stopListeningForUpdates() {
		if (mUpdatesListener != null) {
			getLocationManager().removeUpdates(mUpdatesListener);
			mUpdatesListener = null;
		}
	}

	public static float distanceBetweenLocationAndPointInMiles(Location location, double latitude, double longitude) {
		float[] results = new float[1];
		// results[0] is in meters: for example, 1609 m times 0.000621371 gives about 1.0 mile.
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
		// meters to miles
		return results[0] * 0.000621371f;
	}
}
