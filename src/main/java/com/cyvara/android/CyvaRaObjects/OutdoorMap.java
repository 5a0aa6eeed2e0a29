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
    LatLngBounds bounds = this.getBounds();
    LatLng center = bounds.getCenter();
    return center;
  }

  public LatLngBounds getBounds() {
    LatLng topRight = new LatLng( (double)mTopRightCoordinate.y, (double)mTopRightCoordinate.x);
    LatLng bottomLeft = new LatLng( (double)mBottomLeftCoordinate.y, (double)mBottomLeftCoordinate.x);
    LatLngBounds bounds = new LatLngBounds(bottomLeft, topRight);

    return bounds;
  }
  
  public int getLongSpan() {
    double longSpan = (mTopRightCoordinate.x - mTopLeftCoordinate.x) * 1E06;
    return (int)longSpan / 2;
  }

  public int getLatSpan() {
    double latSpan = (mTopRightCoordinate.y - mBottomRightCoordinate.y) * 1E06;
    return (int)latSpan / 2;
  }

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
