/*
 * Adds geographic helpers to Map for an outdoor map. It turns the corner coordinates inherited
 * from Map into map-library bounds, a center and half-spans, and builds the in-app URI that opens
 * this map.
 */
package com.cyvara.android.CyvaRaObjects;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorMap extends Map {

  public OutdoorMap(JSONObject object, MapType mapType) throws JSONException {
    super(object, mapType);
  }

  public LatLng getCenterPoint() {
    return this.getBounds().getCenter();
  }

  /**
   * Corners store longitude in x and latitude in y, so each LatLng takes y first. The bounds are
   * built from the bottom-left and top-right corners.
   */
  public LatLngBounds getBounds() {
    LatLng topRight = new LatLng( mTopRightCoordinate.y, mTopRightCoordinate.x);
    LatLng bottomLeft = new LatLng( mBottomLeftCoordinate.y, mBottomLeftCoordinate.x);
    return new LatLngBounds(bottomLeft, topRight);
  }
  
  /**
   * Degrees are scaled by a million and truncated to int before halving, so a 0.5 degree width
   * gives 500000 and then 250000. getLatSpan does the same with latitude.
   */
  public int getLongSpan() {
    double longSpan = (mTopRightCoordinate.x - mTopLeftCoordinate.x) * 1E06;
    return (int)longSpan / 2;
  }

  public int getLatSpan() {
    double latSpan = (mTopRightCoordinate.y - mBottomRightCoordinate.y) * 1E06;
    return (int)latSpan / 2;
  }

  /**
   * An empty title falls back to the map's own title, and the map's oid is added as a path
   * segment.
   */
  @Override
  public Uri.Builder getUriToMapActivity( String inputTitle ) {
    Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder("outdoormap");
    
    String queryTitle;
    
    if(inputTitle.equals("")) {
      queryTitle = this.title;
    } else {
      queryTitle = inputTitle;
    }
    
    uriBuilder.appendQueryParameter("title", queryTitle);
    uriBuilder.appendPath(Integer.toString(oid));
    
    return uriBuilder;
  }
  
  @Override
  protected String getGuid() {
    return "outdoormap-" + oid;
  }
}
