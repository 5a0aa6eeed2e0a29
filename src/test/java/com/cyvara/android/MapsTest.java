package com.cyvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cyvara.android.Activities.*;
import com.cyvara.android.CyvaRaObjects.*;
import com.cyvara.android.DataManagement.FileManager;
import com.cyvara.android.DataManagement.PreloadedFile;
import com.cyvara.android.SingleImageMap.CyvaRaSingleImageMapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Maps from the menu and the POI list: dispatch, indoor map with pins, outdoor map, map/list flip. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	/**
	 * Exact ARGB values the two pin images draw with, compared against rendered pixels.
	 */
	private static final int PIN = 0xff7850a0, USER_PIN = 0xff1e78ff; // icon_gallery.png, user_location_pin.png

	private static MenuListActivity menu() {
		return AppHost.follow(AppHost.next(AppHost.launch()), MenuListActivity.class);
	}

	/** Clicks menu row 1 (Gallery Map) or 2 (Town Map); the intent MapViewActivity forwards to. */
	private static Intent tab(int row) {
		MenuListActivity menu = menu();
		menu.getListView().performItemClick(null, row, row);
		// next gives the screen the menu row started, and nextIntent gives the intent that screen
		// forwarded to.
		return AppHost.nextIntent(AppHost.next(menu));
	}

	private static Activity open(String uri) {
		return AppHost.start(TWUtilities.getTWIntentForUri(Uri.parse(uri)));
	}

	/** Taps the list / map button and lets the flip's timer run. */
	private static Intent flip(Activity from, int button) {
		// clickMenuItem returns whether the item was handled, so a false here means this screen
		// has no such button.
		assertTrue(shadowOf(from).clickMenuItem(button));
		// The flip runs on a timer, so the screen only finishes and starts the next one once the
		// looper clock moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(from.isFinishing());
		return AppHost.nextIntent(from);
	}

	private static CyvaRaSingleImageMapView mapView(Activity map) {
		return (CyvaRaSingleImageMapView) map.findViewById(R.id.single_image_map_view);
	}

	/** Where the view shows the map image's point x, y. */
	private static float[] onScreen(CyvaRaSingleImageMapView v, float x, float y) {
		float[] p = { x, y };
		// The display matrix carries the view's current scale and translation, so after a zoom the
		// same image point lands somewhere else on screen.
		v.getDisplayMatrix().mapPoints(p);
		return p;
	}

	private static int drawnAt(CyvaRaSingleImageMapView v, float x, float y) {
		// Renders the whole view offscreen and samples one pixel; the mapped point is truncated to
		// whole pixels and must fall inside the view.
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		float[] p = onScreen(v, x, y);
		return shot.getPixel((int) p[0], (int) p[1]);
	}

	private static void tap(CyvaRaSingleImageMapView v, float x, float y, long down) {
		float[] p = onScreen(v, x, y);
		// A down and an up at one point, 50 ms apart, form a single tap; the caller's down time
		// lets two taps be spaced into a double tap.
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Produces a blank RGB_565 image of the given size; PNG ignores the quality argument, so
		// only the dimensions matter to the map code.
		Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private static void moveTo(LocationManager lm, double lat, double lon) {
		// Moves the looper clock two seconds ahead, so each fix carries a later time than the one
		// before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The fix is stamped with the elapsed time reached after that advance.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		AppHost.idle();
	}

	@Test
	public void mapTabsOpenTheirMapScreenWithTheQueryOptions() {
		assertEquals(SingleImageMapActivity.class.getName(), tab(1).getComponent().getClassName());
		// For map 2 the forwarded intent rewrites the query: YES/NO become true/false,
		// flipAnimation=false and sortOrderButtonOn=true are added, and poiID moves to the end.
		Intent outdoor = AppHost.nextIntent(open("cyvara://map/2?title=Cafe&poiID=104&sortOrder=alphabet&directoryButtonOn=NO"));
		assertEquals(OutdoorMapActivity.class.getName(), outdoor.getComponent().getClassName());
		assertTrue(outdoor.getDataString().startsWith("cyvara://outdoormap/2?title=Cafe&flipAnimation=false"
				+ "&directoryButtonOn=false&sortOrderButtonOn=true&sortOrder=alphabet&poiID=104"));
	}

	@Test
	public void indoorMapPinsOpenPoisFollowTheUserAndKeepTheZoom() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppState.locationManager = new TWLocationManager(RuntimeEnvironment.getApplication()); // a static: an earlier test's app
		ActivityController<SingleImageMapActivity> map = Robolectric.buildActivity(SingleImageMapActivity.class, tab(1)).setup();
		CyvaRaSingleImageMapView view = mapView(map.get());

		// a 32x32 pin per POI of the map, standing on its x_pos/y_pos
		Bitmap drawn = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
		drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
		int pinPixels = 0;
		for (int p : pixels) if (p == PIN) pinPixels++;
		// Map 1 has three POIs, giving 3 × 32 × 32 = 3072 pin pixels, so every pin is drawn whole
		// and none overlaps another.
		assertEquals(3 * 32 * 32, pinPixels);
		// The pixel just above each POI's image point has the pin colour, so each pin stands with
		// its base on its point.
		for (PointOfInterest poi : AppState.venue.findMapById(1).getPoiList())
			assertEquals(PIN, drawn.getPixel((int) poi.mMapPoint.mMapImageX, (int) poi.mMapPoint.mMapImageY - 1));

		tap(view, 200, 214, SystemClock.uptimeMillis()); // Kids' Clay Corner's pin, x_pos 200, y_pos 230
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout())); // no second tap
		// A single tap on a pin opens that POI's URI.
		assertEquals("cyvara://poi/105", AppHost.nextIntent(map.get()).getDataString());

		moveTo(lm, 41.6533, -70.2830); // image (199.5, 149.5)
		assertEquals(USER_PIN, drawnAt(view, 200, 149));
		moveTo(lm, 41.6535, -70.2833); // image (49.9, 49.8)
		assertEquals(USER_PIN, drawnAt(view, 50, 50));
		// The user pin moves rather than a second one being added: its earlier spot no longer
		// shows it.
		assertFalse(USER_PIN == drawnAt(view, 200, 149));

		// a double tap zooms, on a pin too without opening it; the zoom outlives a configuration change but not the next launch
		Matrix fitted = view.getDisplayMatrix();
		long now = SystemClock.uptimeMillis();
		tap(view, 200, 214, now);
		// Two taps 150 ms apart fall within the double-tap timeout, so the gesture zooms instead
		// of opening the pin beneath it.
		tap(view, 200, 214, now + 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(map.get()).getNextStartedActivity());
		Matrix zoomed = view.getDisplayMatrix();
		// For a uniform scale, mapRadius(1) returns the scale itself, so the double tap doubled
		// the fitted 0.8 to 1.6.
		assertEquals(1.6f, zoomed.mapRadius(1), 1e-6f); // fitted: 0.8
		// recreate simulates a configuration change, and the restored view must show the same
		// matrix.
		map.recreate();
		AppHost.idle();
		assertEquals(zoomed, mapView(map.get()).getDisplayMatrix());
		// A fresh launch through the menu starts fitted again, so the kept zoom does not carry
		// into a new launch.
		assertEquals(fitted, mapView(AppHost.start(tab(1))).getDisplayMatrix());
	}

	@Test
	public void outdoorMapShowsAMarkerPerPoiAndOpensItsInfoWindow() throws Exception {
		// Menu row 2 forwards to OutdoorMapActivity.
		OutdoorMapActivity map = (OutdoorMapActivity) AppHost.start(tab(2));
		GoogleMap google = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.outdoor_map)).getMap();
		List<PointOfInterest> pois = AppState.venue.findMapById(2).getPoiList();
		List<Marker> markers = google.getMarkers();
		// Map 2 has three POIs and gets one marker each; markers are compared by index, so their
		// order follows the map's POI list.
		assertEquals(3, markers.size());
		for (int i = 0; i < pois.size(); i++) {
			assertEquals(pois.get(i).title, markers.get(i).getTitle());
			assertEquals(pois.get(i).mMapPoint.mLatitude, markers.get(i).getPosition().latitude, 1e-9);
			assertEquals(32, markers.get(i).getIcon().getBitmap().getWidth()); // pin_town.png, the map's map_icon
		}
		// The camera starts at the centre of the map's region.
		assertEquals(41.65, google.getCameraPosition().target.latitude, 1e-6); // the region's centre
		assertEquals(-70.25, google.getCameraPosition().target.longitude, 1e-6);

		// Clicking a marker's info window opens that marker's POI, identified by the oid in the
		// URI path.
		google.clickInfoWindow(markers.get(1));
		assertEquals("/" + pois.get(1).oid, AppHost.nextIntent(map).getData().getPath());

		// a single point of interest whose downloaded icon is gone (the SD card removed): the missing file dialog
		FileManager.addToExistingFileList("gone.png");
		PreloadedFile gone = new PreloadedFile("gone.png");
		gone.updateFileWithData(png(32, 32));
		// The added POI on map 2 uses gone.png as its solo_map_icon; deleting the working file
		// afterwards leaves the icon missing when the map opens.
		AppState.venue.mPointOfInterestList.add(new PointOfInterest(new JSONObject("{'uid':107,'name':'P','mapUid':2,"
				+ "'solo_map_icon':'gone.png','latLong':{'latitude':41.65,'longitude':-70.25}}")));
		gone.deleteWorkingFile();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		open("cyvara://outdoormap/2?poiID=107");
		// A different latest dialog means that opening the map showed a new one.
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void listButtonFlipsToTheMapsListAndBack() {
		menu();
		// menu() loads the venue first; the map 1 URI then goes through forwarding, and next gives
		// the map screen whose list button flips.
		Intent toList = flip(AppHost.next(open("cyvara://map/1?sortOrder=alphabet&directoryButtonOn=YES")), R.id.menu_poi_list_button);
		// The poiList URI carries the map's URL-encoded title and flipAnimation=true, with the YES
		// flag turned into true.
		assertTrue(toList.getDataString().startsWith("cyvara://poiList/1?title=Gallery%20Map&flipAnimation=true"
				+ "&directoryButtonOn=true&sortOrderButtonOn=true&sortOrder=alphabet"));
		Activity list = AppHost.start(toList);
		// The list holds only the POIs of map 1.
		assertFalse(AppHost.describe(list).contains("Dune Cafe")); // a POI of map 2

		// The map button's intent is forwarded once more and ends at the indoor map screen for map
		// 1.
		Activity back = AppHost.next(AppHost.start(flip(list, R.id.menu_map_button)));
		assertTrue(((SingleImageMapActivity) back).getIntent().getDataString().startsWith("cyvara://singleimagemap/1?"));

		// with a poiID the button opens that POI
		Activity outdoor = AppHost.next(open("cyvara://map/2?poiID=103"));
		// With poiID=103 the list button targets poi/103 instead of the map's list.
		assertTrue(flip(outdoor, R.id.menu_poi_list_button).getDataString().startsWith("cyvara://poi/103?"));
	}

	@Test
	public void imagePointsComeFromTheLatLongRegionAndScaleWithTheReducedBitmap() throws Exception {
		menu();
		// a large map image, as a data update would leave it beside the shipped one
		new PreloadedFile("Map_1.png").updateFileWithData(png(1300, 650));
		String region = "'latLongRegion':{'upperLeftLatLong':{'latitude':10,'longitude':20},'lowerLeftLatLong':{'latitude':9,'longitude':20},"
				+ "'upperRightLatLong':{'latitude':10,'longitude':22},'lowerRightLatLong':{'latitude':9,'longitude':22}}}";
		// The region spans latitudes 9 to 10 and longitudes 20 to 22, north at the top, laid over
		// the 1300 × 650 image.
		SingleImageMap map = new SingleImageMap(new JSONObject("{'uid':1,'userLocationDisplayMode':'Accurate'," + region), Map.MapType.MAPTYPE_SINGLEIMAGEMAP);
		MapPoint center = new MapPoint(0, 0, 9.5, 21);
		// x = (21 − 20) / 2 × 1299 = 649.5 and y = (10 − 9.5) / 1 × 649 = 324.5, so the region
		// maps onto pixels 0 to width − 1 and 0 to height − 1 of the full-size image.
		map.convertCoordinates(center); // before the image is read
		assertEquals(new PointF(649.5f, 324.5f), new PointF(center.mMapImageX, center.mMapImageY));
		assertEquals("[9.5, 21.0]", java.util.Arrays.toString(map.getMapCenter()));
		// The reduced bitmap is half the stored width.
		assertEquals(650, map.getReducedBitmap().getWidth());

		// Image points scale with the reduced bitmap: 649.5 × 0.5 = 324.75 and 324.5 × 0.5 =
		// 162.25.
		assertEquals(new PointF(324.75f, 162.25f), map.getImageCoordinatesAdjustedForBitmapScale(center));
		MapPoint placed = new MapPoint(100, 50, 9.5, 21); // x_pos/y_pos win over latLong
		map.convertCoordinates(placed);
		assertEquals(100f, placed.mMapImageX, 0f);
		assertTrue(map.mapContainsPoint(center));
		// Latitude 10.5 lies north of the region's upper edge at 10.
		assertFalse(map.mapContainsPoint(new MapPoint(0, 0, 10.5, 21)));
		// a map without an image contains no point
		assertFalse(new SingleImageMap(new JSONObject("{'uid':99," + region), Map.MapType.MAPTYPE_SINGLEIMAGEMAP).mapContainsPoint(center));
	}
}
