/*
 * Lists venue previews in up to three titled sections (recently viewed, search results and nearby)
 * and starts loading whichever venue the user picks. On creation it shows the recent venues and
 * asks for a single location fix, guarded by a 10-second timeout. A fix queries the local database
 * for venues in range and fills the nearby section. A submitted query first goes to
 * GetVenueListForCodeTask, which fetches a venue list from the server using the query as a
 * directory; it then falls back to matching installation or venue names in the database, and
 * finally to GeocodeSearchTask, which turns an address into coordinates and reuses
 * populateListForLatLng. Tapping an entry, or a search with exactly one match, records it as
 * recent, sets the AppState server fields and starts LoadingActivity.
 */
package com.cyvara.android.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.foound.widget.AmazingAdapter;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.AutoUpdatingPreloadedFile;
import com.cyvara.android.DataManagement.Database;
import com.cyvara.android.DataManagement.FileManager;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.Installation;
import com.cyvara.android.CyvaRaObjects.TWLocationManager;
import com.cyvara.android.CyvaRaObjects.Venue;
import com.cyvara.android.CyvaRaObjects.VenuePreview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class GeoVenueListActivity extends CyvaRaListActivity {

	/** Fields for searching */
	private MenuItem mSearchItem;
	/**
	 * Both search fields stay null unless mSearchEnabled was true when the options menu was built,
	 * which is why onSearchRequested checks them before use.
	 */
	private SearchView mSearchView;
	
	/** Fields for location */
	private TWLocationManager mLocationManager;
	
	public final static String LOG_TAG = "INSTALLATION_LIST_ACTIVITY";
	/**
	 * Replaced from AppState in onCreate and onResume; populateListForLatLng checks its size to
	 * decide whether to show the empty-list message.
	 */
	private List<VenuePreview> mRecentVenuePreviews = new ArrayList<VenuePreview>();
	/**
	 * Counts onProviderDisabled callbacks; it is never reset, so the disabled dialog appears only
	 * when the count reaches exactly 2, not on later callbacks.
	 */
	private int disabledLocationProviders;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content, otherwise
		// Android throws, so this line must stay above the next one.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sectioned_list_activity);
		
		// Show users location is loading
		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
		setActionBarTitle("Select a Venue to Begin");
		
		mRecentVenuePreviews = AppState.getRecentVenuesList();
		// The adapter starts with only the recent section; the search and nearby sections are
		// added later by its setters.
		GeoVenueListAdapter listAdapter = new GeoVenueListAdapter(mRecentVenuePreviews);
		setListAdapter(listAdapter);
		
		setOnItemClickListener();
		

        // Initialize a location manager and start searching for location
		mLocationManager = new TWLocationManager(this);
		// Needs mLocationManager assigned on the line above; the list adapter is already set, so
		// populateListForLatLng can cast it when a fix arrives.
		searchUsersLocationAndDisplayVenues();		
		
	}

	/**
	 * Posts a delayed message to mLocationTimoutHandler first, then asks for one location update.
	 * If a fix arrives within 10 seconds the pending message is removed and the timeout message
	 * never shows; otherwise the handler stops the spinner and sets the empty text.
	 */
	private void searchUsersLocationAndDisplayVenues() {
		// start timout handler that calls error if timer runs out before success
		mLocationTimoutHandler.sendMessageDelayed(new Message(), 10000);
		mLocationManager.getSingleLocationUpdate(new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				disabledLocationProviders++;
				// Uses equality rather than >= so that a third or later disabled provider does not
				// open a second dialog.
				if (disabledLocationProviders == 2) {
					showLocationDisabledDialog("Location Sharing is Disabled", "CyvaRa is unable to find your location because you have disabled location sharing. Please enable location sharing for the best experience.");
				}
			}
			
			@Override
			public void onLocationChanged(Location location) {
				// Clearing every pending message on the handler cancels the 10-second timeout, so
				// the empty-list text is not set after real results arrive.
				mLocationTimoutHandler.removeCallbacksAndMessages(null);
				// Passing true sends the results to the nearby section rather than the search
				// section.
				populateListForLatLng(location.getLatitude(), location.getLongitude(), "Venues Near You: ", true);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// mSearchEnabled comes from the parent activity; when it is false no search item is added
		// and the menu still returns true so it is shown.
		if (mSearchEnabled == true) {
			mSearchView = new SearchView(getSupportActionBar().getThemedContext());
			mSearchView.setSubmitButtonEnabled(true);
			mSearchView.setQueryHint("Address or code");
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
					handleSearchForTerm(query);
					// Returning false leaves the SearchView to carry out its default submit action
					// after the search task is started.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});
			
			mSearchItem = menu.add("Search").setIcon(R.drawable.ic_action_search_dark)
					.setActionView(mSearchView);
			// The search view collapses to an icon and is always placed in the action bar instead
			// of the overflow menu.
			mSearchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}	

	@Override
	public boolean onSearchRequested() {
		// If search key is pressed and search view has appeared, set it in focus
		if (mSearchItem != null && mSearchView != null) {
			mSearchItem.expandActionView();
			mSearchView.requestFocus();
		}
		
		// Consumes the search key even when no search view exists, so no other search UI is
		// opened.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh recently viewed lists
		mRecentVenuePreviews = AppState.getRecentVenuesList();
		// The cast relies on onCreate having installed a GeoVenueListAdapter.
		GeoVenueListAdapter listAdapter = (GeoVenueListAdapter) getListAdapter();
		// Rebuilds the section list with the fresh recent venues first, while keeping any search
		// and nearby sections already shown.
		listAdapter.setRecentVenues(mRecentVenuePreviews);
		
	}
	
	/**
	 * Loads previews near the coordinates and places them in the nearby section when
	 * isCurrentLocation is true, otherwise in the search section under the given title. It returns
	 * true only when at least one preview was found; GeocodeSearchTask uses a false result to show
	 * its no-results dialog.
	 */
	public boolean populateListForLatLng(double latitude, double longitude,
			String title, boolean isCurrentLocation) {
		// Query database for venue previews nearby
		List<VenuePreview> previews = AppState.db.getVenuePreviewsInRange(latitude, longitude);
		int previewsFound = previews.size();
		
		// Populate list with venues near that lat lng
		GeoVenueListAdapter listAdapter = (GeoVenueListAdapter) getListAdapter();
		if (isCurrentLocation) {
			listAdapter.setGeoVenues(previews, title);
		}
		else {
			listAdapter.setSearchResultsVenues(title, previews);
		}
		
		// Stop showing users location is loading
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
		
		// Show no recents or nearby found if not
		if (mRecentVenuePreviews.size() == 0 && previews.size() == 0) {
			TextView emptyView = (TextView) findViewById(android.R.id.empty);
			emptyView.setText("No recent or nearby venues found. Try searching with a location or code above!");
		}
		
		if (previewsFound > 0) {
			return true;
		}
		else {
			return false;
		}
		
	}
	
	private void handleSearchForTerm(String query) {
		// Null or empty queries start no task.
		if (query != null && !query.equals("")) {
			new GetVenueListForCodeTask(query, this).execute();
		}
	}
	
	private void showSearchedVenues(String title, List<VenuePreview> previews) {
		GeoVenueListAdapter listAdapter = (GeoVenueListAdapter) getListAdapter();
		listAdapter.setSearchResultsVenues(title, previews);
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, here the one
	 * building the activity, so handleMessage can touch views. It runs only if the timeout message
	 * was not removed by onLocationChanged.
	 */
	private Handler mLocationTimoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
			
			// update list view to let users know that list is empty
			TextView emptyView = (TextView) findViewById(android.R.id.empty);
			emptyView.setText("No recent or nearby venues found. Try searching with a location or code above!");
		}
	};
	
	
	/**
	 * Flattens an ordered list of (title, previews) pairs into one run of list positions. Each
	 * setter sorts the incoming list in place, rebuilds mSortedVenuePairs in the order recent,
	 * search, nearby (skipping null pairs), and calls notifyDataSetChanged. Position lookups walk
	 * the pairs and add up their sizes.
	 */
	private class GeoVenueListAdapter extends AmazingAdapter {

		Pair<String, List<VenuePreview>> mRecentVenuesPair;
		Pair<String, List<VenuePreview>> mNearbyVenuesPair;
		Pair<String, List<VenuePreview>> mSearchVenuesPair;
		/**
		 * Order of this list sets both the section order and the position ranges used by every
		 * lookup below.
		 */
		List<Pair<String, List<VenuePreview>>> mSortedVenuePairs = new ArrayList<Pair<String, List<VenuePreview>>>();
		
		public GeoVenueListAdapter(List<VenuePreview> recentVenues) {
			// Sorts the caller's list in place, so VenuePreview must be Comparable.
			Collections.sort(recentVenues);
			mRecentVenuesPair = new Pair<String, List<VenuePreview>>("Recently Viewed Venues: ", recentVenues);
			
			mSortedVenuePairs.add(mRecentVenuesPair);
		}
		
		@Override
		protected void onNextPageRequested(int page) {
			
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			// The list asks for a header only on a section's first row; on other rows the header
			// view is hidden so recycled rows don't keep a stale title.
			if (displaySectionHeader) {
				view.findViewById(R.id.venue_list_item_header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView) view.findViewById(R.id.venue_list_item_header);
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.venue_list_item_header).setVisibility(View.GONE);
			}			
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			if (res == null) {
				// Inflates a new row only when there is no recycled view to reuse.
				res = getLayoutInflater().inflate(R.layout.venue_list_item_content, null);
			}
			
			TextView title = (TextView) res.findViewById(R.id.venue_list_item_content_text);
			
			// Get the preview at this position
			VenuePreview venuePreview = getItem(position);
			title.setText(venuePreview.getName());
			
			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView)header;
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
			// Shifting alpha into the top byte gives black at that opacity: 255 yields 0xFF000000
			// (opaque black) and 128 yields 0x80000000 (half-transparent black).
			lSectionHeader.setTextColor(alpha << 24);
		}

		@Override
		public int getPositionForSection(int section) {
            // Clamps the section into range. With section sizes 3, 5 and 2, section 2 returns 3 +
            // 5 = 8, and section 7 is clamped to 2 and also returns 8. With no sections, section
            // becomes -1, the loop never matches, and the method returns 0.
            if (section < 0) section = 0;
            if (section >= mSortedVenuePairs.size()) section = mSortedVenuePairs.size() - 1;
            int c = 0;
            for (int i = 0; i < mSortedVenuePairs.size(); i++) { 
                    if (section == i) { 
                            return c;
                    }
                    c += mSortedVenuePairs.get(i).second.size();
            }
            return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
            // Walks the sections with c as each section's first position. With sizes 3, 5 and 2,
            // position 4 falls in [3, 8) and returns 1; position 10 matches no section and returns
            // -1.
            int c = 0;
            for (int i = 0; i < mSortedVenuePairs.size(); i++) {
                    if (position >= c && position < c + mSortedVenuePairs.get(i).second.size()) {
                            return i;
                    }
                    c += mSortedVenuePairs.get(i).second.size();
            }
            return -1;
		}

		@Override
		public String[] getSections() {
			String[] res = new String[mSortedVenuePairs.size()];
			for (int i = 0; i < mSortedVenuePairs.size(); i++) {
				res[i] = mSortedVenuePairs.get(i).first;
			}
			return res;
		}

		/**
		 * Total rows equal the sum of every section's size, with no extra rows for headers, since
		 * headers are drawn inside item views.
		 */
		public int getCount() {
            int res = 0;
            for (int i = 0; i < mSortedVenuePairs.size(); i++) {
                    res += mSortedVenuePairs.get(i).second.size();
            }
            return res;
		}

		public VenuePreview getItem(int position) {
            int c = 0;
            for (int i = 0; i < mSortedVenuePairs.size(); i++) {
                    if (position >= c && position < c + mSortedVenuePairs.get(i).second.size()) {
                            // position - c is the offset inside the matching section: with sizes
                            // 3, 5 and 2, position 4 returns the second preview of section 1.
                            return mSortedVenuePairs.get(i).second.get(position - c);
                    }
                    c += mSortedVenuePairs.get(i).second.size();
            }
            // Positions beyond getCount return null.
            return null;
		}

		public long getItemId(int position) {
			// The flat position doubles as the id, so ids change whenever sections are rebuilt.
			return position;
		}
		
		
		/**
		 * Recent venues always form the first section; the existing search and nearby pairs follow
		 * if present.
		 */
		public void setRecentVenues(List<VenuePreview> recentVenues) {
			Collections.sort(recentVenues);
			mSortedVenuePairs = new ArrayList<Pair<String, List<VenuePreview>>>();
			mRecentVenuesPair = new Pair<String, List<VenuePreview>>("Recently Viewed Venues: ", recentVenues);
			mSortedVenuePairs.add(mRecentVenuesPair);
			
			if (mSearchVenuesPair != null) {
				mSortedVenuePairs.add(mSearchVenuesPair);
			}
			if (mNearbyVenuesPair != null) {
				mSortedVenuePairs.add(mNearbyVenuesPair);
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Replaces any earlier nearby section and always appends it last, after the recent and
		 * search sections.
		 */
		public void setGeoVenues(List<VenuePreview> geoVenues, String subtitle) {
			// Add to list of sorted venues
			Collections.sort(geoVenues);
			mSortedVenuePairs = new ArrayList<Pair<String, List<VenuePreview>>>();
			mNearbyVenuesPair = new Pair<String, List<VenuePreview>>(subtitle, geoVenues);
			if (mRecentVenuesPair != null) {
				mSortedVenuePairs.add(mRecentVenuesPair);
			}
			if (mSearchVenuesPair != null) {
				mSortedVenuePairs.add(mSearchVenuesPair);				
			}
			mSortedVenuePairs.add(mNearbyVenuesPair);
			notifyDataSetChanged();
		}
		
		/**
		 * Replaces any earlier search section and keeps it between recent and nearby.
		 */
		public void setSearchResultsVenues(String subtitle, List<VenuePreview> previews) {
			Collections.sort(previews);
			mSortedVenuePairs = new ArrayList<Pair<String, List<VenuePreview>>>();
			mSearchVenuesPair = new Pair<String, List<VenuePreview>>(subtitle, previews);
			if (mRecentVenuesPair != null) {
				mSortedVenuePairs.add(mRecentVenuesPair);
			}
			mSortedVenuePairs.add(mSearchVenuesPair);
			if (mNearbyVenuesPair != null) {
				mSortedVenuePairs.add(mNearbyVenuesPair);				
			}
			
			notifyDataSetChanged();			

		}
		
	}
	
	/**
	 * Geocodes the query off the UI thread and keeps at most one address. onPostExecute then lists
	 * venues near that address, or shows a no-results dialog.
	 */
	private class GeocodeSearchTask extends AsyncTask<Void, Void, Void> {
		
		String mQuery = "";
		List<Address> mResultAddresses;
		GeoVenueListActivity mActivity;
		
		public GeocodeSearchTask(GeoVenueListActivity context, String query) {
			mActivity = context;
			mQuery = query;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			Geocoder geocoder = new Geocoder(mActivity);
			// An IOException leaves mResultAddresses null; the error dialog is posted to the UI
			// thread because doInBackground runs on a worker thread.
			try {
				mResultAddresses = geocoder.getFromLocationName(mQuery,1);
			} catch (IOException e) {
				// Show error dialog here, on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showErrorDialog("An Error Has Occurred", "An unexpected error occurred while processing your search. Please make sure you have an internet connection and try again.");
					}
				});
				
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
			
			// A null result means the IO error dialog has already been shown, so nothing more is
			// done here.
			if (mResultAddresses != null) {
				if (mResultAddresses.size() > 0) {
					Address resultAddress = mResultAddresses.get(0);
					// A false return means the address was found but the database has no venues in
					// range of it.
					if (!populateListForLatLng(resultAddress.getLatitude(), resultAddress.getLongitude(), "Venues found near " + mQuery + ":", false)) {
						showErrorDialog("No Results Found", "No results were found for your search: " + mQuery + ". Please try another search term.");
					}					
				}
				else {
					showErrorDialog("No Results Found", "No results were found for your search: " + mQuery + ". Please try another search term.");
				}
			}
			
		}
		
	}
	
	/**
	 * Treats the query as a server directory code and downloads VenueList.json from it on a worker
	 * thread. onPostExecute turns the result into previews or falls back to name matching, and
	 * then to geocoding.
	 */
	private class GetVenueListForCodeTask extends AsyncTask<Void, Void, Boolean> {
		
		private String mCodeString = "";
		private GeoVenueListActivity mActivity;
		private List<Venue> mVenues = new ArrayList<Venue>();
		
		public GetVenueListForCodeTask(String codeString, GeoVenueListActivity activity) {
			mCodeString = codeString;
			mActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean fetchVenueListSuccess = false;
			try {
				// For a query "abc" the file is looked up under AppState.serverBaseURL + "/abc/".
				AutoUpdatingPreloadedFile venueListFile = FileManager.autoUpdatingPreloadedFile("VenueList.json", AppState.serverBaseURL + "/" + mCodeString + "/", false);
				// The download runs synchronously here; the file is parsed only when this reports
				// success.
				fetchVenueListSuccess = venueListFile.syncCheckForUpdate();
				if (fetchVenueListSuccess) {
					// Parse the file
					mVenues = Database.loadVenueList(venueListFile.preloadedFile);			
				}
			} catch (JSONException e) {
				// Any JSON or IO failure returns false, which sends onPostExecute to the
				// name-matching branch.
				fetchVenueListSuccess = false;
			} catch (IOException e) {
				fetchVenueListSuccess = false;
			}
			return fetchVenueListSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
			
			// Check to see if the code entered was an installation name
			if (result == true && mVenues.size() > 0) {
				// The installation is looked up using the code as its root directory, and its
				// rootDir is passed along when the venues are converted to previews.
				Installation installation = AppState.db.getInstallationByRootDir(mCodeString);
				List<VenuePreview> matchedVenues = Venue.getAsVenuePreviews(mVenues, installation.rootDir);
				if (matchedVenues.size() > 0) {
					// Exactly one match launches that venue at once; two or more are shown as a
					// search-results section.
					if (matchedVenues.size() == 1) {
						launchVenue(matchedVenues.get(0));						
					}
					else {
						showSearchedVenues("Venues that match code: " + mCodeString, matchedVenues);
					}
				}
				else {
					// A code that downloaded venues but produced no previews is then matched
					// against installation or venue names in the local database.
					List<VenuePreview> matchedInstallationVenues = AppState.db.getVenuePreviewsThatMatchInstOrVenueName(mCodeString);
					if (matchedInstallationVenues.size() > 0) {
						if (matchedInstallationVenues.size() == 1) {
							launchVenue(matchedInstallationVenues.get(0));
						}
						else {
							showSearchedVenues("Venues that match code: " + mCodeString, matchedInstallationVenues);
						}
					}
					else {
						
						// Otherwise, complete the geocode task for an address search
						new GeocodeSearchTask(mActivity, mCodeString).execute();
						
					}
				}
			}
			// Otherwise, the code did not return any venues
			else {
				// Also check to see if the code entered matched an installation or venue name
				List<VenuePreview> matchedInstallationVenues = AppState.db.getVenuePreviewsThatMatchInstOrVenueName(mCodeString);
				// Same name-match order as above: one match launches the venue, several are
				// listed, none falls through to the address search.
				if (matchedInstallationVenues.size() > 0) {
					if (matchedInstallationVenues.size() == 1) {
						launchVenue(matchedInstallationVenues.get(0));
					}
					else {
						showSearchedVenues("Venues that match code: " + mCodeString, matchedInstallationVenues);
					}
				}
				else {
					
					// Otherwise, complete the geocode task for an address search
					new GeocodeSearchTask(mActivity, mCodeString).execute();
					
				}
			}
		}
	}
	
	/**
	 * Records the venue as recent, points AppState at its installation and venue directory,
	 * derives the server URL and preloaded-files path, then opens LoadingActivity.
	 */
	private void launchVenue(VenuePreview venuePreview) {
		// Open up the selected venues list. First store the venue in recentVenues
		AppState.storeRecentVenue(venuePreview);
		// AppState.installation is read on the next lines, so the installation is selected from
		// the preview's root directory before that happens.
		AppState.setInstallationByRootDir(venuePreview.getInstallationRootDir());
		
		// Set the server variables
		AppState.serverInstallationName = AppState.installation.rootDir;
		AppState.serverVenueName = venuePreview.getVenueDirectory();
		
		// Get full server url 
		AppState.serverFullURL = AppState.createServerFullURL();
		AppState.preloadedFilesPath = AppState.createPreloadedFilePath();
        						
		// Launch loading activity
        Intent loadingActivityIntent = new Intent(this, LoadingActivity.class);
        startActivity(loadingActivityIntent);
	}
	
	/**
	 * Shows a dialog whose single neutral button only dismisses it.
	 */
	public void showErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {							
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * The positive button opens the system location-source settings screen; the negative button
	 * just closes the dialog.
	 */
	public void showLocationDisabledDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("Edit Settings", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		builder.show();
	}

	private void setOnItemClickListener() {
		final ListView theListView = getListView();
		theListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// getItemAtPosition goes through the adapter's getItem, so position counts across
				// all sections in the order recent, search, nearby.
				VenuePreview venuePreviewClicked = (VenuePreview) theListView.getItemAtPosition(position);
				launchVenue(venuePreviewClicked);
			}
		});
	}

}
