/*
 * Drives the points-of-interest screens of the running app under Robolectric, starting each test
 * from the menu that AppHost reaches after launch. Screens are opened from cyvara URIs through
 * TWUtilities. Lists are checked as compact strings built by list(): the adapter's section names,
 * then the oids of its rows in order. Detail screens are checked by finding views by type and text
 * with find(), and by the intents their clicks start. Some tests add points to AppState.venue with
 * addPoi or change AppState fields, and later assertions in the same test rely on those changes.
 */
package com.cyvara.android.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.widget.SearchView;
import com.android.internal.view.menu.ActionMenuItemView;
import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.Activities.PoiDetailActivity;
import com.cyvara.android.Activities.PoiListActivity;
import com.cyvara.android.AppHost;
import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaObjects.CyvaRaAudioPlayer;
import com.cyvara.android.CyvaRaObjects.PointOfInterest;
import com.cyvara.android.CyvaRaObjects.TWLocationManager;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.R;
import com.foound.widget.AmazingAdapter;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Points of interest from the menu: list, search, sorts, filters, detail, favourites, notes and rating. */
@RunWith(RobolectricTestRunner.class)
public class PoiTest {

	/**
	 * Expected list() strings. BOTH is the two section names; ALL is the default full list, with
	 * 101, 105 and 102 in the first section and 104, 106 and 103 in the second, as the map-1 and
	 * category-12 lists show.
	 */
	private static final String BOTH = "[Galleries & Studios, Garden & Cafe] ", ALL = BOTH + "101 105 102 104 106 103";
	/**
	 * The menu screen each test starts from, set by startFromMenu.
	 */
	private MenuListActivity mMenu;

	@Before
	public void startFromMenu() {
		// the shadow MediaPlayer must know the data source: the shipped mp3's asset fd
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		// Launch, then the next screen, then following on to MenuListActivity lands on the menu.
		mMenu = AppHost.follow(AppHost.next(AppHost.launch()), MenuListActivity.class);
	}

	@Test
	public void menuOpensTheListInCategorySectionsAndARowOpensItsDetail() {
		// Menu row 0 opens the POI list.
		shadowOf(mMenu.getListView()).performItemClick(0);
		PoiListActivity list = (PoiListActivity) AppHost.next(mMenu);
		assertEquals("Points of Interest", list.getSupportActionBar().getTitle());
		assertEquals(ALL, list(list));
		assertTrue(AppHost.describe(list).contains("- Garden & Cafe | Dune Cafe\n"));

		// Row 3 of 101 105 102 104 106 103 is 104, Dune Cafe, and that row opens its detail.
		shadowOf(list.getListView()).performItemClick(3);
		assertEquals("Dune Cafe", text(AppHost.next(list), R.id.detail_title));
	}

	@Test
	public void detailShowsThePoiPlaysItsAudioAndOpensItsLinksEventsAndMap() {
		Activity detail = open("cyvara://poi/101");
		assertEquals("Harbor Light Gallery", text(detail, R.id.detail_title));
		assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.poi_description))
				.getLastLoadDataWithBaseURL().data.contains("Our main gallery"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_header_image).getVisibility());
		// Opening the detail starts its audio at once.
		assertTrue(CyvaRaAudioPlayer.getInstance().isPlaying());
		assertTrue(AppHost.describe(detail).contains("Schedule\n  Summer Members' Show"));

		// Each link row is found by the start of its text and yields the data of the activity it
		// started. The cyvara link to 102 carries a query.
		assertTrue(clickThrough(detail, "Print Studio upstairs").startsWith("cyvara://poi/102?"));
		assertEquals("http://capecodarts.example.com/gallery", clickThrough(detail, "Gallery website"));
		assertEquals("tel:508-555-0142", clickThrough(detail, "Call the front desk"));
		assertTrue(clickThrough(detail, "3 Harbor Road, Hyannis").startsWith("geo:41.6535,-70.2832"));
		assertTrue(clickThrough(detail, "About the Arts").startsWith("cyvara://html?file=about.html"));
		assertTrue(clickThrough(detail, "Summer Members' Show: Ope").startsWith("cyvara://calendarevent/201"));

		// The Map action's intent is read only after the main looper has idled for one second.
		action(detail, "Map").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(AppHost.nextIntent(detail).getData().toString().startsWith("cyvara://map/1?poiID=101"));

		// Opened on its own, poi 102 finishes at once and starts a screen for path /101, the point
		// whose detail links to it.
		Activity child = open("cyvara://poi/102");
		assertTrue(child.isFinishing());
		assertEquals("/101", AppHost.nextIntent(child).getData().getPath());
	}

	@Test
	public void headerImagesAudioButtonAndImmediateRedirect() throws Exception {
		String url = "http://localhost:8089/precache/capecod/arts/publishedData/harbor_light.png";
		// Point 107 has two file header images and an object link marked immediateRedirect. The
		// JSON uses single quotes, which org.json accepts.
		addPoi(107, "{'type':'File','object':'harbor_light.png'},{'type':'File','object':'icon_gallery.png'}",
				"{'type':'File','object':'welcome_tour.mp3','title':'Tour'},{'type':'URL','object':'http://x.example.com','immediateRedirect':true}");
		// Point 108 has one header image fetched by URL and a phone link.
		addPoi(108, "{'type':'URL','object':'" + url + "'}",
				"{'type':'File','object':'welcome_tour.mp3','title':'Tour'},{'type':'URL','object':'tel:508-555-0199','title':'Call us'}");

		Activity several = open("cyvara://poi/107");
		ViewGroup scroll = (ViewGroup) several.findViewById(R.id.detail_header_image_scroll);
		assertEquals(View.VISIBLE, scroll.getVisibility());
		// The two header images go into a scroll view whose first child holds both.
		assertEquals(2, ((ViewGroup) scroll.getChildAt(0)).getChildCount());
		// The immediate-redirect link is started on open, with its address in the url query
		// parameter, and the detail finishes.
		assertEquals("http://x.example.com", AppHost.nextIntent(several).getData().getQueryParameter("url"));
		assertTrue(several.isFinishing());
		TextView tour = button(several, "Tour");
		// The Tour button toggles the shared player: the first tap plays, the second pauses, and
		// the label then says so.
		tour.performClick();
		assertTrue(CyvaRaAudioPlayer.getInstance().isPlaying());
		tour.performClick();
		assertFalse(CyvaRaAudioPlayer.getInstance().isPlaying());
		assertEquals("Tour\nPaused... Tap to Resume", tour.getText().toString());

		Activity one = open("cyvara://poi/108");
		View image = one.findViewById(R.id.detail_header_image);
		// The URL image loads asynchronously, so this polls up to 200 idles until it is visible.
		for (int i = 0; i < 200 && image.getVisibility() != View.VISIBLE; i++) AppHost.idle();
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals("tel:508-555-0199", clickThrough(one, "Call us"));

		// a screen that is gone is no longer told of the player's changes
		ActivityController<PoiDetailActivity> gone = Robolectric.buildActivity(PoiDetailActivity.class, one.getIntent()).setup();
		TextView goneTour = button(gone.get(), "Tour");
		goneTour.performClick();
		gone.pause().stop().destroy();
		tour = button(one, "Tour");
		tour.performClick();
		// After the other screen's tap, the destroyed screen's label still says Playing, which
		// shows it no longer gets the player's updates.
		assertEquals("Tour\nPlaying... Tap to Pause", goneTour.getText().toString());
	}

	@Test
	public void favouriteIsKeptPerVenueAcrossRestartsAndFiltersTheList() throws Exception {
		// button matches by text prefix, so the label must begin with Add as Favorite.
		TextView favourite = button(open("cyvara://poi/103"), "Add as Favorite");
		favourite.performClick();
		assertEquals("Favorited. Tap to Remove.", favourite.getText().toString());

		AppState.favoriteTWObjectMap = new JSONObject(); // restart: memory empty, the launch reads the prefs
		AppHost.follow(AppHost.next(AppHost.launch()), MenuListActivity.class);
		// After the relaunch only 103, the point favourited above, comes back, in its Garden &
		// Cafe section.
		assertEquals("[Garden & Cafe] 103", ids("?filter=favorites"));
		button(open("cyvara://poi/103"), "Favorited. Tap to Remove.").performClick();
		Activity none = open("cyvara://poiList?filter=favorites");
		// With no favourites there are no sections and no rows, so list() gives empty brackets
		// followed by a space.
		assertEquals("[] ", list(none));
		assertEquals("There's nothing here.", text(none, android.R.id.empty));
	}

	@Test
	public void notesAndRatingAreKeptAndTheButtonIconFollowsTheRating() throws Exception {
		Activity detail = open("cyvara://poi/104");
		TextView rateIt = button(detail, "Rate It");
		// Before any rating, the button's icon matches the no-rating star asset at the one sampled
		// pixel.
		assertEquals(pixel("NoRatingStarWithText.png"), iconPixel(rateIt));
		rateIt.performClick();
		Activity notes = AppHost.next(detail);
		assertEquals("Dune Cafe", text(notes, R.id.notes_title));
		((EditText) notes.findViewById(R.id.notes_edit_text)).setText("Try the chowder");
		((RatingBar) notes.findViewById(R.id.rating_bar)).setRating(4);
		// Finishing the notes screen and then idling is the only step between the edits and the
		// reopened detail, which shows them kept.
		notes.finish();
		AppHost.idle();

		detail = open("cyvara://poi/104");
		// A rating of 4 switches the icon to the four-star asset.
		assertEquals(pixel("4StarWithText.png"), iconPixel(button(detail, "Rate It")));
		button(detail, "Rate It").performClick();
		notes = AppHost.next(detail);
		assertEquals("Try the chowder", text(notes, R.id.notes_edit_text));
		assertEquals(4f, ((RatingBar) notes.findViewById(R.id.rating_bar)).getRating(), 0f);

		// the tag turns the rating off, the notes stay
		addPoi(109, "", "");
		// The tag is set after the point is built, and the detail then has a button reading My
		// Notes.
		AppState.venue.findPoiById(109).setTag("#DisableUserRating#");
		assertNotNull(button(open("cyvara://poi/109"), "My Notes"));
	}

	@Test
	public void sortOrdersFromTheNavigationList() {
		// Navigation items follow the sortOrderOptions order: 0 is alphabet, 1 is category and 2
		// is proximity.
		SherlockListActivity list = open("cyvara://poiList?sortOrderOptions=alphabet,category,proximity");
		// Alphabetical order puts every row under a single All section.
		assertEquals("[All] 104 106 101 105 102 103", sortBy(list, 0));
		assertEquals(ALL, sortBy(list, 1));

		// AppState keeps the first test's location manager: give it this test's application
		AppState.locationManager = new TWLocationManager(RuntimeEnvironment.getApplication());
		// With both providers switched off, proximity sorting cannot get a location.
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals("[All] 104 106 101 105 102 103", sortBy(list, 2)); // falls back to alphabet
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to find your location"));

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on, proximity is selected again and waits for a fix. The simulated fix below
		// then orders the rows by distance from 41.6489,-70.2766.
		sortBy(list, 2);
		Location boardwalk = new Location(LocationManager.GPS_PROVIDER);
		boardwalk.setLatitude(41.6489);
		boardwalk.setLongitude(-70.2766);
		shadowOf(locations).simulateLocation(boardwalk);
		AppHost.idle();
		// Nearest first: 106, then 104, 103, 105 and 102, with 101 last.
		assertEquals("[All] 106 104 103 105 102 101", list(list));
	}

	@Test
	public void searchNarrowsTheRowsAndKeepsAMatchingSection() {
		Activity list = open("cyvara://poiList");
		// Search is an action view. After idling, its SearchView is found among the window's
		// views.
		action(list, "Search").performClick();
		AppHost.idle();
		SearchView search = find(list.getWindow().getDecorView(), SearchView.class, null);
		search.setQuery("harbor", false);
		// harbor matches one row in each section, 101 and 106, so both sections stay.
		assertEquals(BOTH + "101 106", list(list));
		search.setQuery("garden", false);
		// garden keeps the whole Garden & Cafe section, 104 106 103, and drops the other section.
		assertEquals("[Garden & Cafe] 104 106 103", list(list));
		// An empty query brings back the full list.
		search.setQuery("", false);
		assertEquals(ALL, list(list));
	}

	@Test
	public void hierarchyTagAndFavouriteFiltersWithTheirSynonymFlags() throws Exception {
		// YES, true, 1 and yes all turn a flag on, while NO leaves it off. hideChildren drops 102,
		// hideParents drops 101, hideOrphans keeps only 102 and hideChildless keeps only 101.
		assertEquals(BOTH + "101 105 104 106 103", ids("?hideChildren=YES"));
		assertEquals(BOTH + "105 102 104 106 103", ids("?hideParents=true"));
		assertEquals("[Galleries & Studios] 102", ids("?hideOrphans=1"));
		assertEquals("[Galleries & Studios] 101", ids("?hideChildless=yes"));
		assertEquals(ALL, ids("?hideChildren=NO"));
		// %2B decodes to a plus sign. art+family keeps 101 and 103, workshop,food keeps 105, 102
		// and 104, and -art keeps 105, 104 and 106.
		assertEquals(BOTH + "101 103", ids("?filterTags=art%2Bfamily"));
		assertEquals(BOTH + "105 102 104", ids("?filterTags=workshop,food"));
		assertEquals(BOTH + "105 104 106", ids("?filterTags=-art"));
		// a mix of + and , is rejected: no tag filter, and what follows it is still read
		assertEquals(ALL, ids("?filterTags=art%2Bfamily,food"));
		// The rejected tag filter does not stop filter=favorites from applying, and with no
		// favourites the list is empty.
		assertEquals("[] ", ids("?filterTags=art%2Bfamily,food&filter=favorites"));
		assertEquals("[] ", ids("?filter=favorites"));

		// tags given as one string still take a new tag
		PointOfInterest poi = new PointOfInterest(new JSONObject("{'uid':110,'name':'P','latLong':{},'tags':'art,family'}"));
		// Here the tags field is a string, not an array; setTag adds food while art stays.
		poi.setTag("food");
		assertTrue(poi.hasTag("art") && poi.hasTag("food"));
	}

	@Test
	public void categoryMapAndMapListUrisWithTheirFlags() {
		// Category 12 is the Garden & Cafe section alone, and the Map action is shown.
		Activity category = open("cyvara://poiList/category/12");
		assertEquals("[Garden & Cafe] 104 106 103", list(category));
		assertTrue(action(category, "Map").isShown());
		// Map 1 lists 101, 105 and 102. The values NO, no and false turn off the Map, sort and
		// Search actions.
		Activity map = open("cyvara://poiList/1?mapButtonOn=NO&sortOrder=alphabet&sortOrderButtonOn=no&searchEnabled=false");
		assertEquals("[All] 101 105 102", list(map));
		assertEquals(null, action(map, "Map"));
		assertEquals(null, action(map, "Search"));
		assertEquals(0, ((SherlockListActivity) map).getSupportActionBar().getNavigationItemCount());
		// A list of two map ids gives the full list under the given title, with no Map action.
		Activity maps = open("cyvara://poiList?mapIDList=2,1&title=Both");
		assertEquals(ALL, list(maps));
		assertEquals("Both", ((SherlockListActivity) maps).getSupportActionBar().getTitle());
		assertEquals(null, action(maps, "Map"));
		// started without a link: the whole list
		SherlockListActivity plain = (SherlockListActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PoiListActivity.class));
		assertEquals("Points of Interest", plain.getSupportActionBar().getTitle());
		assertEquals(ALL, list(plain));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(String uri) {
		return (T) AppHost.start(TWUtilities.getTWIntentForUri(Uri.parse(uri)));
	}

	private static String list(Activity list) {
		// Requires the list adapter to be an AmazingAdapter whose items are PointOfInterest
		// objects.
		AmazingAdapter adapter = (AmazingAdapter) ((ListActivity) list).getListAdapter();
		// Section names via Arrays.toString, then a space, then the oids separated by spaces, e.g.
		// [Garden & Cafe] 104 106 103. With no rows the result is [] followed by a trailing space.
		StringBuilder text = new StringBuilder(java.util.Arrays.toString(adapter.getSections())).append(' ');
		for (int i = 0; i < adapter.getCount(); i++) text.append(i > 0 ? " " : "").append(((PointOfInterest) adapter.getItem(i)).oid);
		return text.toString();
	}

	private static String ids(String query) {
		// The query is appended to the bare poiList URI, so it must start with a question mark.
		return list(open("cyvara://poiList" + query));
	}

	private static String sortBy(SherlockListActivity list, int item) {
		// Idling lets the re-sort caused by the navigation change finish before the rows are read.
		list.getSupportActionBar().setSelectedNavigationItem(item);
		AppHost.idle();
		return list(list);
	}

	private static void addPoi(int oid, String headerLinks, String objectLinks) throws Exception {
		// Appends a point with uid oid, name P and category 11. The link strings go into the JSON
		// arrays verbatim, so an empty string gives an empty array.
		AppState.venue.mPointOfInterestList.add(new PointOfInterest(new JSONObject("{'uid':" + oid + ",'name':'P',"
				+ "'pointOfInterestCategoryUid':11,'latLong':{},'headerDisplayLinks':[" + headerLinks + "],'objectLinks':[" + objectLinks + "]}")));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static TextView button(Activity activity, String text) {
		// Returns the first TextView under the content view whose text starts with the given text,
		// or null if there is none.
		return find(activity.findViewById(android.R.id.content), TextView.class, text);
	}

	private static String clickThrough(Activity activity, String text) {
		button(activity, text).performClick();
		// Returns the data of the next started activity; if the click started nothing,
		// getNextStartedActivity returns null and this call throws.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	private static ActionMenuItemView action(Activity activity, String title) {
		// Action items are searched from the decor view, because the action bar lies outside the
		// content view. It returns null when the item is absent, as it is for a turned-off Map or
		// Search.
		return find(activity.getWindow().getDecorView(), ActionMenuItemView.class, title);
	}

	private static int iconPixel(TextView button) {
		// Layer 1 of the button background is the icon bitmap, and its centre pixel is compared
		// with a pixel of an asset.
		Bitmap icon = ((BitmapDrawable) ((LayerDrawable) button.getBackground()).getDrawable(1)).getBitmap();
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
	}

	private static int pixel(String asset) throws Exception {
		// Samples pixel 16,16 of the decoded asset under CommonFiles.
		return BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("CommonFiles/" + asset))
				.getPixel(16, 16);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type, String text) {
		// A view matches by type and, if text is given, by exact title for action items or by text
		// prefix otherwise. Other matches are cast to TextView, so text may only be passed when T
		// is a TextView type or an action item.
		if (type.isInstance(view) && (text == null || (view instanceof ActionMenuItemView
				? text.equals(((ActionMenuItemView) view).getItemData().getTitle().toString())
				: ((TextView) view).getText().toString().startsWith(text)))) return (T) view;
		// Searches depth-first over the children in order, and the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}
}
