package com.cyvara.android.CyvaRaObjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Represents a CyvaRa Map which is composed of a single image bitmap that is passed in from the server
 *
 */

public class SingleImageMap extends Map{
	private static final String LOG_TAG = "SingleImageMap";
	private static final int MAXIMUM_MAP_IMAGE_SIZE = 1280;
	
	public float mMaxZoomScale;
	private TWImage mMapImage;
	public float mBitmapScaleFactor = 1f;
	
	public SingleImageMap(JSONObject mapJSON, MapType inputMapType) throws JSONException{
		//Set the MapType and the most generic values of the Map object from the superclass initializer
		super(mapJSON, inputMapType);
		
		//Retrieve the CyvaRa JSON Object in order to easily access fields
		CyvaRaJSONObject twJSON = new CyvaRaJSONObject(mapJSON);
		//Set the maximum zoom scale since that is all that is needed to define the zoom scales
		mMaxZoomScale = twJSON.getFloatFromString("maxZoomScale");
		
	}
	
	private void setMapImage(){
		//Build the extensionless file name of the map image and load it
		String mapImagePrefixName = String.format("Map_%d", this.oid);
		mMapImage = TWImage.initWithExtensionlessFilename(mapImagePrefixName);
	}
	
	/**
	 * Only a found image is cached, so a missing one is searched for again across all extensions
	 * on every call.
	 */
	public TWImage getMapImage() {
		TWImage mapImage;
		//If the image has not been fetched yet, fetch the image, otherwise, return the iVar
		if (mMapImage != null){
			mapImage = mMapImage;
		} else {
			setMapImage();
			mapImage = mMapImage;
		}
		return mapImage;
	}
	
	/**
	 * An empty inputTitle selects the map title; inputTitle must not be null, since equals is
	 * called on it.
	 */
	@Override
	public Uri.Builder getUriToMapActivity(String inputTitle) {
		//Create the cyvara URIBuilder for the potential potential activity to reach the Map Activity from
		Uri.Builder mapActivityUriBuilder = TWUtilities.getCyvaRaUriBuilder("singleimagemap");
		
		//Give the URI query with parameters for the Detail Activity, send either the given title (since it could be a POI title),
		//or send the map title
		String fullTitle = inputTitle.equals("") ? title : inputTitle;
		mapActivityUriBuilder.appendQueryParameter("title", fullTitle);
		//Specify the ID as the next segment in the URIBuilder lexicography
		mapActivityUriBuilder.appendPath(Integer.toString(oid));
		
		//Return the URIBuilderLink so that it can be used in outside functions and so that the detail activity can be started if needed
		return mapActivityUriBuilder;
	}

	public void convertLatLongToImageCoordinates(final MapPoint mapPoint) {
		//If the lat and lon values are set, then do the conversion
		if (mapPoint.latLonValuesSet){
			//Create shorthand values for map refrence points that will be used in the Transformation matrix
			double LatTopMinusLatLeft, LatBottomMinusLatLeft, LonTopMinusLonLeft, LonBottomMinusLonLeft;
			// Only three corners are read and the bottom right one is ignored, so the image is
			// treated as a parallelogram spanned from the top left.
			LatTopMinusLatLeft = mTopRightCoordinate.y - mTopLeftCoordinate.y;
			LatBottomMinusLatLeft = mBottomLeftCoordinate.y - mTopLeftCoordinate.y;
			LonTopMinusLonLeft = mTopRightCoordinate.x - mTopLeftCoordinate.x;
			LonBottomMinusLonLeft = mBottomLeftCoordinate.x - mTopLeftCoordinate.x;
			
			//Solve for X and Y using the the following equations and matrices with terms above
			BitmapFactory.Options mapImageSize = getMapImage() == null ? null : getMapImage().getImageSizeForBitmap();
			//Make sure that there is an image and that its dimensions are greater than 1
			if (mapImageSize == null || !(mapImageSize.outWidth - 1 > 0 && mapImageSize.outHeight - 1 > 0)){
				return;
			}
			double scaleLonPerX, scaleLonPerY, scaleLatPerX, scaleLatPerY;
			// Dividing by width - 1 puts pixel 0 on the top left corner and the last pixel on the
			// far corner, which is why a side of one pixel is rejected above.
			scaleLonPerX = LonTopMinusLonLeft / (mapImageSize.outWidth - 1);
			scaleLatPerX = LatTopMinusLatLeft / (mapImageSize.outWidth - 1);
			scaleLonPerY = LonBottomMinusLonLeft / (mapImageSize.outHeight - 1);
			scaleLatPerY = LatBottomMinusLatLeft / (mapImageSize.outHeight - 1);
			
			//Calculate X value
			double XNumerator, XDenominator;
			// Cramer's rule for lat = top left lat + x*scaleLatPerX + y*scaleLatPerY, and likewise
			// for lon. Example: a 1001x501 image with top left (lon -80, lat 40), top right (-79,
			// 40) and bottom left (-80, 39.5) gives scaleLonPerX 0.001, scaleLatPerY -0.001 and
			// the other two 0. So lat 39.75, lon -79.5 gives X = 0.0005 / 0.000001 = 500.
			XNumerator = (mapPoint.mLatitude - mTopLeftCoordinate.y)*scaleLonPerY - (mapPoint.mLongitude - mTopLeftCoordinate.x)*scaleLatPerY;
			XDenominator = scaleLatPerX*scaleLonPerY - scaleLonPerX*scaleLatPerY;
			//Make sure that with the solution will not be Nan, which could cause exceptions on setting mapImageCoordinates
			if (!(XDenominator != 0)){
				//Return the mapPoint without setting the mapImage coordinates from the Lat and Lon
				return;
			}
			mapPoint.mMapImageX = (float)(XNumerator / XDenominator);
			
			//Calculate Y value
			double YNumerator, YDenominator;
			YNumerator = (mapPoint.mLatitude - mTopLeftCoordinate.y) * scaleLonPerX - (mapPoint.mLongitude - mTopLeftCoordinate.x)*scaleLatPerX;
			// YDenominator is exactly the negative of XDenominator, so this check passes whenever
			// the X check did. In the example above Y = -0.00025 / -0.000001 = 250.
			YDenominator = scaleLatPerY*scaleLonPerX - scaleLonPerY*scaleLatPerX;
			if (!(YDenominator != 0)){
				return;
			}
			mapPoint.mMapImageY = (float)(YNumerator / YDenominator);
			
			//Set the values of the mapPoint to imply that the mapValues were derived by the lat lon and are not original
			mapPoint.mapValuesDerived = true;
			mapPoint.mapValuesOriginal = false;
			mapPoint.mapValuesSet = true;
		}
	}

	public void convertImageCoordinatestoLatLong(MapPoint mapPoint) {
		//If the values from X and Y exist, then do the conversion using the imposed and calculated values
		if (mapPoint.mapValuesSet){
			//Get the size of the image which the mapPoint is relative to
			BitmapFactory.Options mapImageSize = getMapImage() == null ? null : getMapImage().getImageSizeForBitmap();
			//Make sure that there is an image and that its dimensions are greater than 1
			if (mapImageSize == null || !(mapImageSize.outWidth - 1 > 0 && mapImageSize.outHeight - 1 > 0)){
				return;
			}
			//Create shorthand values for map refrence points that will be used in the Transformation matrix
			double LatTopMinusLatLeft, LatBottomMinusLatLeft, LonTopMinusLonLeft, LonBottomMinusLonLeft;
			LatTopMinusLatLeft = mTopRightCoordinate.y - mTopLeftCoordinate.y;
			LatBottomMinusLatLeft = mBottomLeftCoordinate.y - mTopLeftCoordinate.y;
			LonTopMinusLonLeft = mTopRightCoordinate.x - mTopLeftCoordinate.x;
			LonBottomMinusLonLeft = mBottomLeftCoordinate.x - mTopLeftCoordinate.x;
			
			//Calculate Latitude and Longitude relative to the top left of the origin
			double xStepDistanceTop, yStepDistanceBottom;
			// This is the inverse of the same mapping, and the results are narrowed to float.
			xStepDistanceTop = mapPoint.mMapImageX / (mapImageSize.outWidth - 1);
			yStepDistanceBottom = mapPoint.mMapImageY / (mapImageSize.outHeight - 1);
			mapPoint.mLatitude = (float)(mTopLeftCoordinate.y + xStepDistanceTop*LatTopMinusLatLeft + yStepDistanceBottom*LatBottomMinusLatLeft);
			mapPoint.mLongitude = (float)(mTopLeftCoordinate.x + xStepDistanceTop*LonTopMinusLonLeft + yStepDistanceBottom*LonBottomMinusLonLeft);
			
			//Set the values of the mapPoint to imply that the lat lon values were derived by the map values and are not original
			mapPoint.latLonValuesDerived = true;
			mapPoint.latLonValuesOriginal = false;
			mapPoint.latLonValuesSet = true;
		}
	}
	
	/**
	 * Only a missing side is filled in; when both or neither are set, nothing changes.
	 */
	public void convertCoordinates(MapPoint mapPoint) {
		//Check to see if the LatLong is set and the image Values haven't been derived
		if (mapPoint.latLonValuesSet && !mapPoint.mapValuesSet){
			convertLatLongToImageCoordinates(mapPoint);
		//Check to see if the ImageValues are set and the LatLongValues haven't been derived
		} else if (mapPoint.mapValuesSet && !mapPoint.latLonValuesSet){
			convertImageCoordinatestoLatLong(mapPoint);
		}
	}
	
	/**
	 * If the conversion returns early, the test uses whatever image coordinates the point already
	 * held. Bounds are half-open: 0 <= X < outWidth and 0 <= Y < outHeight.
	 */
	public boolean mapContainsPoint(MapPoint mapPoint){
		//First create the local values of the mapPoint immediately if needed
		if (!mapPoint.mapValuesSet) { convertLatLongToImageCoordinates(mapPoint); }
		//Get the size of the image which the mapPoint is relative to
		BitmapFactory.Options mapImageSize = getMapImage() == null ? null : getMapImage().getImageSizeForBitmap();
		
		//Check to make sure that there is an image and the X and Y coordinates are between 0 and the width and height
		return mapImageSize != null && (0 <= mapPoint.mMapImageX && mapPoint.mMapImageX < mapImageSize.outWidth && 
			    0 <= mapPoint.mMapImageY && mapPoint.mMapImageY < mapImageSize.outHeight);
	}
	
	/**
	 * Returns {latitude, longitude}, with latitude first, unlike the x/y order of the corner
	 * fields.
	 */
	public double[] getMapCenter(){
		double[] mapCenter = new double[2];
		double LatOfVer, LonOfHor;
		LatOfVer = mTopLeftCoordinate.y + ((mBottomRightCoordinate.y - mTopLeftCoordinate.y) / 2);
		//Calculate the longitude of the horizontal center using the lower right and the upper left
		LonOfHor = mBottomRightCoordinate.x + ((mTopLeftCoordinate.x - mBottomRightCoordinate.x) / 2);
		mapCenter[0] = LatOfVer;
		mapCenter[1] = LonOfHor;
		return mapCenter;
	}
	
	/**
	 * Example: 0.5 degrees gives 30.02, while 0.05 gives 3.0 and is raised to 5, as is any
	 * negative difference.
	 */
	public double getReasonableDistanceForLocation(){
		//The difference in degrees latitude from the top to the bottom is scaled by 60.047
		double latDifference = mTopLeftCoordinate.y - mBottomLeftCoordinate.y;
		double mapValuesSize = latDifference*60.047;
		//Select the max between this calculated value and 5 to prevent returning 0 as the distance
		return Math.max(5, mapValuesSize);
	}
	
	@Override
	protected String getGuid() {
		return "singleimagemap-" + oid;
	}
	
	public PointF getImageCoordinatesAdjustedForBitmapScale(MapPoint mapPoint){
		//Return a adjusted points for the map image coordinates based on the mBitmapScaleFactor that was set when actually loading the bitmap
		return new PointF(mapPoint.mMapImageX * mBitmapScaleFactor, mapPoint.mMapImageY * mBitmapScaleFactor);
	}
	
	/**
	 * Also sets mBitmapScaleFactor, which getImageCoordinatesAdjustedForBitmapScale relies on; the
	 * factor is 1 until the first call. Returns null when no image file is found.
	 */
	public Bitmap getReducedBitmap(){
		TWImage mapImage = getMapImage();
		if (mapImage != null) {
			//Get the size of the Map Bitmap without allocating space for the actual bitmap to conserve memory
			BitmapFactory.Options mapImageSize = mapImage.getImageSizeForBitmap();
			//Scale the Bitmap using powers of 2 until both sides are below the constant value MAXIMUM_MAP_IMAGE_SIZE
			int inSampleSize = 1;

			// Doubles the sample size until both sides are strictly below 1280. Example: 3000x2000
			// needs 4, giving about 750x500 and a scale factor of 0.25.
			while ((mapImageSize.outHeight / inSampleSize) >= MAXIMUM_MAP_IMAGE_SIZE || 
					(mapImageSize.outWidth / inSampleSize) >= MAXIMUM_MAP_IMAGE_SIZE){
				inSampleSize *= 2;
			}
			
			if (AppState.LOGGING) Log.i(LOG_TAG, "Loading Single Image Map bitmap with inSampleSize: " + inSampleSize);
			
			//Set the options
			BitmapFactory.Options bitMapOptions = new BitmapFactory.Options();
			bitMapOptions.inSampleSize = inSampleSize;
			bitMapOptions.inPurgeable = true;
			bitMapOptions.inInputShareable = true;
			// Two bytes per pixel and no alpha, so a 1279x1279 result takes about 3.3 MB.
			bitMapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			
			//Set the bitMapScale for the image based on the inSampleSize
			mBitmapScaleFactor = 1 /(float)inSampleSize;
			
			if (AppState.LOGGING) Log.i(LOG_TAG, "Loading SingleImageMap into memory with inSampleSize: " + inSampleSize);
			//Read and return the bitmap
			return getMapImage().getImageAsBitmapWithOptions(bitMapOptions);
		} else {
			//Otherwise just return null since there is no image
			return null;
		}
	}
}
