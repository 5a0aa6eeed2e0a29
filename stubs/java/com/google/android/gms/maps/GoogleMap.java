// Stand-in for Google Maps Android API v2's GoogleMap: keeps the markers and camera it is given; no rendering.
// getMarkers() and clickInfoWindow(Marker) let a test see the markers and do what a tap on an info window does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	// A fresh map shows the whole world.
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private boolean mMyLocationEnabled;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	GoogleMap() {
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.applyTo(mCameraPosition);
	}

	// No animation: the camera ends where the animation would.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	public void clickInfoWindow(Marker marker) {
		if (!mMarkers.contains(marker)) {
			throw new IllegalArgumentException("Marker is not on this map");
		}
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
