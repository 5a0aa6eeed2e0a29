// Stand-in for Google Maps Android API v2's CameraUpdate: a camera move that a GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final Float mZoom;

	// A null zoom keeps the camera's current zoom.
	CameraUpdate(LatLng target, Float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		float zoom = (mZoom != null) ? mZoom.floatValue() : current.zoom;
		return new CameraPosition(mTarget, zoom);
	}
}
