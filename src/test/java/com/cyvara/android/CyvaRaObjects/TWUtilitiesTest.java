/*
 * Unit checks of TWUtilities, QRCMapper and CyvaRaJSONObject, run under Robolectric so that the
 * app's package manager and manifest are available. The URI tests check that each listed host
 * under both schemes maps to an explicit activity, and that clearing the component still resolves
 * to that same activity through the manifest's filters. Unknown URIs become plain ACTION_VIEW
 * intents. The remaining tests pin the string helpers: boolean synonyms, file extensions, QRC
 * pattern rules and the JSON wrapper's fallback values.
 */
package com.cyvara.android.CyvaRaObjects;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TWUtilitiesTest {

	/**
	 * Each pair is a host and an activity stem, expanded to
	 * com.cyvara.android.Activities.<stem>Activity. Several hosts share a screen; for example
	 * html, externalhtml and image all open HTMLContentActivity.
	 */
	private static final String[][] HOSTS = { { "poi", "PoiDetail" }, { "poiList", "PoiList" }, { "map", "MapView" },
			{ "singleimagemap", "SingleImageMap" }, { "outdoormap", "OutdoorMap" }, { "calendarevent", "CalendarEventDetail" },
			{ "calendarEventList", "CalendarEventList" }, { "calendarEventCategory", "CalendarEventList" },
			{ "newsitem", "NewsItemDetail" }, { "newsItemList", "NewsItemList" }, { "newsItemCategory", "NewsItemList" },
			{ "html", "HTMLContent" }, { "externalhtml", "HTMLContent" }, { "image", "HTMLContent" }, { "notes", "Notes" },
			{ "menu", "MenuList" }, { "rss", "RSSList" }, { "qrc", "QRCScanner" }, { "giftcard", "GiftCardView" } };

	private static PackageManager pm() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	@Test
	public void everyHostOpensItsScreenExplicitlyAndThroughTheManifest() {
		for (String scheme : new String[] { "cyvara", "tapwalk" }) {
			for (String[] host : HOSTS) {
				String screen = "com.cyvara.android.Activities." + host[1] + "Activity";
				Intent intent = TWUtilities.getTWIntentForUri(Uri.parse(scheme + "://" + host[0] + "/7"));
				// The message names the scheme and host, so a failure shows which mapping broke.
				assertEquals(scheme + "://" + host[0], screen, intent.getComponent().getClassName());
				// With the component cleared, the same intent must resolve by its action and data
				// alone.
				intent.setComponent(null);
				assertEquals(scheme + "://" + host[0], screen, pm().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
			}
		}
	}

	@Test
	public void otherUrisGoToTheSystem() {
		// A web URL, a tel: URI and an unknown cyvara host are all expected to pass through
		// unchanged as view intents.
		for (String foreign : new String[] { "http://example.com/a?b=1", "tel:5085551234", "cyvara://nosuch/1" }) {
			Intent intent = TWUtilities.getTWIntentForUri(Uri.parse(foreign));
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(foreign, intent.getDataString());
			assertNull(intent.getComponent());
			// An unknown cyvara host must also match no activity in the manifest's filters.
			if (foreign.startsWith("cyvara")) assertTrue(pm().queryIntentActivities(intent, 0).isEmpty());
		}
		// The category host turns the path's id, 21 here, into a CalendarEventCategoryId query
		// parameter.
		Uri category = TWUtilities.getTWIntentForUri(Uri.parse("cyvara://calendarEventCategory/21")).getData();
		assertEquals("21", category.getQueryParameter("CalendarEventCategoryId"));
	}

	@Test
	public void synonymsMatchInBothOrders() {
		// A non-empty third column means the pair should match: YES with true matches, NO with
		// false matches, and YES with false or with null does not. Each pair is checked in both
		// argument orders.
		String[][] pairs = { { "YES", "true", "y" }, { "NO", "false", "y" }, { "YES", "false", "" }, { "YES", null, "" } };
		for (String[] pair : pairs) {
			assertEquals(pair[2].length() > 0, TWUtilities.isEqualToStringSynonymFor(pair[0], pair[1]));
			assertEquals(pair[2].length() > 0, TWUtilities.isEqualToStringSynonymFor(pair[1], pair[0]));
		}
	}

	@Test
	public void extensionsOfFileNamesAndUrls() {
		// The query and the fragment are dropped and dots in directory names are ignored, so the
		// extension is taken from pic.png alone, giving png. A name with no dot gives an empty
		// string.
		assertEquals("png", TWUtilities.getExtensionOfFileName("http://x.org/a.b/pic.png?v=2.1#top"));
		assertEquals("", TWUtilities.getExtensionOfFileName("http://x.org/a.b/readme"));
		assertTrue(TWUtilities.filenameHasImageExtension("HEADER.JPG"));
		// The extension check ignores case, and it judges only the last extension before the
		// query: mp3 here, not png or jpg. A null name gives false.
		assertFalse(TWUtilities.filenameHasImageExtension("http://x.org/pic.png.mp3?x.jpg"));
		assertFalse(TWUtilities.filenameHasImageExtension(null));
	}

	@Test
	public void qrcRulesCaptureVariablesAndSkipBadRules() throws Exception {
		// The array mixes bad entries (a bare string, a rule with no pattern, a number) with good
		// rules, and building the mapper is expected to skip the bad ones without throwing.
		QRCMapper mapper = new QRCMapper(new JSONArray("[\"junk\", {\"url\": \"cyvara://menu\"}, 7,"
				+ "{\"pattern\": \"POI-{id}\", \"url\": \"cyvara://poi/{id}\"},"
				+ "{\"pattern\": \"R{room}-{seat}.x\", \"url\": \"cyvara://html?file={room}_{seat}\"},"
				+ "{\"pattern\": \"POI-{x}\", \"url\": \"cyvara://never\"}, {\"pattern\": \"HELLO\", \"url\": \"http://h\"}]"));
		assertEquals("cyvara://poi/103", mapper.urlStringFromQrc("POI-103"));
		assertEquals("cyvara://html?file=12_4", mapper.urlStringFromQrc("R12-4.x"));
		assertEquals("http://h", mapper.urlStringFromQrc("HELLO"));
		// Each of these fails in a different way: a wrong literal suffix, missing parts, an empty
		// capture (POI-), a case mismatch (poi-1), extra text (HELLO!) or no rule at all. No match
		// gives an empty string.
		for (String none : new String[] { "R12-4.y", "R12", "POI", "POI-", "poi-1", "HELLO!", "EVENT-1" }) {
			assertEquals(none, "", mapper.urlStringFromQrc(none));
		}
	}

	@Test
	public void jsonWrapperGivesDefaultsOnBadInput() throws Exception {
		// Values that cannot be converted fall back to an empty string, 0, false or null instead
		// of throwing.
		CyvaRaJSONObject json = new CyvaRaJSONObject(new JSONObject("{\"n\": \"abc\", \"s\": \"12\", \"b\": \"maybe\","
				+ " \"d\": \"2013-05-01\"}"));
		assertEquals("", json.getString("missing"));
		assertEquals(0, json.getInt("n"));
		// A numeric string is parsed, so s gives 12, while n, which is abc, gives 0.
		assertEquals(12, json.getInt("s"));
		assertEquals(0.0, json.getDouble("missing"), 0);
		assertEquals(0f, json.getFloatFromString("n"), 0);
		assertFalse(json.getBoolean("b"));
		// A date with no time of day is not accepted by getDateTime, which gives null just as it
		// does for a missing key.
		assertNull(json.getDateTime("d"));
		assertNull(json.getDateTime("missing"));
	}
}
