/*
 * Base type for venue maps built from JSON. The constructor reads the four corner coordinates of
 * the map's latitude/longitude region, the user-location display mode and an icon scale, and
 * subclasses supply the URI that opens the map's screen. The static builders pick the subclass
 * from a type value: OutdoorMap for the outdoor type and SingleImageMap for any other. The array
 * builder first maps each entry's mapType string to that type. Points of interest are not stored
 * on the map but looked up from the global venue by the map's oid.
 */
package com.cyvara.android.CyvaRaObjects;

import android.graphics.PointF;
import android.net.Uri;
import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Map extends VenueSpecificObjectWithIcons
{
    private static final String LOG_TAG = "MAP";
    
	/**
	 * How the user's position is to be shown on this map, chosen from the JSON strings "Ignored",
	 * "Approximate" or "Accurate".
	 */
	public enum UserLocationDisplayMode
	{
		USER_LOCATION_IGNORED,
		USER_LOCATION_APPROXIMATE,
		USER_LOCATION_ACCURATE
	};

	/**
	 * Selects the subclass in buildFromJSONObject: OUTDOORMAP gives an OutdoorMap and
	 * SINGLEIMAGEMAP gives a SingleImageMap.
	 */
	public enum MapType
	{
		MAPTYPE_SINGLEIMAGEMAP,
		MAPTYPE_OUTDOORMAP
	};
	
    // Parameter name for with which to pass Map ID to MapActivity
    public static final String MAP_INTENT_ID_EXTRA = "mapID";
	
	protected MapType mMapType;
	/**
	 * Corners are stored with x as longitude and y as latitude, narrowed from double to float by
	 * readLatLongs.
	 */
	protected PointF mTopLeftCoordinate;
	protected PointF mTopRightCoordinate;
	protected PointF mBottomLeftCoordinate;
	protected PointF mBottomRightCoordinate;
	public float mIconsScale;
	/**
	 * Null when the JSON string is not one of the three recognised values.
	 */
	public UserLocationDisplayMode mUserLocationDisplayMode;

	public Map(JSONObject mapJSON, MapType mapType) throws JSONException
	{
		super(mapJSON);
		
		CyvaRaJSONObject twJSON = new CyvaRaJSONObject(mapJSON);
		
        PointF[] latLongPoints = readLatLongs(twJSON.getJSONObject("latLongRegion"));
        // The indices follow the order readLatLongs fills: 0 top-left, 1 bottom-left, 2 top-right,
        // 3 bottom-right. Swapping them would assign the wrong corners.
        PointF topLeftCoordinate = latLongPoints[0];
        PointF bottomLeftCoordinate = latLongPoints[1];
        PointF topRightCoordinate = latLongPoints[2];
        PointF bottomRightCoordinate = latLongPoints[3];
        
        UserLocationDisplayMode userLocationDisplayMode = determineUserDisplayMode(twJSON.getString("userLocationDisplayMode"));
        
        mMapType = mapType;
        mTopLeftCoordinate = topLeftCoordinate;
        mTopRightCoordinate = topRightCoordinate;
        mBottomLeftCoordinate = bottomLeftCoordinate;
        mBottomRightCoordinate = bottomRightCoordinate;
        mIconsScale = twJSON.getFloatFromString("iconsScale");
        mUserLocationDisplayMode = userLocationDisplayMode;
	}

	public static Map buildFromJSONObject(JSONObject mapJSON, MapType type) throws JSONException
	{
		// Any type other than OUTDOORMAP yields a SingleImageMap, and a null type throws
		// NullPointerException.
		return type.equals(MapType.MAPTYPE_OUTDOORMAP) ? new OutdoorMap(mapJSON, type) : new SingleImageMap(mapJSON, type);
	}
	
	public static ArrayList<Map> buildFromJSONArray(JSONArray mapJSONArray) throws JSONException
	{
	    ArrayList<Map> maps = new ArrayList<Map>();
	    for (int i = 0; i < mapJSONArray.length(); i++)
	    {
	        // Each array entry wraps its map under a "map" key. An entry missing that key or its
	        // mapType throws JSONException, which aborts the whole build.
	        JSONObject singleMapObject = mapJSONArray.getJSONObject(i).getJSONObject("map");
	        // The match is case-sensitive. Any other mapType is logged and the entry skipped, so
	        // the result can be shorter than the array.
	        if("SingleImageMap".equals(singleMapObject.getString("mapType"))) maps.add(buildFromJSONObject(singleMapObject, MapType.MAPTYPE_SINGLEIMAGEMAP));
	        else if("OutdoorMap".equals(singleMapObject.getString("mapType"))) maps.add(buildFromJSONObject(singleMapObject, MapType.MAPTYPE_OUTDOORMAP));
	        else Log.e(LOG_TAG, "buildFromJSONArray, Map has an unexpected mapType value: " + singleMapObject.getString("mapType"));
	    }
	    
	    return maps;
	}
	
	public ArrayList<PointOfInterest> getPoiList()
	{
		// Requires AppState.venue to be loaded, since the list comes from the venue's lookup by
		// this map's oid.
		return AppState.venue.findPoisByMapId(this.oid);
	}
	
	private static UserLocationDisplayMode determineUserDisplayMode(
			String userLocationDisplayModeString) {
		UserLocationDisplayMode userLocationDisplayMode = null;
		
		// Matching is exact and case-sensitive, so a value such as "ignored" falls to the else
		// branch and the method returns null after logging.
		if(userLocationDisplayModeString.equals("Ignored")) userLocationDisplayMode = UserLocationDisplayMode.USER_LOCATION_IGNORED;
		else if(userLocationDisplayModeString.equals("Accurate")) userLocationDisplayMode = UserLocationDisplayMode.USER_LOCATION_ACCURATE;
		else if(userLocationDisplayModeString.equals("Approximate")) userLocationDisplayMode = UserLocationDisplayMode.USER_LOCATION_APPROXIMATE;
		else
		{
			Log.e(LOG_TAG, "UserLocationDisplayModeString was not one of the expected types!");
		}
		
		return userLocationDisplayMode;
	}

	private static PointF[] readLatLongs(CyvaRaJSONObject latLongRegionJSON) throws JSONException
	{
        PointF[] result = new PointF[4];
	    CyvaRaJSONObject upperLeftLatLong = latLongRegionJSON.getJSONObject("upperLeftLatLong");
        CyvaRaJSONObject lowerLeftLatLong = latLongRegionJSON.getJSONObject("lowerLeftLatLong");
        CyvaRaJSONObject upperRightLatLong = latLongRegionJSON.getJSONObject("upperRightLatLong");
        CyvaRaJSONObject lowerRightLatLong = latLongRegionJSON.getJSONObject("lowerRightLatLong");
        
        // A float keeps about seven significant digits, so a longitude like 151.2093451 is stored
        // as roughly 151.20935.
        result[0] = new PointF((float)upperLeftLatLong.getDouble("longitude"), (float)upperLeftLatLong.getDouble("latitude"));
        result[1] = new PointF((float)lowerLeftLatLong.getDouble("longitude"), (float)lowerLeftLatLong.getDouble("latitude"));
        result[2] = new PointF((float)upperRightLatLong.getDouble("longitude"), (float)upperRightLatLong.getDouble("latitude"));
        result[3] = new PointF((float)lowerRightLatLong.getDouble("longitude"), (float)lowerRightLatLong.getDouble("latitude"));
        
        return result;
	}

	@Override
	public VenueSpecificObjectWithIcons getIconHierarchyParent()
	{
		// map is root of icon hierarchy, thus no parents
		return null;
	}

	public abstract Uri.Builder getUriToMapActivity(String venueName);
}
