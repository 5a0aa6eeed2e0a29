/*
 * Holds one point as both map-image coordinates and latitude/longitude, with flags recording which
 * pair was supplied. The constructor marks latitude/longitude as original and set, and marks the
 * map values only when an image coordinate is nonzero.
 */
package com.cyvara.android.CyvaRaObjects;

import com.google.android.gms.maps.model.LatLng;

public class MapPoint extends CyvaRaObject
{
	public boolean latLonValuesOriginal;
	public boolean mapValuesOriginal;
	public boolean latLonValuesSet = false;
	public boolean mapValuesSet;
	public boolean latLonValuesDerived;
	public boolean mapValuesDerived;
	public float mMapImageX;
	public float mMapImageY;
	public double mLatitude;
	public double mLongitude;
	
	
	public MapPoint (float mapImageX, float mapImageY, double latitude, double longitude)
	{
		mMapImageX = mapImageX;
		mMapImageY = mapImageY;
		mLatitude = latitude;
		mLongitude = longitude;
			
		latLonValuesOriginal = true;
		latLonValuesSet = true;
		
		// An image position of exactly (0, 0) counts as no map values, so both map flags stay
		// false.
		if(mMapImageX != 0 || mapImageY != 0)
		{
			mapValuesOriginal = true;
			mapValuesSet = true;			
		}
	}

	public LatLng getLatLng()
	{
		return new LatLng(mLatitude, mLongitude);
	}

	/**
	 * Zero means unset here: (0, 0) returns false, while (0, 5.5) returns true.
	 */
	public boolean latLongSet() {
		return (mLatitude != 0 || mLongitude != 0);
	}
}
