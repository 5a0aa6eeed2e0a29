// Stand-in for Google Maps Android API v2's LatLngBounds: a south-west/north-east box and its center.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double latitude = (southwest.latitude + northeast.latitude) / 2;
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (east < west) {
			// The box crosses the 180th meridian: go east from west, then wrap.
			east += 360;
		}
		double longitude = (west + east) / 2;
		if (longitude > 180) {
			longitude -= 360;
		}
		return new LatLng(latitude, longitude);
	}
}
