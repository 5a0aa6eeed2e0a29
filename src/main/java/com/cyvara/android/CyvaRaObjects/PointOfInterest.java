/*
 * Models a venue point of interest parsed from JSON. The constructor reads the category id, the
 * map id and a position that pairs x/y map coordinates with latitude/longitude. buildFromJSONArray
 * keeps only the published instances. finalizeLinksInContext then runs against the venue held in
 * AppState and turns parent ids into two-way parent/child links. Icons are inherited through the
 * category, which in turn defers to its map.
 */
package com.cyvara.android.CyvaRaObjects;

import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterest extends VenueSpecificObjectWithIcons implements Comparable<PointOfInterest> {

  private static final String LOG_TAG = "PointOfInterest";
  
  /**
   * Turned into a category only on demand by getPoiCategory; it stays 0 for pins built with the
   * second constructor.
   */
  public int mPointOfInterestCategoryUid;
  public MapPoint mMapPoint;
  public int mMapUid;
  
  public PointOfInterest(JSONObject object) throws JSONException {
    super(object);
    
    CyvaRaJSONObject twJSON = new CyvaRaJSONObject(object);
    
    mPointOfInterestCategoryUid = twJSON.getInt("pointOfInterestCategoryUid");

    mMapUid = twJSON.getInt("mapUid");
    
    CyvaRaJSONObject latLong = twJSON.getJSONObject("latLong");
    
    mMapPoint = new MapPoint(twJSON.getFloatFromString("x_pos"),
                             twJSON.getFloatFromString("y_pos"), 
                             latLong.getFloatFromString("latitude"), 
                             latLong.getFloatFromString("longitude"));
  }
    
  /**
   * Builds a pin without JSON, so the category id and map id keep their default of 0.
   */
  public PointOfInterest(TWImage mapPinIcon, MapPoint mapPoint) {
    mMapPinImage = mapPinIcon;
    mMapPoint = mapPoint;
  }

  public PointOfInterestCategory getPoiCategory() {
    return AppState.venue.findPoiCategoryById(this.mPointOfInterestCategoryUid);
  }
  
  @Override
  public void finalizeLinksInContext() {    
    // A uid of 0 or less means there is no parent. The lookup only succeeds once the venue already
    // holds the parent POI.
    if (mParentUid > 0) {
      PointOfInterest parentPOI = AppState.venue.findPoiById(this.mParentUid);
      
      if (parentPOI != null) {
        mParent = parentPOI;
        // Links both ways, so the parent also lists this POI among its children.
        parentPOI.addChildObject(this);
      } else if (AppState.LOGGING) {
        Log.e(LOG_TAG, "Can't find parent PointOfInterest with id: " + this.oid);
      }
    }
  } 

  @Override
  public VenueSpecificObjectWithIcons getIconHierarchyParent() {
    return this.getPoiCategory();
  }
  
  // UTILITY ROUTINES

  public static ArrayList<PointOfInterest> buildFromJSONArray(JSONArray poisJSON) throws JSONException {
    ArrayList<PointOfInterest> pois = new ArrayList<PointOfInterest>();
    
    for(int i = 0; i < poisJSON.length(); i++) {
      // Each array element wraps the POI under a "point_of_interest" key. Unpublished POIs are
      // still parsed but are dropped.
      JSONObject poi = poisJSON.getJSONObject(i).getJSONObject("point_of_interest");
      PointOfInterest p = new PointOfInterest(poi);
      
      if(p.isPublished())
        pois.add(p);
    }
    
    return pois;
  }
  
  
  // Function to determine how to order two different POIs (sorted by title)
  @Override
  public int compareTo(PointOfInterest another) {
    // Uses plain String ordering, which is case-sensitive: "Zoo" sorts before "aquarium".
    return this.title.compareTo(another.title);
  }

  public boolean isPlacedOnOutdoorMap() {
    return mMapPoint.latLongSet();
  }
 

  
  @Override
  protected String getGuid() {
    return "poi-" + oid;
  }
  
}
