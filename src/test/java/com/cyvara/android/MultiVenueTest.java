/*
 * Runs the launcher in multi-venue mode, where an InstallationList.json working copy lists
 * installations and their venue previews. Each launch writes that file with a chosen modification
 * time, sets the GPS provider and opens the geo venue list. The list's rows are then read through
 * AppHost.describe after a simulated fix near Hyannis. The tests cover when the list is fetched
 * again, nearby and recent venue rows, searches by code, name and address, and picking a venue
 * through to its menu. They also cover the Database and VenuePreview range and name-match rules.
 * AppState statics outlive each test's application, so they are reset before every test.
 */
package com.cyvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.widget.SearchView;
import com.cyvara.android.Activities.GeoVenueListActivity;
import com.cyvara.android.Activities.LoadingActivity;
import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.CyvaRaObjects.Installation;
import com.cyvara.android.CyvaRaObjects.VenuePreview;
import com.cyvara.android.DataManagement.Database;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Multi-venue mode: the launcher given an InstallationList.json working copy, stored as the app stores a download. */
@RunWith(RobolectricTestRunner.class)
public class MultiVenueTest {

	/**
	 * Venue previews written in single-quoted JSON; installation swaps every single quote for a
	 * double quote, so names must not contain apostrophes.
	 */
	private static final String ARTS = "{'name':'Cape Cod Arts Center','lat':41.6525,'long':-70.2881,'venueDirectory':'arts'}";
	private static final String DUNES = "{'name':'Dune Shack','lat':42.0584,'long':-70.1836,'venueDirectory':'ptown'}";
	private static final String CAPE_COD = list("Cape Cod", ARTS);

	/** Robolectric's ShadowGeocoder answers only the listener form of getFromLocationName on SDK 33+. */
	@Implements(Geocoder.class)
	public static class NamedGeocoder {
		/**
		 * Returned for every name; a test sets it before the search that needs it, and it is null
		 * until then.
		 */
		static List<Address> sFound;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return sFound;
		}
	}

	private LocationManager mLocation;

	@Before
	public void freshProcess() {
		// These AppState fields are static and survive from an earlier test, so recent venues and
		// the chosen installation are cleared.
		AppState.recentVenuesMap = new JSONObject();
		AppState.installation = null;
		mLocation = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static String installation(String name, String rootDir, String previews) {
		// The previews' single quotes are replaced together with the rest of the text, producing
		// valid JSON.
		return ("{'installation':{'uid':1,'name':'" + name + "','description':'','rootDir':'" + rootDir
				+ "','venuePreviews':[" + previews + "]}}").replace('\'', '"');
	}

	private static String list(String name, String previews) {
		// Every list built here has one installation, with rootDir capecod.
		return "[" + installation(name, "capecod", previews) + "]";
	}

	private GeoVenueListActivity launch(String installationList, long modified, boolean gps) throws Exception {
		File working = RuntimeEnvironment.getApplication().getFileStreamPath("InstallationList.json");
		Files.write(working.toPath(), installationList.getBytes());
		// The file's modification time decides whether the launcher fetches a newer list or keeps
		// this copy.
		working.setLastModified(modified);
		shadowOf(mLocation).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		// next returns the activity the launcher started, which in this mode is the geo venue
		// list.
		return (GeoVenueListActivity) AppHost.next(AppHost.launch());
	}

	private String rowsInHyannis(GeoVenueListActivity geo) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.65);
		here.setLongitude(-70.28);
		shadowOf(mLocation).simulateLocation(here);
		AppHost.idle();
		// Drops the first line of the description and keeps only the venue rows.
		return AppHost.describe(geo).split("\n", 2)[1];
	}

	private static void await(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) AppHost.idle();
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void installationListIsFetchedWhenNewerElseTheLocalCopyIsUsed() throws Exception {
		// A working copy with an old modification time is replaced by the fetched list, whose
		// installation is named Cape Cod; a current copy is kept, so its own name shows.
		launch(list("Old Cape", ARTS), 1000, true);
		assertEquals("Cape Cod", AppState.db.installationList.get(0).title);
		launch(list("Local Cape", ARTS), System.currentTimeMillis(), true);
		assertEquals("Local Cape", AppState.db.installationList.get(0).title);
	}

	@Test
	public void nearbyVenuesOrADialogWhenLocationIsOff() throws Exception {
		launch(CAPE_COD, System.currentTimeMillis(), false);
		// With GPS off, the launcher asks for location instead of listing venues.
		assertEquals("Location Sharing is Disabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		GeoVenueListActivity geo = launch(list("Cape Cod", ARTS + "," + DUNES), System.currentTimeMillis(), true);
		// Only the arts venue is near the fix, so the Dune Shack row is left out.
		assertEquals("  - Venues Near You:  | Cape Cod Arts Center\n", rowsInHyannis(geo));
	}

	@Test
	@Config(shadows = NamedGeocoder.class)
	public void searchByCodeOrAddress() throws Exception {
		final GeoVenueListActivity geo = launch(CAPE_COD, System.currentTimeMillis(), true);
		RoboMenu menu = new RoboMenu(geo);
		// Builds the options menu into a RoboMenu so the search view inside its first item can be
		// reached.
		geo.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		SearchView search = (SearchView) ((ViewGroup) menu.getItem(0).getActionView()).getChildAt(0);

		// An empty query neither shows a dialog nor starts an activity.
		search.setQuery("", true);
		AppHost.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(geo).getNextStartedActivity());

		NamedGeocoder.sFound = new ArrayList<Address>();
		search.setQuery("Nowhere", true);
		// The geocoder answers with an empty list, so the search reports no results in a dialog.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No results were found for your search: Nowhere. Please try another search term.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Address hyannis = new Address(Locale.US);
		hyannis.setLatitude(41.65);
		hyannis.setLongitude(-70.28);
		NamedGeocoder.sFound = Arrays.asList(hyannis);
		search.setQuery("Hyannis", true);
		// An address that is found lists the venues near it under a heading naming the search.
		await(() -> AppHost.describe(geo).contains("Venues found near Hyannis: | Cape Cod Arts Center"));

		// A query equal to an installation's rootDir picks that installation: LoadingActivity
		// starts, VenueList.json is written, and the full server URL is built from the rootDir and
		// the venue directory.
		search.setQuery("capecod", true);
		assertEquals(LoadingActivity.class.getName(), AppHost.nextIntent(geo).getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("VenueList.json").exists());
		assertEquals(AppState.serverBaseURL + "/capecod/arts/publishedData/", AppState.serverFullURL);
	}

	@Test
	public void pickedVenueReachesItsMenuAndIsRecentAfterARestart() throws Exception {
		// Loads the single-venue app first, so that POI 103 can be marked a favourite there.
		AppHost.follow(AppHost.next(AppHost.launch()), MenuListActivity.class); // single-venue mode first
		AppState.venue.findPoiById(103).setIsFavorite(true);
		GeoVenueListActivity geo = launch(CAPE_COD, System.currentTimeMillis(), true);
		rowsInHyannis(geo);
		// Picks the first row, which is the nearby arts venue.
		geo.getListView().performItemClick(null, 0, 0);
		AppHost.follow(AppHost.next(geo), MenuListActivity.class);
		assertEquals("capecod", AppState.installation.rootDir);
		assertEquals("Cape Cod Arts Center", AppState.venue.title);
		assertFalse(AppState.venue.findPoiById(103).isFavorite()); // the installation's venue has no favourites stored

		// Clearing the in-memory map leaves only the stored copy, so a recent row after relaunch
		// shows the venue was persisted.
		AppState.recentVenuesMap = new JSONObject();
		geo = launch(CAPE_COD, System.currentTimeMillis(), true);
		assertEquals("  - Recently Viewed Venues:  | Cape Cod Arts Center\n  - Venues Near You:  | Cape Cod Arts Center\n",
				rowsInHyannis(geo));
	}

	@Test
	public void rangeAndNameMatchRules() throws Exception {
		Database db = new Database();
		db.installationList = Installation.buildFromJSONArray(new JSONArray("[" + installation("Cape Cod", "capecod", ARTS + "," + DUNES)
				+ "," + installation("Boston", "boston", "{'name':'Harbor Gallery','lat':42.36,'long':-71.05,'venueDirectory':'harbor'}") + "]"));
		VenuePreview arts = db.installationList.get(0).mVenuePreviewList.get(0);
		// The range limit lies between 23.5 and 26.3 miles from the venue's point.
		assertTrue(arts.isInRangeOfLocation(41.9925, -70.2881)); // 23.5 miles north
		assertFalse(arts.isInRangeOfLocation(42.0325, -70.2881)); // 26.3 miles

		// Matching ignores case and checks the installation name, the venue name and the venue
		// directory: CAPE matches both Cape Cod venues through their installation, gallery matches
		// a venue name, and ptown matches a directory.
		assertEquals("[Cape Cod Arts Center, Dune Shack]", names(db.getVenuePreviewsThatMatchInstOrVenueName("CAPE")));
		assertEquals("[Harbor Gallery]", names(db.getVenuePreviewsThatMatchInstOrVenueName("gallery")));
		assertEquals("[Dune Shack]", names(db.getVenuePreviewsThatMatchInstOrVenueName("ptown")));
		assertEquals("[]", names(db.getVenuePreviewsThatMatchInstOrVenueName("Nowhere")));
	}

	private static String names(List<VenuePreview> previews) {
		List<String> names = new ArrayList<String>();
		for (VenuePreview preview : previews) names.add(preview.getName());
		return names.toString();
	}

	@Test
	public void recentVenueRoundTripKeepsItsPlace() throws Exception {
		VenuePreview arts = Installation.buildFromJSONArray(new JSONArray(CAPE_COD)).get(0).mVenuePreviewList.get(0);
		// Storing the same venue twice keeps only one entry.
		AppState.storeRecentVenue(arts);
		AppState.storeRecentVenue(arts);
		AppState.recentVenuesMap = new JSONObject();
		// Memory is cleared and reloaded from storage, so the count and the guid come from the
		// persisted form.
		AppState.restoreRecentVenuesList();
		assertEquals(1, AppState.getRecentVenuesList().size());
		VenuePreview recent = AppState.getRecentVenuesList().get(0);
		// The guid joins the installation's rootDir and the venue directory.
		assertEquals("capecod/arts", recent.getGuid());
		// The restored preview keeps its position, so range checks still hold on both sides of the
		// limit.
		assertTrue(recent.isInRangeOfLocation(41.6525, -69.8381)); // 23.2 miles east
		assertFalse(recent.isInRangeOfLocation(41.6525, -70.8081)); // 26.8 miles west
	}
}
