/*
 * Shows a single-image venue map with its points of interest, either every POI on the map or just
 * one POI, set up from the options in the launching intent's URI. onCreate parses those options,
 * looks up the map and builds the map view. onResume restores any saved zoom and pan and starts
 * location tracking, and onPause saves the display matrix and stops tracking. Saved matrices live
 * in one persistent JSON object with an entry per map, orientation and POI. A retained fragment
 * keeps a weak reference to the rendered map bitmap so that a recreated activity can reuse it
 * instead of rendering it again.
 */
package com.cyvara.android.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvara.android.ActivityFlipper;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;
import com.cyvara.android.R;
import com.cyvara.android.SingleImageMap.CyvaRaSingleImageMapView;
import com.cyvara.android.CyvaRaObjects.Map;
import com.cyvara.android.CyvaRaObjects.MapPoint;
import com.cyvara.android.CyvaRaObjects.PointOfInterest;
import com.cyvara.android.CyvaRaObjects.SingleImageMap;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWLocationManager;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleImageMapActivity extends CyvaRaFragmentActivity{

	private static final String LOG_TAG = "SingleImageMapActivity";
	
	//Display options passed in the query
	private boolean mDirectoryButtonOn = true;
	private boolean mSortButtonOn = true;
	private String mSortOrderString = "category";
	private String mSortOrderOptionsString = "category,alphabet";
	private boolean mSearchEnabled = true;
	
	private static final String SAVED_MATRIX_VALUES_KEY = "SavedMatrixValuesKey";
	/**
	 * Persistent key of the single JSON object that holds the saved state of every map.
	 */
	private static final String STORED_STATE_PARENT_KEY = "SingleImageMapLocations";
	/**
	 * Prefix of each entry key inside that object; see getKeyForStateStorage.
	 */
	private static final String STORED_STATE_OBJECT_KEY = "SingleImageMapLocation";
	private static final String DEFAULT_USER_MAP_PIN_IMAGE_FILENAME = "user_location_pin.png";
	
	/**
	 * True only while mSavedMatrixValues holds values that should be applied to the map view.
	 */
	private boolean zoomAndPositionSaved = false;
	/**
	 * The nine values of a 3x3 android Matrix, in the order used by Matrix.getValues and
	 * setValues.
	 */
	private float[] mSavedMatrixValues = new float[9];
	
	private SingleImageMap mSingleImageMap;
	/**
	 * Read once in onCreate and made part of the storage key, so portrait and landscape keep
	 * separate zoom states.
	 */
	private int mLastSeenOrientation = -1;
	/**
	 * 0 means the whole map is shown; any other value shows only that POI, disables saving and
	 * restoring zoom and relabels the menu button.
	 */
	private int mPoiId = 0;
	private String mTitle = "";
	private int mMapOid = 0;
	/**
	 * Set from the URI and cleared after the first animation in onResume.
	 */
	private boolean mFlipAnimation = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.single_image_map);
		
		mLastSeenOrientation = this.getResources().getConfiguration().orientation;
		
		// When this returns true, none of the setup below runs and mSingleImageMap stays null.
		if(AppState.restartCyvaRaIfDataNotLoaded(this) == false){
			
			parseQueryOptions(getIntent().getData());
			
			// The cast assumes the map with this id is a SingleImageMap.
			mSingleImageMap = (SingleImageMap) AppState.venue.findMapById(mMapOid);
			setHeaderText();
			
			// Re-runs onPrepareOptionsMenu so the menu reflects the flags just parsed.
			this.invalidateOptionsMenu();
			
			initImageMap();
		}
		
	}
	
	@Override
	protected void parseQueryOptions(Uri uriToParse){
		
		super.parseQueryOptions(uriToParse);
		// The first path segment must be an integer or parseInt throws; for a URI ending in
		// 12?poiID=5, mMapOid becomes 12 and mPoiId 5.
		mMapOid = Integer.parseInt(uriToParse.getPathSegments().get(0));
		
		if(uriToParse.getQueryParameter("directoryButtonOn") != null){
			
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other value
			// gives false.
			mDirectoryButtonOn = Boolean.parseBoolean(uriToParse.getQueryParameter("directoryButtonOn"));
		}
		
		if(uriToParse.getQueryParameter("flipAnimation") != null){
			
			mFlipAnimation = Boolean.parseBoolean(uriToParse.getQueryParameter("flipAnimation"));
		}
		
		if(uriToParse.getQueryParameter("poiID") != null){
			
			mPoiId = Integer.parseInt(uriToParse.getQueryParameter("poiID"));
		}
		
		if(uriToParse.getQueryParameter("title") != null){
			
			mTitle = uriToParse.getQueryParameter("title");
		}
		
		if(uriToParse.getQueryParameter("sortOrderButtonOn") != null){
			
			mSortButtonOn = Boolean.parseBoolean(uriToParse.getQueryParameter("sortOrderButtonOn"));
		}
		
		if(uriToParse.getQueryParameter("sortOrder") != null){
			
			mSortOrderString = uriToParse.getQueryParameter("sortOrder");
		}
		
		if(uriToParse.getQueryParameter("sortOrderOptions") != null){
			
			mSortOrderOptionsString = uriToParse.getQueryParameter("sortOrderOptions");
		}
		
		String searchEnabledString = uriToParse.getQueryParameter("searchEnabled");
		if(searchEnabledString != null){
			
			// Unlike the other flags, this one uses a synonym check against "YES" rather than
			// parseBoolean.
			mSearchEnabled = TWUtilities.isEqualToStringSynonymFor("YES", searchEnabledString);
		}
	}
	
	private void beginLocationTrackingIfNeeded(){
		
		// Location updates are requested only when the map is set to show an accurate user
		// location.
		if(mSingleImageMap.mUserLocationDisplayMode == Map.UserLocationDisplayMode.USER_LOCATION_ACCURATE){
			
			TWLocationManager.OnLocationUpdatedListener updateListener =
					
					new TWLocationManager.OnLocationUpdatedListener(){

						@Override
						public void onLocationUpdate(Location updatedLocation) {
							
							displayLocation(updatedLocation);
						}
			};
			
			AppState.locationManager.listenForLocationUpdates(updateListener, mSingleImageMap);
		}
	}
	
	private void endLocationTracking(){
		
		// Called from onPause whether or not tracking was started.
		AppState.locationManager.stopListeningForUpdates();
		
	}
	
	/**
	 * Pin for the user's position, created on the first fix inside the map and then moved on later
	 * fixes.
	 */
	PointOfInterest mUserPOI;
	
	private void displayLocation(Location updatedLocation){
		
		CyvaRaSingleImageMapView singleImageMapView = (CyvaRaSingleImageMapView) findViewById(R.id.single_image_map_view);
		Drawable map = singleImageMapView.getDrawable();
		// Location fixes are ignored until the map image has been set on the view.
		if(map != null){
			
			
			//Only the latitude and longitude are set; x,y are left at 0.
			MapPoint userLocationPoint = new MapPoint(0, 0, updatedLocation.getLatitude(), updatedLocation.getLongitude());
			
			// The bounds test uses only latitude and longitude; a fix outside the map removes the
			// pin.
			if(mSingleImageMap.mapContainsPoint(userLocationPoint)){
				if(mUserPOI == null){
					
					TWImage userMapPinImage =
							TWImage.initWithFullInternalStoragePath(
									DEFAULT_USER_MAP_PIN_IMAGE_FILENAME,
									"CommonFiles/" + DEFAULT_USER_MAP_PIN_IMAGE_FILENAME);
					
					mUserPOI =
							new PointOfInterest(userMapPinImage, userLocationPoint);
					
					singleImageMapView.displayUserLocation(mUserPOI);
				}else{
					
					// Moves the existing pin by replacing its point instead of creating a new POI.
					mUserPOI.mMapPoint = userLocationPoint;
					singleImageMapView.displayUserLocation(mUserPOI);
				}
				
				if(AppState.LOGGING){
					
					Log.i(LOG_TAG,"Location found at: " + updatedLocation.getLatitude() + "," + updatedLocation.getLongitude());
				}
			}else{
				singleImageMapView.removeUserLocation();
			}
		}
		
	}
	
	public void onResume(){
		
		super.onResume();
		if(mFlipAnimation == true){
			
			//First set this to false so we don't attempt to animate on every
			//orientation change.
			mFlipAnimation = false;
			ActivityFlipper.animationIn(findViewById(R.id.single_image_map_container), this.getWindowManager());
		}
		
		
		// Zoom and pan are saved and restored only in whole-map mode; the single-POI view keeps
		// the view's default placement.
		if(mPoiId == 0){
			
			restoreMapZoomAndState();
		}
		
		// Paired with endLocationTracking in onPause, so updates run only while the activity is in
		// the foreground.
		beginLocationTrackingIfNeeded();
	}
	
	public void onPause(){
		
		super.onPause();
		
		//If we are looking at a floor plan not a POI.
		if(mPoiId == 0){
			
			persistMapZoomAndLocation();
		}
		
		endLocationTracking();
	}
	
	public void onDestroy(){
		
		super.onDestroy();
		CyvaRaSingleImageMapView singleImageMapView = (CyvaRaSingleImageMapView) findViewById(R.id.single_image_map_view);
		
		// Releases the images held by the map view when the activity is destroyed.
		singleImageMapView.unbindViewAndDisposeImages();
	}
	
	
	
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.map_menu_options, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    boolean retVal = false;

		Intent poiListIntent;
	    if (itemId == R.id.menu_poi_list_button) {
	    	
	    	if(mPoiId == 0){
	    		
	    		// Whole-map mode opens the POI list for this map, using the URI title when given
	    		// and otherwise the map's title.
	    		poiListIntent = getPoiListButtonIntent("poiList", mSingleImageMap.oid, (mTitle.equals("") ? mSingleImageMap.title : mTitle));
	    	}else{
	    		
	    		// Single-POI mode opens that POI's detail instead, matching the "View Detail"
	    		// label set in onPrepareOptionsMenu.
	    		poiListIntent = getPoiListButtonIntent("poi", mPoiId, mTitle);
	    	}
	    	// Starts the target with the flip animation and finishes this activity.
	    	ActivityFlipper.animatedStartActivityThenFinish(this, poiListIntent, R.id.single_image_map_container);
	    	
	    	retVal = true;
	    } else {
			retVal = super.onOptionsItemSelected(item);
		}
	    return retVal;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem poiListItem = menu.findItem(R.id.menu_poi_list_button);
		if(mDirectoryButtonOn == false){
			
			poiListItem.setVisible(false);
		}
		
		if(mPoiId > 0){
			
			poiListItem.setTitle("View Detail");
		}
		
		return true;
	}
	
	private void persistMapZoomAndLocation(){
		
		//Save the current display matrix.
		CyvaRaSingleImageMapView singleImageMapView = (CyvaRaSingleImageMapView) findViewById(R.id.single_image_map_view);
		Matrix savedMatrix = singleImageMapView.getDisplayMatrix();
		// Copies the view's current matrix into the field array, which saveCurrentState then
		// serializes.
		savedMatrix.getValues(mSavedMatrixValues);
		
		zoomAndPositionSaved = true;
		
		saveCurrentState();
	}
	
	private void restoreMapZoomAndState(){
		
		//Load the saved matrix and apply it once the map bitmap has loaded.
		loadSavedState();


		
		// The matrix is applied only after the view reports its bitmap is loaded, via the listener
		// set below.
		if(zoomAndPositionSaved == true){
			
			final CyvaRaSingleImageMapView imageMapView = (CyvaRaSingleImageMapView) findViewById(R.id.single_image_map_view);
			
			imageMapView.setOnBitmapLoadedListener(new CyvaRaSingleImageMapView.OnBitmapLoadedListener(){

				@Override
				public void onBitmapLoaded() {
					
					Matrix loadedMatrix = new Matrix();
					loadedMatrix.setValues(mSavedMatrixValues);
					imageMapView.restoreViewWithMatrix(loadedMatrix);
				}
			});
		}
	}

	private String getKeyForStateStorage(){
		
		// Entry key for this map and orientation; for title "Level", portrait orientation (1) and
		// oid 12 it is "SingleImageMapLocationLevel112", with "5" appended when mPoiId is 5.
		String returnString = STORED_STATE_OBJECT_KEY + mSingleImageMap.title + mLastSeenOrientation
		+ mSingleImageMap.oid;
		
		if(mPoiId != 0){
			
			returnString += mPoiId;
		}
		
		return returnString;
	}
	
	private void loadSavedState(){
		
		final String serializedMapStatesHistories = AppState.getPersistentObjectSerialized(STORED_STATE_PARENT_KEY);
		
		// An empty string means no map state has been stored yet.
		if(serializedMapStatesHistories.equals("")){
			
			zoomAndPositionSaved = false;
		}else{
			
			CyvaRaJSONObject mapStateObject;
			
			try {
				// A JSONException from parsing the stored object or from looking up this map's
				// entry sets the flag false and returns.
				CyvaRaJSONObject mapStatesHistroyObject = new CyvaRaJSONObject(new JSONObject(serializedMapStatesHistories));
				mapStateObject = mapStatesHistroyObject.getJSONObject(getKeyForStateStorage());
			} catch (JSONException e) {
				
				zoomAndPositionSaved = false;
				if(AppState.LOGGING){
					
					Log.e(LOG_TAG, "Unable to load current SingleImageMap state because it could not be read from JSON.");
				}
				
				return;
			}
			
			final String savedMatrixValuesString = mapStateObject.getString(SAVED_MATRIX_VALUES_KEY);
			
			// An empty matrix string is treated as no saved state.
			if(!savedMatrixValuesString.equals("")){
				
				restoreSaveMatrixValuesFromString(savedMatrixValuesString);

				zoomAndPositionSaved = true;
			}else{
				
				zoomAndPositionSaved = false;
			}

		}

	}
	
	private void saveCurrentState(){
		 
		final String serializedMapStatesHistories = AppState.getPersistentObjectSerialized(STORED_STATE_PARENT_KEY);
		
		// Starts empty when nothing is stored; otherwise the stored object is parsed so entries
		// for other maps are kept.
		JSONObject mapStateHistories = new JSONObject();
		final JSONObject mapStateObject = new JSONObject();
		try {
			if(!serializedMapStatesHistories.equals("")){
				
				mapStateHistories = new JSONObject(serializedMapStatesHistories);
			}
			
			mapStateObject.put(SAVED_MATRIX_VALUES_KEY, getSavedMatrixValuesAsString());
			
			// Adds or replaces only the entry for this map, orientation and POI.
			mapStateHistories.put(getKeyForStateStorage(), mapStateObject);
		} catch (JSONException e) {
			
			if(AppState.LOGGING){
				
				Log.e(LOG_TAG, "Unable to store current SingleImageMapState because it could not be serialized to JSON.");
			}
			
			return;
		}
		
		// The whole object, with every map's entry, is written back under one key.
		AppState.storePersistentObjectSerialized(STORED_STATE_PARENT_KEY, mapStateHistories.toString());
		
	}
	
	//Helper functions for persisting map zoom and location info:
	private String getSavedMatrixValuesAsString(){
		
		String returnString = "";
		
		// Joins the nine values with commas and no trailing comma; the identity matrix gives
		// "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0".
		for(int i=0; i < mSavedMatrixValues.length; i++){
			
			returnString += Float.toString(mSavedMatrixValues[i]);
			
			if(i != (mSavedMatrixValues.length - 1)){
			
				returnString += ",";
			}
		}
		
		return returnString;
	}
	
	private void restoreSaveMatrixValuesFromString(String stringToParse){
		
		// Reverses getSavedMatrixValuesAsString; if fewer than nine parts are present, the
		// remaining entries keep their earlier values.
		final String[] parsedStrings = stringToParse.split(",");
		
		for(int i=0; i < parsedStrings.length; i++){
			
			mSavedMatrixValues[i] = Float.parseFloat(parsedStrings[i]); 
		}
	}
	
	/**
	 * Static, so it removes the saved states of all maps at once.
	 */
	public static void clearAllSavedStates(){
		
		AppState.removePersistentObjectSerialized(STORED_STATE_PARENT_KEY);
	}
	
	
	private void setHeaderText(){
		String tempTitle = mSingleImageMap.title;
		
		// A non-empty title from the URI overrides the map's own title.
		if(!mTitle.equals("")){
			
			tempTitle = mTitle;
		}
		
		setActionBarTitle(tempTitle);
		
	}
	
	private Intent getPoiListButtonIntent(String typeOfData, int oid, String title){
		
		// Builds a URI of the form typeOfData/oid that carries this activity's display options and
		// filters, so the next screen opens with the same settings; flipAnimation is always true.
		Uri.Builder poiListIntentUriBuilder = TWUtilities.getCyvaRaUriBuilder(typeOfData);
        poiListIntentUriBuilder.appendPath(Integer.toString(oid));
        poiListIntentUriBuilder.appendQueryParameter("title", title);
        poiListIntentUriBuilder.appendQueryParameter("flipAnimation", Boolean.toString(true));
		poiListIntentUriBuilder.appendQueryParameter("directoryButtonOn", Boolean.toString(mDirectoryButtonOn));
		
		poiListIntentUriBuilder.appendQueryParameter("sortOrderButtonOn", Boolean.toString(mSortButtonOn));
		poiListIntentUriBuilder.appendQueryParameter("sortOrder", mSortOrderString);
		poiListIntentUriBuilder.appendQueryParameter("sortOrderOptions", mSortOrderOptionsString);
		poiListIntentUriBuilder.appendQueryParameter("searchEnabled", Boolean.toString(mSearchEnabled));
		
		mVenueSpecificObjectFilterList.appendAllFilterParams(poiListIntentUriBuilder);
		
		return TWUtilities.getTWIntentForUri(poiListIntentUriBuilder.build());
	}
	
	
	private void initImageMap(){
		
		CyvaRaSingleImageMapView singleImageMapView = (CyvaRaSingleImageMapView) findViewById(R.id.single_image_map_view);
		List<PointOfInterest> poiList = new ArrayList<PointOfInterest>();
		
		if(mPoiId != 0){
			
			// In single-POI mode the list holds only that POI.
			poiList.add(AppState.venue.findPoiById(mPoiId));
		}else{
			
			poiList = mSingleImageMap.getPoiList();
		}
		
		// Both lists pass through the venue-specific filter built from the URI before being drawn.
		poiList = (List<PointOfInterest>) mVenueSpecificObjectFilterList.listByFilteringList(poiList);
		
		singleImageMapView.setContext(this);
		
		final BitmapStorageFragment bitmapStorageFragment 
			= BitmapStorageFragment.findOrCreateRetainFragment(getSupportFragmentManager());
		// After a configuration change this may still point at the bitmap rendered by the previous
		// activity instance.
		WeakReference<Bitmap> preparedBitmap = bitmapStorageFragment.mSavedBitmap;
		
		boolean isLocationEnabled = (mSingleImageMap.mUserLocationDisplayMode == Map.UserLocationDisplayMode.USER_LOCATION_ACCURATE) ? true : false;
		
		if(preparedBitmap == null || preparedBitmap.get() == null){
			
			if(AppState.LOGGING){
				
				Log.i(LOG_TAG, "Initializing single image map, no existing map found in memory to reload.");
			}
			
	        // Renders a new bitmap and keeps only a weak reference, so the garbage collector may
	        // clear it and the next instance then renders again.
	        bitmapStorageFragment.mSavedBitmap= new WeakReference<Bitmap>(singleImageMapView.initWithMapAndPOIList(mSingleImageMap, poiList, isLocationEnabled));
		}else{
			
			singleImageMapView.initWithPreparedImage(mSingleImageMap, poiList, preparedBitmap.get(), isLocationEnabled);
			if(AppState.LOGGING){
				
				Log.w(LOG_TAG, "Reusing existing map image.");
			}
		}
	    
	    
	}

	/**
	 * Retained across activity recreation so the rendered map bitmap outlives a configuration
	 * change.
	 */
	public static class BitmapStorageFragment extends Fragment{
		
		private static final String TAG = "BitmapStorageFragment";
		
		public WeakReference<Bitmap> mSavedBitmap;
		
		public static BitmapStorageFragment findOrCreateRetainFragment(FragmentManager fm) {
		          BitmapStorageFragment fragment = (BitmapStorageFragment) fm.findFragmentByTag(TAG);
		          if (fragment == null) {
		              fragment = new BitmapStorageFragment();
		              fm.beginTransaction().add(fragment, TAG).commit();
		          }
		          return fragment;
		    }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
		          super.onCreate(savedInstanceState);
		          // retain this fragment
		          setRetainInstance(true);
		}
		
		@Override
		public void onDestroy(){
			
			super.onDestroy();
			
			// Because the fragment is retained, onDestroy runs only when it is finally removed,
			// not on rotation, so the bitmap is recycled only then.
			if(mSavedBitmap != null && mSavedBitmap.get() != null){
				
				mSavedBitmap.get().recycle();
			}

		}
	}
	
	
}
