/*
 * Shows a venue's points of interest in a sectioned, searchable list that can be sorted by
 * category, by natural order or by distance from the user. onCreate reads options from the
 * intent's data URI, loads and filters the POIs, then builds the adapter and an action-bar
 * dropdown of the allowed sort orders. onResume restores the sort order saved by onPause, reloads
 * the data and re-sorts, so the list is rebuilt on every resume. The inner adapter groups the
 * sorted POIs into titled sections, and search narrows those sections without touching the full
 * list it was given.
 */
package com.cyvara.android.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.SearchView;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.cyvara.android.ActivityFlipper;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.PointOfInterest;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWLocationManager;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PoiListActivity extends CyvaRaListActivity
{
	/**
	 * Each constant pairs the token used in URIs and saved state with the label shown in the sort
	 * dropdown.
	 */
	private enum ViewSortOrder
	{
		ViewSortOrder_Category("category", "By Category"), ViewSortOrder_Alphabet("alphabet", "Alphabetical"), ViewSortOrder_Proximity("proximity", "Closest To You");

		private String uriValue;
		private String menuValue;
		ViewSortOrder(String uri, String menu){ uriValue = uri; menuValue = menu;}
		public String getUriValue(){return uriValue;}
		public String getMenuString(){return menuValue;}
		/**
		 * ArrayAdapter labels its items with toString, so returning the menu label is what makes
		 * the dropdown read "By Category" and not the constant's name.
		 */
		@Override public String toString(){return menuValue;}

		/**
		 * Needs a non-null string; "alphabet" and "proximity" map to their orders and any other
		 * text, including "category", falls back to category order.
		 */
		public static ViewSortOrder getSortOrderFromString(String string)
		{
			return string.equals("alphabet")?ViewSortOrder_Alphabet:string.equals("proximity")?ViewSortOrder_Proximity:ViewSortOrder_Category;
		}
	}

	private final String LOG_TAG = "POI_LIST_ACTIVITY";

	public static final String MAP_ID_URI_PARAM = "mapOid";
	public static final String TITLE_URI_PARAM = "title";
	public static final String SORT_ORDER_PARAM = "sortOrder";
	public static final String SORT_OPTIONS_URI_PARAM = "sortOrderOptions";
	public static final String SORT_BUTTON_ON_URI_PARAM = "sortOrderButtonOn";

	private List<PointOfInterest> mPointOfInterestList = new ArrayList<PointOfInterest>();
	private boolean mMapButtonOn = true;
	/**
	 * Zero means no single map; reloadData only queries by map when this is above zero.
	 */
	private int mMapOid = 0;
	private boolean mFlipAnimation = false;
	private boolean mSortOrderButtonOn = true;

	private String mPoiListTitle;
	/**
	 * Set only from a comma-separated mapIDList parameter; reloadData uses it when neither a
	 * category nor a map id is set.
	 */
	private String[] mMapIdList;


	private ViewSortOrder mViewSortOrder = ViewSortOrder.ViewSortOrder_Category;
	/**
	 * Order matters: the dropdown lists these in this order, and the list is turned back into a
	 * URI parameter when switching to the map.
	 */
	private List<ViewSortOrder> mAllowedViewSortOrderOptions = new ArrayList<ViewSortOrder>();
	private AmazingListView mAmazingListView;
	/**
	 * Filled only by the location callback; the adapter sorts by distance only once this is
	 * non-null.
	 */
	private Location mCurrentUserLocation;

	// Search Helpers
	private SearchView mSearchView;
	private MenuItem mSearchItem;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sectioned_list_activity);
		setSupportProgressBarIndeterminateVisibility(false);

		// Returning here skips all setup, so nothing below may run without loaded venue data.
		if(AppState.restartCyvaRaIfDataNotLoaded(this)) return;

		// Parsing must come first: reloadData reads the category, map and map-list ids set here,
		// and the action bar reads the allowed sort orders.
		parseQueryOptions(getIntent().getData());
		reloadData();
		invalidateOptionsMenu();
		logPageViewInAnalytics("Screen", mPoiListTitle);

		mAmazingListView = (AmazingListView)getListView();

		// The adapter is built from the list reloadData just produced, so these two calls keep
		// this order.
		setUpList();
		setUpActionBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The key includes the list title, so lists with different titles keep separate sort
		// choices; onResume reads the same key back.
		AppState.storePersistentObjectSerialized("PoiList-" + mPoiListTitle + "-ViewSortOrder", mViewSortOrder.getUriValue());
	}

	@Override
	public void parseQueryOptions(Uri uri)
	{
		if (uri == null) uri = Uri.EMPTY; // no data link: the defaults of the else branch below
		// The superclass parses the same URI and is where mCategoryOid and the filter list come
		// from, so this call must precede their use below.
		super.parseQueryOptions(uri);

		if (uri!=null && uri.getPathSegments().size()>0)
		{
			// A category id takes precedence: the map is that category's map and the path segment
			// is ignored; otherwise Integer.parseInt throws if the first segment is not numeric.
			if(mCategoryOid == 0)
				mMapOid = Integer.parseInt(uri.getPathSegments().get(0));
			else
				mMapOid = AppState.venue.findPoiCategoryById(mCategoryOid).getMap().oid;

			mMapButtonOn = true;

			if (uri.getQueryParameter(TITLE_URI_PARAM) != null)
			{
				mPoiListTitle = uri.getQueryParameter(TITLE_URI_PARAM);
			}

			String mapButtonOnString = uri.getQueryParameter("mapButtonOn");
			if (mapButtonOnString != null) {
				if (TWUtilities.isEqualToStringSynonymFor("YES", mapButtonOnString)) {
					mMapButtonOn = true;
				} else if (TWUtilities.isEqualToStringSynonymFor("NO", mapButtonOnString)) {
					mMapButtonOn = false;
				} else {
					if(AppState.LOGGING) Log.w(LOG_TAG, "Unexpected value for mapButtonOn: " + mapButtonOnString);
				}
			}

			String flipBooleanString = uri.getQueryParameter("flipAnimation");
			if (flipBooleanString != null)
			{
				mFlipAnimation = Boolean.parseBoolean(flipBooleanString);
			}


		}else if(uri != null && uri.getQueryParameter("mapIDList")!= null){
			// For example "3,7" gives the two ids "3" and "7"; the strings are passed on as they
			// are to the venue lookup.
			mMapIdList = (uri.getQueryParameter("mapIDList").split(","));

			if (uri.getQueryParameter(TITLE_URI_PARAM) != null)
			{
				mPoiListTitle = uri.getQueryParameter(TITLE_URI_PARAM);
			}

			mMapButtonOn = false;
		}else{
			mPoiListTitle = "Points of Interest";
			mMapButtonOn = false;
		}

		// Resets to category order before reading the parameter, so a missing or unknown value
		// leaves category order.
		mViewSortOrder = ViewSortOrder.ViewSortOrder_Category;
		String sortOrderString = uri.getQueryParameter(SORT_ORDER_PARAM);


		if (sortOrderString != null) {
			if (sortOrderString.equals("category")) {
				mViewSortOrder = ViewSortOrder.ViewSortOrder_Category;
			} else if (sortOrderString.equals("alphabet")) {
				mViewSortOrder = ViewSortOrder.ViewSortOrder_Alphabet;
			} else if (sortOrderString.equals("proximity")) {
				mViewSortOrder = ViewSortOrder.ViewSortOrder_Proximity;
			} else {
				if(AppState.LOGGING) Log.e(LOG_TAG, "Unknown sort order: " + sortOrderString);
			}
		}

		String sortOrderButtonString = uri.getQueryParameter(SORT_BUTTON_ON_URI_PARAM);
		if (sortOrderButtonString != null) {
			if (TWUtilities.isEqualToStringSynonymFor(sortOrderButtonString, "YES")) {
				mSortOrderButtonOn= true;
			} else if (TWUtilities.isEqualToStringSynonymFor(sortOrderButtonString, "NO")) {
				mSortOrderButtonOn= false;
			} else {
				if(AppState.LOGGING) Log.w(LOG_TAG, "Unexpected value for sortOrderButtonOn: " + sortOrderButtonString);
			}
		}

		String sortOrderOptionsString = uri.getQueryParameter(SORT_OPTIONS_URI_PARAM);

		if (sortOrderOptionsString != null)
		{
			// Only the three known tokens are added, in the order given; unknown tokens are
			// skipped silently.
			String[] options = sortOrderOptionsString.split(",");
			for (String option : options) {
				if (option.equals("category")) {
					mAllowedViewSortOrderOptions.add(ViewSortOrder.ViewSortOrder_Category);
				}if (option.equals("alphabet")) {
					mAllowedViewSortOrderOptions.add(ViewSortOrder.ViewSortOrder_Alphabet);
				}if (option.equals("proximity")) {
					mAllowedViewSortOrderOptions.add(ViewSortOrder.ViewSortOrder_Proximity);
				}
			}
		}

		// With no options given and the sort button on, the dropdown offers alphabetical then
		// category; with the button off the list stays empty and no dropdown is built.
		if (mAllowedViewSortOrderOptions.isEmpty() && mSortOrderButtonOn) {
			// Add the default sort orders.
			mAllowedViewSortOrderOptions.add(ViewSortOrder.ViewSortOrder_Alphabet);
			mAllowedViewSortOrderOptions.add(ViewSortOrder.ViewSortOrder_Category);
		}
	}

	private void setUpList()
	{
		// Inflated with the list as parent but not attached, so layout params come from the list
		// while the list itself owns it as pinned header.
		View headerView = getLayoutInflater().inflate(R.layout.poi_list_item_header, mAmazingListView, false);
		mAmazingListView.setPinnedHeaderView(headerView);

		// Load Up the Poi List
		setListAdapter(new PoiSortedListAdapter(mPointOfInterestList));


		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				PointOfInterest poiClicked = (PointOfInterest)getListView().getItemAtPosition(position);
				Log.d(LOG_TAG, "Point Of Interest: " + poiClicked.toString() + " clicked!");
				Log.d(LOG_TAG, "POI has description: " + poiClicked.description);

				// Opens the detail screen for the tapped POI, passing this list's title and the
				// active filters so the detail keeps the same context.
				Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder("poi");
				uriBuilder.appendPath(Integer.toString(poiClicked.oid));
				uriBuilder.appendQueryParameter("title", mPoiListTitle);
				mVenueSpecificObjectFilterList.appendAllFilterParams(uriBuilder);
				Intent poiDetailIntent = TWUtilities.getTWIntentForUri(uriBuilder.build());
				startActivity(poiDetailIntent);
			}

		});
	}

	private void setUpActionBar()
	{
		setActionBarTitle(mPoiListTitle);

		// A dropdown with a single choice would do nothing, so list navigation is set up only for
		// two or more allowed orders.
		if(mAllowedViewSortOrderOptions.size()>1){

			Log.i(LOG_TAG, "Loading sort options!");

			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			final ArrayAdapter<ViewSortOrder> adapter = new ArrayAdapter<ViewSortOrder>(getSupportActionBar().getThemedContext(), R.layout.sherlock_spinner_item, mAllowedViewSortOrderOptions);

			getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {

				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId)
				{
					// The adapter holds the allowed options in the same order, so the selected
					// position maps straight to the chosen sort order.
					mViewSortOrder = adapter.getItem(itemPosition);
					if(AppState.LOGGING) Log.i(LOG_TAG, "The sort order selected was: " + String.valueOf(mViewSortOrder));
					sortAndResetList();
					return true;
				}
			});

			adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			// Runs after the adapter is attached so the dropdown starts on the current order
			// instead of the first entry.
			selectCurrentViewSortOrderInActionBarDropDown();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.poi_list_menu_options, menu);

		// The search view is created only when search is enabled, so mSearchView and mSearchItem
		// stay null otherwise and onSearchRequested does nothing.
		if(mSearchEnabled)
		{

			mSearchView = new SearchView(getSupportActionBar().getThemedContext());
			mSearchView.setOnCloseListener(new SearchView.OnCloseListener()
			{
				@Override
				public boolean onClose()
				{
					// Closing the search restores every section from the adapter's full list.
					resetPoiList();
					return true;
				}
			});

			// Both typing and submitting filter the list immediately through the same handler.
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String query)
				{
					handleSearchForTerm(query);
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText)
				{
					handleSearchForTerm(newText);
					return false;
				}
			});

			// Add to search to menu.
			mSearchItem = menu.add("Search").setIcon(R.drawable.ic_action_search_dark).setActionView(mSearchView);
			mSearchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		return true;
	}

	@Override
	public boolean onSearchRequested()
	{
		// Both are null until onCreateOptionsMenu has built the search view; the request is
		// reported handled either way.
		if(mSearchItem != null && mSearchView != null)
		{
			mSearchItem.expandActionView();
			mSearchView.requestFocus();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.menu_map_button:

				// Builds a map URI that carries this list's map id, filters, title, search and
				// sort settings, so the map screen can rebuild an equivalent list later.
				Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder("map");
				uriBuilder.appendPath(Integer.toString(mMapOid));
				uriBuilder.appendQueryParameter("flipAnimation", Boolean.toString(true));
				mVenueSpecificObjectFilterList.appendAllFilterParams(uriBuilder);
				uriBuilder.appendQueryParameter("sortOrderButtonOn", Boolean.toString(mSortOrderButtonOn));
				uriBuilder.appendQueryParameter("searchEnabled", Boolean.toString(mSearchEnabled));
				uriBuilder.appendQueryParameter("title", mPoiListTitle);
				uriBuilder.appendQueryParameter("sortOrderOptions", getSortOrderOptionsAsUriParamString());

				Intent mapViewIntent = TWUtilities.getTWIntentForUri(uriBuilder.build());
				// Flips the list container and finishes this activity, so the map replaces the
				// list instead of stacking on it.
				ActivityFlipper.animatedStartActivityThenFinish(this, mapViewIntent, R.id.list_container);
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	private void sortAndResetList()
	{
		// A fresh header is inflated on each call and handed to the list for the category and
		// alphabetical orders.
		View headerView = getLayoutInflater().inflate(R.layout.poi_list_item_header, mAmazingListView, false);

		if(AppState.LOGGING) Log.i(LOG_TAG, "Sorting the list with sort order: " + mViewSortOrder.getUriValue());

		switch(mViewSortOrder){
			case ViewSortOrder_Category:
				headerView.setVisibility(View.VISIBLE);
				mAmazingListView.setPinnedHeaderView(headerView);
				resetPoiList();
				break;
			case ViewSortOrder_Alphabet:
				headerView.setVisibility(View.VISIBLE);
				mAmazingListView.setPinnedHeaderView(headerView);
				resetPoiList();
				break;
			case ViewSortOrder_Proximity:
				// Distance order is asynchronous: the list is only re-sorted when a location
				// arrives, and the progress spinner set below stays on until then.
				LocationListener locationListener = new LocationListener()
				{
					@Override
					public void onLocationChanged(Location location)
					{

						mCurrentUserLocation = location;
						// Distance order has one "All" section, so the pinned header is hidden and
						// removed.
						mAmazingListView.mHeaderViewVisible = false;
						mAmazingListView.setPinnedHeaderView(null);
						resetPoiList();
						setSupportProgressBarIndeterminateVisibility(false);
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras){}

					@Override
					public void onProviderEnabled(String provider){}

					@Override
					public void onProviderDisabled(String provider)
					{
						Toast.makeText(getApplicationContext(), "Unable to find your location. Please make sure you have location services enabled. Using default sorting instead.", Toast.LENGTH_LONG).show();
						// Falls back to alphabetical, else category, whichever the allowed options
						// contain, then selects the matching dropdown entry and re-sorts with it.
						if(mAllowedViewSortOrderOptions.contains(ViewSortOrder.ViewSortOrder_Alphabet))
							mViewSortOrder = ViewSortOrder.ViewSortOrder_Alphabet;
						else if(mAllowedViewSortOrderOptions.contains(ViewSortOrder.ViewSortOrder_Category))
							mViewSortOrder = ViewSortOrder.ViewSortOrder_Category;

						int sortOrderOptionsCount = mAllowedViewSortOrderOptions.size();

						for(int i = 0; i < sortOrderOptionsCount; i++)
							if (mAllowedViewSortOrderOptions.get(i) == mViewSortOrder)
								getSupportActionBar().setSelectedNavigationItem(i);

						sortAndResetList();
						setSupportProgressBarIndeterminateVisibility(false);
					}
				};

				// Shows the spinner before the request; both callbacks that end the wait turn it
				// off.
				setSupportProgressBarIndeterminateVisibility(true);
				AppState.locationManager.getSingleLocationUpdate(locationListener);
				break;
		}
	}

	/**
	 * Inverse of the sortOrderOptions parsing; for [Alphabet, Category] it gives
	 * "alphabet,category" and for an empty list "".
	 */
	private String getSortOrderOptionsAsUriParamString(){
		String result = "";
		for(int i  = 0; i < mAllowedViewSortOrderOptions.size(); i++){
			result += mAllowedViewSortOrderOptions.get(i).getUriValue();
			if(i < mAllowedViewSortOrderOptions.size() - 1) result += ",";
		}
		return result;
	}

	private void resetPoiList()
	{
		((PoiSortedListAdapter)getListAdapter()).loadAllPoisAndDisplay(mPointOfInterestList);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mapButton = menu.findItem(R.id.menu_map_button);
		if(mMapButtonOn == false){
			mapButton.setVisible(false);
		}

		return true;
	}

	private void handleSearchForTerm(String searchTerm)
	{
		// Only non-empty terms are counted, so clearing the box does not record an event.
		if(searchTerm.length()>0)
			AnalyticsManager.countEvent("Interim Search", "SearchTerm", searchTerm);

		((PoiSortedListAdapter)getListAdapter()).filterByQuery(searchTerm);
	}

	public void reloadData()
	{
		TextView emptyText = ((TextView)findViewById(android.R.id.empty));
		emptyText.setText("Loading...");
		ArrayList<PointOfInterest> tempPoiList;
		// The source is chosen by priority: category id, then map id, then map-id list, else every
		// POI in the venue; the result then passes through the active filters.
		if (mCategoryOid > 0)
		{
			tempPoiList = AppState.venue.findPoisByPoiCategoryId(mCategoryOid);
		}else if (mMapOid > 0)
		{
			tempPoiList = AppState.venue.findPoisByMapId(mMapOid);
		}else if(mMapIdList != null)
		{
			tempPoiList = AppState.venue.findPoisByMapIds(mMapIdList);
		}else{
			tempPoiList = AppState.venue.mPointOfInterestList;
		}

		mPointOfInterestList = (List<PointOfInterest>)mVenueSpecificObjectFilterList.listByFilteringList(tempPoiList);

		// Replaces the "Loading..." text only when the filtered list is empty.
		if (mPointOfInterestList.size() == 0)
		{
			emptyText.setText("There's nothing here.");
		}
	}



	@Override
	public void onResume()
	{
		super.onResume();

		// The flip runs once per arrival; clearing the flag stops it repeating on later resumes.
		if (mFlipAnimation)
		{
			mFlipAnimation = false;
			ActivityFlipper.animationIn(findViewById(R.id.list_container), getWindowManager());
		}

		// The saved order overrides the order from the URI; an empty string means nothing was
		// saved for this title.
		String viewSortOrderString = AppState.getPersistentObjectSerialized("PoiList-" + mPoiListTitle + "-ViewSortOrder");
		if (!viewSortOrderString.equals(""))
		{
			mViewSortOrder = ViewSortOrder.getSortOrderFromString(viewSortOrderString);
		}

		selectCurrentViewSortOrderInActionBarDropDown();
		reloadData();
		// Reloading before sorting makes the adapter regroup the fresh list under the restored
		// order.
		sortAndResetList();
	}

	private void selectCurrentViewSortOrderInActionBarDropDown()
	{
		int sortOrderOptionsCount = mAllowedViewSortOrderOptions.size();
		int actualNavigationItemsCount = getSupportActionBar().getNavigationItemCount();

		// Compares by URI token; the bound on the actual item count guards against the action bar
		// holding fewer navigation items, as when no dropdown was built. If the current order is
		// not allowed, nothing is selected.
		for(int i = 0; i < sortOrderOptionsCount; i++)
			if (mAllowedViewSortOrderOptions.get(i).getUriValue().equals(mViewSortOrder.getUriValue()) && i < actualNavigationItemsCount)
				getSupportActionBar().setSelectedNavigationItem(i);
	}

	/**
	 * Keeps the full POI list plus a derived list of (section title, POIs) pairs; every position
	 * lookup walks these pairs in order, so row positions run through each section's POIs in turn.
	 */
	private class PoiSortedListAdapter extends AmazingAdapter
	{
		List<PointOfInterest> mPois = new ArrayList<PointOfInterest>();
		List<Pair<String, List<PointOfInterest>>> mSortedPoiPairs = new ArrayList<Pair<String, List<PointOfInterest>>>();
		/**
		 * Starts true and is cleared as soon as any loaded POI has a list icon; nothing sets it
		 * back, so once cleared it stays false for the adapter's life.
		 */
		boolean mHideIcons = true;

		public PoiSortedListAdapter(List<PointOfInterest> poiList)
		{
			super();
			loadAllPois(poiList);
		}

		private void loadAllPois(List<PointOfInterest> poiList)
		{
			// mPois refers to the caller's list, so the sort below reorders that list in place.
			mPois = poiList;
			
			// Distance order needs a known location; until one arrives, proximity falls back to
			// the POIs' natural order.
			if(mViewSortOrder == ViewSortOrder.ViewSortOrder_Proximity && mCurrentUserLocation != null)
//				Here user distance is based on latest location.
				Collections.sort(mPois, new Comparator<PointOfInterest>()
				{
					@Override
					public int compare(PointOfInterest poi1, PointOfInterest poi2)
					{
						float userDistanceToPoi1 = TWLocationManager.distanceBetweenLocationAndPointInMiles(mCurrentUserLocation, poi1.mMapPoint.mLatitude, poi1.mMapPoint.mLongitude);
						float userDistanceToPoi2 = TWLocationManager.distanceBetweenLocationAndPointInMiles(mCurrentUserLocation, poi2.mMapPoint.mLatitude, poi2.mMapPoint.mLongitude);
						return Float.valueOf(userDistanceToPoi1).compareTo(Float.valueOf(userDistanceToPoi2));
					}
				});
			else
				Collections.sort(mPois);

			// The pairs are rebuilt from scratch because populateSortedPoiPairs only appends.
			mSortedPoiPairs = new ArrayList<Pair<String, List<PointOfInterest>>>();

			// Show icons once any POI has a list icon.
			for (PointOfInterest poi : mPois)
			{
				if (poi.getListIconImage() != null)
				{
					mHideIcons = false;
				}
			}

			populateSortedPoiPairs();
		}

		public void loadAllPoisAndDisplay(List<PointOfInterest> poiList)
		{
			loadAllPois(poiList);
			notifyDataSetChanged();
		}

		public void filterByQuery(String query)
		{
			// Rebuilding from mPois first makes each keystroke filter the full set, not the result
			// of the previous query; the filtering below removes only from the per-section lists,
			// which are new lists, so mPois keeps every POI.
			loadAllPois(mPois);

			if (query.length() != 0)
			{
				// A section whose title contains the query, ignoring case, keeps all its POIs; for
				// example "caf" keeps a whole "Cafes" section, and under the single "All" section
				// a query such as "al" keeps everything.
				for (Pair<String, List<PointOfInterest>> categoryPair : mSortedPoiPairs)
				{
					String categoryHeader = categoryPair.first;
					if (!(categoryHeader.toLowerCase().contains(query.toLowerCase())))
					{
						filterPoiListByQuery(categoryPair.second, query);
					}
				}

				// Sections emptied by the filter are collected and removed after the loop, so the
				// list being iterated is not changed mid-loop.
				ArrayList<Pair<String, List<PointOfInterest>>> emptyPairs = new ArrayList<Pair<String, List<PointOfInterest>>>();

				for (Pair<String, List<PointOfInterest>> categoryPair : mSortedPoiPairs)
				{
					List<PointOfInterest> poiList = categoryPair.second;
					if (poiList.size() == 0) emptyPairs.add(categoryPair);
				}

				mSortedPoiPairs.removeAll(emptyPairs);

				notifyDataSetChanged();
			}
			else
			{
				// An empty query restores every section and refreshes the view.
				loadAllPoisAndDisplay(mPois);
			}
		}

		/**
		 * Drops from the given list every POI for which matchesSearchTerm is false; removals are
		 * gathered first so indices stay valid during the loop.
		 */
		private void filterPoiListByQuery(List<PointOfInterest> poiList, String query)
		{
			ArrayList<PointOfInterest> removePois = new ArrayList<PointOfInterest>();
			PointOfInterest current;
			for (int i = 0; i < poiList.size(); i++)
			{
				current = poiList.get(i);

				if (!current.matchesSearchTerm(query))
				{
					removePois.add(poiList.get(i));
				}
			}

			poiList.removeAll(removePois);
		}

		private void populateSortedPoiPairs()
		{
			// A TreeMap orders the section titles by string order, so for categories "Food" and
			// "Art" the sections read Art then Food; within a section POIs keep the order of
			// mPois.
			TreeMap<String, List<PointOfInterest>> tempMap = new TreeMap<String, List<PointOfInterest>>();

			String sortedSectionHeader;
			for (PointOfInterest poi : mPois)
			{
				// Every order except category uses one section titled "All".
				sortedSectionHeader = "All";

				if (mViewSortOrder == ViewSortOrder.ViewSortOrder_Category)
					sortedSectionHeader = AppState.venue.findPoiCategoryById(poi.mPointOfInterestCategoryUid).title;

				if (tempMap.containsKey(sortedSectionHeader))
				{
					tempMap.get(sortedSectionHeader).add(poi);
				}
				else
				{
					List<PointOfInterest> list = new ArrayList<PointOfInterest>();
					list.add(poi);
					tempMap.put(sortedSectionHeader, list);
				}
			}

			for (Map.Entry<String, List<PointOfInterest>> entry : tempMap.entrySet())
			{
				mSortedPoiPairs.add(new Pair<String, List<PointOfInterest>>(entry.getKey(), entry.getValue()));
			}
		}

		@Override
		protected void onNextPageRequested(int page)
		{
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
		{
			// Only the first row of a section in category or alphabetical order shows its header;
			// distance order and all other rows hide it.
			if (displaySectionHeader && mViewSortOrder == ViewSortOrder.ViewSortOrder_Category)
			{
				view.findViewById(R.id.poi_list_item_header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView)view.findViewById(R.id.poi_list_item_header);
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
			}
			else if (displaySectionHeader && mViewSortOrder == ViewSortOrder.ViewSortOrder_Alphabet)
			{
				view.findViewById(R.id.poi_list_item_header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView)view.findViewById(R.id.poi_list_item_header);
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
			}
			else
			{
				view.findViewById(R.id.poi_list_item_header).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			// Recycled rows are reused as they are; only a missing row is inflated.
			if (row == null)
			{
				row = getLayoutInflater().inflate(R.layout.poi_list_item_content, null);
			}

			// Set the Text and Image for this row.
			TextView rowText = (TextView)row.findViewById(R.id.list_item_text);
			ImageView rowIcon = (ImageView)row.findViewById(R.id.list_item_icon);

			// Load the poi for this position and configure row text.
			PointOfInterest poi = getItem(position);
			rowText.setText(poi.title);

			// Load the icon image for this row.
			if (mHideIcons == false)
			{
				// A POI without an icon while others have one gets an invisible icon, keeping its
				// space so titles line up; when no POI has an icon the view is gone entirely.
				TWImage listTWImage = poi.getListIconImage();

				if (listTWImage != null)
				{
					// Bitmaps are cached by image file name; a miss decodes the image and caches
					// only a non-null result, so later rows with the same file skip decoding.
					Bitmap listIconBitmap = mListImageCache.get(listTWImage.mFileName);

					if(listIconBitmap == null){
						listIconBitmap = listTWImage.getImageAsBitmap();

						if (listIconBitmap != null)
						{
							mListImageCache.addBitmapToMemoryCache(listTWImage.mFileName, listIconBitmap);
						}
					}

					if (listIconBitmap != null)
					{
						rowIcon.setImageBitmap(listIconBitmap);
						rowIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						Log.e(LOG_TAG, "POI Icon Image not found.");
						rowIcon.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					Log.e(LOG_TAG, "POI Icon Image not found.");
					rowIcon.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				rowIcon.setVisibility(View.GONE);
			}

			return row;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha)
		{
			TextView lSectionHeader = (TextView)header;
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
			// Shifting alpha into the top byte gives black text at that opacity; for example 255
			// gives 0xFF000000, fully opaque black.
			lSectionHeader.setTextColor(alpha << 24);
			lSectionHeader.setShadowLayer(0, 0, 0, R.color.White);
		}

		@Override
		public int getPositionForSection(int section)
		{
			// Out-of-range sections are clamped to the first or last one; with sizes [3, 2, 4],
			// section 2 returns 3 + 2 = 5, and with no sections the loop does not run and 0 is
			// returned.
			if (section < 0) section = 0;
			if (section >= mSortedPoiPairs.size()) section = mSortedPoiPairs.size() - 1;
			int c = 0;
			for (int i = 0; i < mSortedPoiPairs.size(); i++)
			{
				if (section == i)
				{
					return c;
				}
				c += mSortedPoiPairs.get(i).second.size();
			}

			return 0;
		}

		/**
		 * Walks the sections adding up their sizes; with sizes [3, 2], position 4 falls in [3, 5)
		 * and gives section 1, while any position past the end gives -1.
		 */
		@Override
		public int getSectionForPosition(int position)
		{
			int c = 0;
			for (int i = 0; i < mSortedPoiPairs.size(); i++)
			{
				if (position >= c && position < c + mSortedPoiPairs.get(i).second.size())
				{
					return i;
				}
				c += mSortedPoiPairs.get(i).second.size();
			}

			return -1;
		}

		@Override
		public String[] getSections()
		{
			String[] res = new String[mSortedPoiPairs.size()];
			for (int i = 0; i < mSortedPoiPairs.size(); i++)
			{
				res[i] = mSortedPoiPairs.get(i).first;
			}

			return res;
		}

		/**
		 * The row count is the sum of all section sizes, so sections removed by a search disappear
		 * from the count as well.
		 */
		@Override
		public int getCount()
		{
			int res = 0;

			for (int i = 0; i < mSortedPoiPairs.size(); i++)
			{
				res += mSortedPoiPairs.get(i).second.size();
			}

			return res;
		}

		/**
		 * Uses the same walk as getSectionForPosition and returns the entry at the offset inside
		 * the section; with sizes [3, 2], position 4 is item 1 of section 1, and a position past
		 * the end gives null.
		 */
		@Override
		public PointOfInterest getItem(int position)
		{
			int c = 0;
			for (int i = 0; i < mSortedPoiPairs.size(); i++)
			{
				if (position >= c && position < c + mSortedPoiPairs.get(i).second.size())
				{
					return mSortedPoiPairs.get(i).second.get(position - c);
				}
				c += mSortedPoiPairs.get(i).second.size();
			}

			return null;
		}

		/**
		 * The id is the row position itself, so it changes whenever sorting or searching reorders
		 * the rows.
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}
	}

}
