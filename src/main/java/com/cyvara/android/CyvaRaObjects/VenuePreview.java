/*
 * Describes a venue for selection lists by name, coordinates, directory and installation root.
 * Previews are built in three ways: from a Venue, from a JSON array whose root directory is passed
 * in, or from a keyed JSON object whose entries carry their own root. toJSONObject writes the same
 * keys the keyed form reads, so saved previews can be read back. The class also offers distance
 * filtering, alphabetical sorting and substring search.
 */
package com.cyvara.android.CyvaRaObjects;

import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenuePreview implements Comparable<VenuePreview> {

	private static final String LOG_TAG = "VenuePreview";

	private String  mName            = "";
	private double  mLatitude;
	private double  mLongitude       = 0;
	private String  mVenueDirectory  = "";

	private String mInstallationRootDir = "";

	public VenuePreview(String name, String venueDirectory, String installationRootDir) {
		this.mName            = name;
		this.mVenueDirectory  = venueDirectory;
		this.mInstallationRootDir = installationRootDir;
	}

	/**
	 * Used for previously saved entries, which store their own installation root.
	 */
	private VenuePreview(JSONObject jsonObj) {
		CyvaRaJSONObject twJson = new CyvaRaJSONObject(jsonObj);

		this.mName            = twJson.getString("name");
		this.mLatitude        = twJson.getDouble("lat");
		this.mLongitude       = twJson.getDouble("long");
		this.mVenueDirectory  = twJson.getString("venueDirectory");
		this.mInstallationRootDir = twJson.getString("installationRootDir");
	}

	/**
	 * Used when all entries in an array share one installation root, supplied by the caller.
	 */
	private VenuePreview(JSONObject jsonObj, String installationRootDir) {
		CyvaRaJSONObject twJson = new CyvaRaJSONObject(jsonObj);

		this.mName            = twJson.getString("name");
		this.mLatitude        = twJson.getDouble("lat");
		this.mLongitude       = twJson.getDouble("long");
		this.mVenueDirectory  = twJson.getString("venueDirectory");
		this.mInstallationRootDir = installationRootDir;
	}

	/**
	 * An element that is not a JSON object is logged and skipped, so the result can be shorter
	 * than the array.
	 */
	public static List<VenuePreview> buildFromJSONArray(JSONArray array, String installationRootDir) {
		List<VenuePreview> resultList = new ArrayList<VenuePreview>();

		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jsonObj = array.getJSONObject(i);
				resultList.add(new VenuePreview(jsonObj, installationRootDir));
			} catch (JSONException e) {
				if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to parse Venue Preview from InstallationList.json");
			}
		}

		return resultList;
	}

	/**
	 * Keys are ignored, and only the values are parsed. Result order follows the object's key
	 * iterator, and a value that fails to parse is logged and skipped.
	 */
	public static List<VenuePreview> buildFromJSONObject(JSONObject map) {
		List<VenuePreview> resultList = new ArrayList<VenuePreview>();

		Iterator<String> keyIterator = map.keys();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();

			try {
				JSONObject jsonObj = map.getJSONObject(key);

				resultList.add(new VenuePreview(jsonObj));

			} catch (JSONException e) {
				if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to parse Venue Preview from InstallationList.json");
			}
		}

		return resultList;
	}

	/**
	 * On a JSONException (for example a NaN coordinate) the partly filled object is still
	 * returned.
	 */
	public JSONObject toJSONObject() {
		JSONObject serialized = new JSONObject();

		try {
			serialized.put("name", this.mName);
			serialized.put("lat", this.mLatitude);
			serialized.put("long", this.mLongitude);
			serialized.put("venueDirectory", this.mVenueDirectory);
			serialized.put("installationRootDir", this.mInstallationRootDir);

		} catch (JSONException e) {
			if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to serialize VenuePreview to JSON: " + this.mName);
		}

		return serialized;
	}

	/**
	 * Converts degrees to the microdegrees GeoPoint expects; 51.5 becomes 51500000 and -0.25
	 * becomes -250000. The int cast truncates toward zero.
	 */
	public GeoPoint getLatLongAsGeoPoint() {
		int latE6 = (int)(this.mLatitude * 1000000);
		int lonE6 = (int)(this.mLongitude * 1000000);

		return new GeoPoint(latE6, lonE6);
	}

	public String getName() {
		return this.mName;
	}

	public String getVenueDirectory() {
		return this.mVenueDirectory;
	}

	public boolean isInRangeOfLocation(double latitude, double longitude) {
		float[] results = new float[3];

		Location.distanceBetween(
				this.mLatitude,
				this.mLongitude,
				latitude,
				longitude,
				results);

		// meters to miles
		float distance = (results[0] * 0.000621371f);

		// The bound is inclusive and is compared in miles.
		return (distance <= AppState.minSearchDistance);
	}

	/**
	 * Sort a list of Venues in alphabetical order
	 */
	public int compareTo(VenuePreview another) {
		// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
		return this.mName.compareTo(another.mName);
	}

	public String getGuid() {
		// For root "root" and directory "park" this gives "root/park".
		return this.mInstallationRootDir + "/" + this.mVenueDirectory;
	}

	public String getInstallationRootDir() {
		return mInstallationRootDir;
	}

	public boolean matchesNameSearch(String name) {
		// Lower-casing both sides makes the match case-insensitive. An empty search string matches
		// every preview, because every string contains "".
		String lowerCaseName = name.toLowerCase();
		return (this.mName.toLowerCase().contains(lowerCaseName) || this.mVenueDirectory.toLowerCase().contains(lowerCaseName));
	}
}
