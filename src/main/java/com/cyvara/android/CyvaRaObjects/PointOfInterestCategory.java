/*
 * Models a category that groups points of interest and belongs to one map. It is parsed from JSON
 * and resolves its map and its parent category through the venue held in AppState. It serves as
 * the icon parent for its POIs, while its own icons defer to the map.
 */
package com.cyvara.android.CyvaRaObjects;

import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterestCategory extends VenueSpecificObjectWithIcons {

  private static final String LOG_TAG = "PointOfInterestCategory";  
  protected int mMapOid;
  
  public PointOfInterestCategory(JSONObject jsonObject) {
    super(jsonObject);
    CyvaRaJSONObject twJSON = new CyvaRaJSONObject(jsonObject);
    
    mMapOid = twJSON.getInt("mapUid");
  }

  public static ArrayList<PointOfInterestCategory> buildFromJSONArray(JSONArray poisJSON) throws JSONException {
    ArrayList<PointOfInterestCategory> poiCats = new ArrayList<PointOfInterestCategory>();
    
    for(int i = 0; i < poisJSON.length(); i++) {
      // Unlike POIs, categories are kept whether or not they are published.
      JSONObject poiCat = poisJSON.getJSONObject(i).getJSONObject("point_of_interest_category");
      poiCats.add(new PointOfInterestCategory(poiCat));
    }
    
    return poiCats;
  }
  
  public Map getMap() {
    return AppState.venue.findMapById(mMapOid);
  }

  @Override
  public VenueSpecificObjectWithIcons getIconHierarchyParent() {
    return getMap();
  }

  @Override
  public void finalizeLinksInContext() {    
    // Linking works the same way as for POIs and needs the venue's categories loaded first. If the
    // parent cannot be resolved, mParent stays unset.
    if (mParentUid > 0) {
      PointOfInterestCategory parentPoiCat = AppState.venue.findPoiCategoryById(this.mParentUid);
      
      if (parentPoiCat != null) {
        mParent = parentPoiCat;
        parentPoiCat.addChildObject(this);
      } else if (AppState.LOGGING) {
        Log.e(LOG_TAG, "Can't find parent PointOfInterestCategory with id: " + this.oid);
      }
    }
  } 
  
  @Override
  protected String getGuid() {
    return "poicategory-" + oid;
  }

}
