/*
 * Shows one outdoor map from the loaded venue on a Google map, set up entirely from the path and
 * query parameters of the intent's data URI. onCreate parses the URI into fields and a filter
 * list, looks up the map by the parsed id, titles the action bar, positions the camera after the
 * first layout pass, and adds a marker for each filtered point of interest. Each map's camera
 * centre and zoom are kept as one entry inside a single JSON object persisted through AppState; it
 * is written on pause and read back when the layout listener fires. The action bar button and the
 * marker info windows open list or detail screens through URIs that carry these same options
 * forward.
 */
package com.cyvara.android.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvara.android.ActivityFlipper;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.PreloadedFile;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.Map;
import com.cyvara.android.CyvaRaObjects.OutdoorMap;
import com.cyvara.android.CyvaRaObjects.PointOfInterest;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObject;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectFavoritesFilter;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectFilterList;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectHierarchyFilter;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectTagFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorMapActivity extends SherlockFragmentActivity {

	private final String LOG_TAG = "OUTDOOR MAP ACTIVITY";
	private static final boolean LOCAL_LOG = AppState.LOGGING;
	/**
	 * Key of the one persisted JSON object that holds saved camera positions for every outdoor
	 * map; clearAllSavedStates removes the whole thing.
	 */
	private static final String STORED_STATE_PARENT_KEY = "OutdoorMapLocations";
	/**
	 * Prefix of each map's entry inside that object; getKeyForStateStorage appends the map title
	 * and oid.
	 */
	private static final String STORED_STATE_OBJECT_KEY = "OutdoorMapLocation";
	private static final String SAVED_CENTER_KEY = "CenterPoint";
	private static final String SAVED_ZOOM_KEY = "MapZoom";
	/**
	 * These defaults stand whenever the URI omits the matching query parameter.
	 */
	private boolean mDirectoryButtonOn = true;
	private boolean mSortButtonOn = true;
	private boolean mSearchEnabled = true;
	private String mSortOrderString = "category";
	private String mSortOrderOptionsString = "category,alphabet";
	private boolean mFlipAnimation = false;
	/**
	 * Set from the first path segment of the URI and used to look up mOutdoorMap.
	 */
	private int mMapOid = 0;
	/**
	 * Zero means the whole map is shown; any other value switches drawing, the menu button and
	 * state saving to single-POI mode.
	 */
	private int mPoiId = 0;
	private String mTitle = "";

	/**
	 * Always gets a hierarchy filter in parseQueryOptions, plus optional tag and favorites
	 * filters; drawPois applies it and getPoiListButtonIntent forwards it.
	 */
	protected VenueSpecificObjectFilterList mVenueSpecificObjectFilterList = new VenueSpecificObjectFilterList(new ArrayList());

	private SupportMapFragment mMapFragment;
	/**
	 * Cached by getGoogleMap on first use; nothing else assigns it.
	 */
	private GoogleMap mGoogleMap;
	private OutdoorMap mOutdoorMap;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_map);

		if (AppState.restartCyvaRaIfDataNotLoaded(this)) {

			// Cant do anything if map data isn't loaded!
			return;
		}

		// Must run before the lookup below, because mMapOid only gets its value here.
		parseQueryOptions(getIntent().getData());

		// The cast expects the id to name an outdoor map in the venue.
		mOutdoorMap = (OutdoorMap) AppState.venue.findMapById(mMapOid);

		setHeaderText(); // set action bar text
		// The menu depends on mDirectoryButtonOn and mPoiId, which parseQueryOptions has just set.
		invalidateOptionsMenu(); // redraw action bar menu

		/*** Main code happens here! ***/
		setRegionOfMap();
		if (mOutdoorMap.mUserLocationDisplayMode == Map.UserLocationDisplayMode.USER_LOCATION_ACCURATE) {
			showUserLocation();
		}
		drawPois();
	}

	/**
	 * Finds the map fragment and fetches its map only on the first call, so every later caller
	 * shares the same GoogleMap instance.
	 */
	private GoogleMap getGoogleMap() {
		if (mGoogleMap == null) {
			mMapFragment = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.outdoor_map));
			mGoogleMap = mMapFragment.getMap();
		}
		return mGoogleMap;
	}

	private void parseQueryOptions(Uri uri) {
		// The first path segment is the map oid; for example ".../5?poiID=12&title=Gate" yields
		// mMapOid 5, mPoiId 12 and mTitle "Gate". Integer.parseInt throws on a non-numeric
		// segment.
		mMapOid = Integer.parseInt(uri.getPathSegments().get(0));

		if (uri.getQueryParameter("directoryButtonOn") != null) {
			// Boolean.parseBoolean gives true only for "true" in any case, so "yes" turns the
			// button off, unlike the hide and searchEnabled options, which accept YES synonyms.
			mDirectoryButtonOn = Boolean.parseBoolean(uri
					.getQueryParameter("directoryButtonOn"));
		}

		if (uri.getQueryParameter("flipAnimation") != null) {
			mFlipAnimation = Boolean.parseBoolean((uri
					.getQueryParameter("flipAnimation")));
		}

		if (uri.getQueryParameter("poiID") != null) {
			mPoiId = Integer.parseInt(uri.getQueryParameter("poiID"));
		}

		if (uri.getQueryParameter("sortOrderButtonOn") != null) {
			mSortButtonOn = Boolean.parseBoolean(uri
					.getQueryParameter("sortOrderButtonOn"));
		}

		if (uri.getQueryParameter("title") != null) {
			mTitle = uri.getQueryParameter("title");
		}

		boolean filterHideChildren = false;
		boolean filterHideOrphans = false;
		boolean filterHideParents = false;
		boolean filterHideChildless = false;

		String filterHideChildrenString = uri.getQueryParameter("hideChildren");
		if (filterHideChildrenString != null) {
			filterHideChildren = TWUtilities.isEqualToStringSynonymFor("YES",
					filterHideChildrenString);
		}

		String filterHideParentsString = uri.getQueryParameter("hideParents");
		if (filterHideParentsString != null) {
			filterHideParents = TWUtilities.isEqualToStringSynonymFor("YES",
					filterHideParentsString);
		}

		String filterHideOrphansString = uri.getQueryParameter("hideOrphans");
		if (filterHideOrphansString != null) {
			filterHideOrphans = TWUtilities.isEqualToStringSynonymFor("YES",
					filterHideOrphansString);
		}

		String filterHideChildlessString = uri
				.getQueryParameter("hideChildless");
		if (filterHideChildlessString != null) {
			filterHideChildless = TWUtilities.isEqualToStringSynonymFor("YES",
					filterHideChildlessString);
		}

		// Added even when no hide parameter is present, in which case all four flags stay false.
		mVenueSpecificObjectFilterList
				.addFilter(new VenueSpecificObjectHierarchyFilter(
						filterHideChildren, filterHideOrphans,
						filterHideParents, filterHideChildless));

		if (uri != null && uri.getQueryParameter("filterTags") != null) {
			List<String> filterTagList = new ArrayList<String>();
			String filterTag = uri.getQueryParameter("filterTags");
			VenueSpecificObject.FilterTagListOperator tagOp;
			// Tag syntax: "a+b" means AND of a and b, "a,b" means OR, a single tag is an AND of
			// one, and a mix such as "a+b,c" is rejected so no tag filter is added. The raw string
			// also goes to the filter.
			if (filterTag.contains("+")
					&& filterTag.contains(",")) {
				if (AppState.LOGGING) {
					Log.e(LOG_TAG, "filterTags argument must be all ORs or all ANDs: "
							+ filterTag);
				}
				tagOp = null; // no tag filter, the other options still apply
			} else if (filterTag.contains("+")) {
				tagOp = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_AND;
				// Arrays.asList returns a fixed-size list backed by the split array.
				filterTagList = Arrays.asList(filterTag
						.split("\\+"));
			} else if (filterTag.contains(",")) {
				tagOp = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_OR;
				filterTagList = Arrays.asList(filterTag
						.split(","));
			} else {
				tagOp = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_AND;
				filterTagList.add(filterTag);
			}

			if (tagOp != null) mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectTagFilter(
					filterTagList, tagOp, filterTag));
		}

		String filterValue = uri.getQueryParameter("filter");
		// Only the exact lowercase value "favorites" adds the favorites filter.
		if (filterValue != null && filterValue.equals("favorites")) {
			mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectFavoritesFilter());
		}

		if (uri.getQueryParameter("sortOrder") != null) {
			mSortOrderString = uri.getQueryParameter("sortOrder");
		}

		if (uri.getQueryParameter("sortOrderOptions") != null) {
			mSortOrderOptionsString = uri.getQueryParameter("sortOrderOptions");
		}

		String searchEnabledString = uri.getQueryParameter("searchEnabled");
		if (searchEnabledString != null) {
			mSearchEnabled = TWUtilities.isEqualToStringSynonymFor("YES",
					searchEnabledString);
		}
	}

	/**
	 * Reads the whole stored parent object, replaces only this map's entry and writes it all back,
	 * so saved entries for other maps survive. For a map titled "Park" with oid 7, the result
	 * looks like {"OutdoorMapLocationPark7":{"CenterPoint":"40.1,-75.2","MapZoom":14.0}}.
	 */
	private void saveMapPositionAndZoom() {
	
		String stateParentJson = AppState
				.getPersistentObjectSerialized(OutdoorMapActivity.STORED_STATE_PARENT_KEY);

		JSONObject stateParentObj = new JSONObject();
		JSONObject thisSavedStateObject = new JSONObject();
		try {
			if (!stateParentJson.equals("")) {
				stateParentObj = new JSONObject(stateParentJson);
			}

			thisSavedStateObject.put(SAVED_CENTER_KEY,
					getSavedMapCenterAsString());
			thisSavedStateObject.put(SAVED_ZOOM_KEY, getGoogleMap()
					.getCameraPosition().zoom);
			stateParentObj.put(getKeyForStateStorage(), thisSavedStateObject);

		} catch (JSONException e) {
			if (LOCAL_LOG)
				Log.e(LOG_TAG,
						"Unable to store current OutdoorMap because it could not be serialized to JSON.");
			// On a JSON failure nothing is written, so the previously stored object stays as it
			// was.
			return;
		}

		AppState.storePersistentObjectSerialized(
				OutdoorMapActivity.STORED_STATE_PARENT_KEY,
				stateParentObj.toString());
	}

	private String getSavedMapCenterAsString() {
		LatLng center = getGoogleMap().getCameraPosition().target;

		// Stored as "latitude,longitude" text, which getMapCenterFromString splits back apart.
		return Double.toString(center.latitude) + "," + Double.toString(center.longitude);
	}

	private String getKeyForStateStorage() {
		// Combining title and oid gives each map its own entry in the shared parent object.
		return STORED_STATE_OBJECT_KEY + mOutdoorMap.title + mOutdoorMap.oid;
	}

	/**
	 * Returns true only when a stored entry was found and the camera was moved to it. With nothing
	 * stored, unreadable JSON or no entry for this map, it returns false and the caller falls back
	 * to the map's bounds.
	 */
	private boolean loadSavedPositionAndZoom() {
		boolean loadedFromPreviousState = false;

		String savedStateParentJson = AppState
				.getPersistentObjectSerialized(OutdoorMapActivity.STORED_STATE_PARENT_KEY);
		if (!savedStateParentJson.equals("")) {

			CyvaRaJSONObject savedStateParentObj;
			CyvaRaJSONObject savedStateObj;
			try {
				savedStateParentObj = new CyvaRaJSONObject(new JSONObject(
						savedStateParentJson));
				savedStateObj = savedStateParentObj
						.getJSONObject(getKeyForStateStorage());
			} catch (JSONException e) {
				if (LOCAL_LOG)
					Log.e(LOG_TAG,
							"Unable to load current SingleImageMap state because it could not be read from JSON.");
				return loadedFromPreviousState;
			}

			String savedCenterValuesString = savedStateObj
					.getString(SAVED_CENTER_KEY);
			float savedZoom = (float) savedStateObj.getDouble(SAVED_ZOOM_KEY);

			// A stored zoom of 0 is treated as no saved state.
			if (!savedCenterValuesString.equals("") && savedZoom != 0) {
				loadedFromPreviousState = true;
				LatLng savedCenter = getMapCenterFromString(savedCenterValuesString);
				getGoogleMap().moveCamera(
						CameraUpdateFactory.newLatLngZoom(savedCenter,
								savedZoom));
			}
		}

		return loadedFromPreviousState;
	}

	private LatLng getMapCenterFromString(String centerValuesString) {
		// For "40.1,-75.2" the split gives ["40.1", "-75.2"], so the leading minus sign of a
		// western longitude is kept.
		String[] vals = centerValuesString.split(",");
		return new LatLng(Double.parseDouble(vals[0]),
				Double.parseDouble(vals[1]));
	}

	/**
	 * Static, so callers can wipe every map's saved position without an activity instance.
	 */
	public static void clearAllSavedStates() {
		AppState.removePersistentObjectSerialized(STORED_STATE_PARENT_KEY);
	}

	private void setHeaderText() {
		String headerString = mOutdoorMap.title;
		// A non-empty title from the URI overrides the map's own title.
		if (!mTitle.equals("")) {
			headerString = mTitle;
		}

		getSupportActionBar().setTitle(headerString);
	}

	private Intent getPoiListButtonIntent(String action, int objectId, String title) {
		// Builds a URI of the form action/objectId plus the current options. flipAnimation is
		// always true so the next screen animates in, and the filters are appended so the list
		// shows the same subset of POIs.
		Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder(action);
		uriBuilder.appendPath(Integer.toString(objectId));
		uriBuilder.appendQueryParameter("title", title);
		uriBuilder.appendQueryParameter("flipAnimation",
				Boolean.toString(true));
		uriBuilder.appendQueryParameter("sortOrderButtonOn",
				Boolean.toString(mSortButtonOn));
		uriBuilder.appendQueryParameter("sortOrder", mSortOrderString);
		uriBuilder
				.appendQueryParameter("sortOrderOptions", mSortOrderOptionsString);
		uriBuilder.appendQueryParameter("searchEnabled",
				Boolean.toString(mSearchEnabled));
		uriBuilder.appendQueryParameter("directoryButtonOn",
				Boolean.toString(mDirectoryButtonOn));

		mVenueSpecificObjectFilterList.appendAllFilterParams(uriBuilder);

		return TWUtilities.getTWIntentForUri(uriBuilder.build());
	}

	/*
	 * ******************************************************************
	 * ******************** ACTION BAR STUFF ********************
	 * ******************************************************************
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.map_menu_options, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_poi_list_button) {
			Intent poiListIntent;

			// In whole-map mode this opens the map's POI list, titled by mTitle or else the map
			// title; in single-POI mode it opens that POI's detail screen.
			if (mPoiId == 0) {
				poiListIntent = getPoiListButtonIntent(
						"poiList", mOutdoorMap.oid, mTitle.equals("") ? mOutdoorMap.title : mTitle);
			} else {
				poiListIntent = getPoiListButtonIntent(
						"poi", mPoiId, mTitle);
			}

			// Starts the new screen and finishes this one, flipping the outdoor_maps_container
			// view.
			ActivityFlipper.animatedStartActivityThenFinish(this, poiListIntent,
					R.id.outdoor_maps_container);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem poiListItem = menu.findItem(R.id.menu_poi_list_button);
		// Hides the list button when the directory is off; in single-POI mode it is relabelled
		// because it opens a detail screen.
		if (!this.mDirectoryButtonOn)
			poiListItem.setVisible(false);

		if (this.mPoiId > 0) {
			poiListItem.setTitle("View Detail");
		}

		return true;
	}

	/*
	 * ******************************************************************
	 * ******************** MORE ACTIVITY STUFF ********************
	 * ******************************************************************
	 */

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.mFlipAnimation) {
			// Cleared first so the flip-in animation plays only once, not on every later resume.
			this.mFlipAnimation = false;
			ActivityFlipper.animationIn(findViewById(R.id.outdoor_maps_container),
					getWindowManager());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// don't try to save if there's only one point of interest!
		if (this.mPoiId == 0) {
			// This keeps the camera centred on one POI from replacing the whole-map view saved for
			// this map.
			this.saveMapPositionAndZoom();
		}
	}

	/**
	 * Camera positioning waits for the first global layout because newLatLngBounds with padding
	 * needs the map's laid-out size. The listener removes itself so it runs only once, and a saved
	 * position takes priority over the map's bounds.
	 */
	private void setRegionOfMap() {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.outdoor_maps_container);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);

				if (!loadSavedPositionAndZoom()) {
					getGoogleMap().moveCamera(CameraUpdateFactory
							.newLatLngBounds(mOutdoorMap.getBounds(), 0));
				}
			}
		});
	}

	private void showUserLocation() {
		// Enables the map's own my-location layer; onCreate calls this only for the accurate
		// display mode.
		getGoogleMap().setMyLocationEnabled(true);
	}

	/**
	 * In single-POI mode only that POI is considered; otherwise all of the map's POIs are, and the
	 * filter list then narrows them.
	 */
	private void drawPois() {

		final List<PointOfInterest> pois = new ArrayList<PointOfInterest>();
		final List<Marker> poiMarkers = new ArrayList<Marker>();

		if(mPoiId != 0) {
			pois.add(AppState.venue.findPoiById(mPoiId));
		} else {
			pois.addAll(mOutdoorMap.getPoiList());
		}

		if(pois.size() < 1) {
			return;
		}

		final List<PointOfInterest> poiList = (List<PointOfInterest>) mVenueSpecificObjectFilterList.listByFilteringList(pois);

		int densityDpi;
		int densityMultiplier;
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		densityDpi = metrics.densityDpi;

		// Screens above DENSITY_HIGH (240 dpi) get triple-size icons, so on a 320 dpi screen an
		// mIconsScale of 0.5 renders at 1.5, while a 240 dpi screen keeps 0.5.
		if (densityDpi > DisplayMetrics.DENSITY_HIGH) {
			densityMultiplier = 3;
		} else {
			densityMultiplier = 1;
		}

		if (LOCAL_LOG) {
			Log.i(LOG_TAG,
					"Density multiplier for outdoor map icons is: " + densityMultiplier);
		}

		// The map's default pin acts as a gate: when it cannot be loaded, a file-not-found dialog
		// is shown and no markers are drawn.
		Bitmap mapDefaultIconBitmap = mOutdoorMap.getMapPinImage()
				.getImageAsBitmapWithScale(
						mOutdoorMap.mIconsScale * densityMultiplier);

		if (mapDefaultIconBitmap != null) {
			// A single POI with an outdoor placement gets its solo icon when one exists, falling
			// back to its pin, and the camera animates to centre on it.
			if (poiList.size() == 1
					&& poiList.get(0).isPlacedOnOutdoorMap()) {
				Bitmap bitmap;
				if (poiList.get(0).getSoloMapIconImage() != null) {
					bitmap = poiList.get(0).getSoloMapIconImage()
							.getImageAsBitmapWithScale(
									mOutdoorMap.mIconsScale * densityMultiplier);
				} else {
					bitmap = poiList.get(0).getMapPinImage()
							.getImageAsBitmapWithScale(
									mOutdoorMap.mIconsScale * densityMultiplier);
				}
				if (bitmap == null) {
					PreloadedFile.showFileNotFoundDialog(getApplicationContext());
					return;
				}

				BitmapDescriptor icon = BitmapDescriptorFactory
						.fromBitmap(bitmap);

				GoogleMap poiMap = getGoogleMap();

				LatLng point = new LatLng(poiList.get(0).mMapPoint.mLatitude,
						poiList.get(0).mMapPoint.mLongitude);
				MarkerOptions poiMarker = new MarkerOptions().position(point)
						.title(poiList.get(0).title)
						.snippet(poiList.get(0).description)
						.anchor(0.5f, 0.5f).icon(icon);

				poiMap.animateCamera(CameraUpdateFactory.newLatLng(point));
				poiMarkers.add(poiMap.addMarker(poiMarker));

			} else {
				// Each POI gets its own pin. The first image that fails to load shows the dialog
				// and stops the loop, so markers already added stay on the map without the
				// info-window listener.
				for (PointOfInterest poi : poiList) {
					Bitmap bitmap = poi.getMapPinImage()
							.getImageAsBitmapWithScale(
									mOutdoorMap.mIconsScale * densityMultiplier);
					if (bitmap == null) {
						PreloadedFile.showFileNotFoundDialog(getApplicationContext());
						return;
					}
					BitmapDescriptor icon = BitmapDescriptorFactory
							.fromBitmap(bitmap);

					LatLng point = new LatLng(poi.mMapPoint.mLatitude,
							poi.mMapPoint.mLongitude);
					poiMarkers
							.add(getGoogleMap().addMarker(new MarkerOptions().position(point)
							.title(poi.title).snippet(poi.description)
							.anchor(0.5f, 0.5f).icon(icon)));
				}
			}
		} else {
			PreloadedFile.showFileNotFoundDialog(getApplicationContext());
			return;
		}

		final OutdoorMapActivity activity = this;

		// Marker taps on the info window open that POI's detail screen without finishing this
		// activity.
		getGoogleMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// Markers are added in poiList order, so a marker's index in poiMarkers is also
				// its POI's index in poiList.
				PointOfInterest poi = poiList.get(poiMarkers.indexOf(marker));
				Uri.Builder uriBuilder = TWUtilities
						.getCyvaRaUriBuilder("poi");
				uriBuilder.appendPath(Integer.toString(poi.oid));
				uriBuilder.appendQueryParameter("title", poi.title);

				Intent poiDetailIntent = TWUtilities.getTWIntentForUri(uriBuilder
						.build());
				activity.startActivity(poiDetailIntent);
			}
		});
	}
}
