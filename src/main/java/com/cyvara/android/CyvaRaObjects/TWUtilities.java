package com.cyvara.android.CyvaRaObjects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cyvara.android.CyvaRaApplication;
import com.cyvara.android.Activities.CalendarEventDetailActivity;
import com.cyvara.android.Activities.CalendarEventListActivity;
import com.cyvara.android.Activities.GiftCardViewActivity;
import com.cyvara.android.Activities.HTMLContentActivity;
import com.cyvara.android.Activities.MapViewActivity;
import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.Activities.NewsItemDetailActivity;
import com.cyvara.android.Activities.NewsItemListActivity;
import com.cyvara.android.Activities.NotesActivity;
import com.cyvara.android.Activities.OutdoorMapActivity;
import com.cyvara.android.Activities.PoiDetailActivity;
import com.cyvara.android.Activities.PoiListActivity;
import com.cyvara.android.Activities.QRCScannerActivity;
import com.cyvara.android.Activities.RSSListActivity;
import com.cyvara.android.Activities.SingleImageMapActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TWUtilities {

	public static String INTERNAL_URI_SCHEME = "cyvara";

	/** the legacy scheme, routed like the internal one */
	private static final String LEGACY_URI_SCHEME = "tapwalk";

	private static final HashMap<String, Class<?>> SCREENS = new HashMap<String, Class<?>>();
	static {
		SCREENS.put("poi", PoiDetailActivity.class);
		SCREENS.put("poilist", PoiListActivity.class);
		SCREENS.put("map", MapViewActivity.class);
		SCREENS.put("singleimagemap", SingleImageMapActivity.class);
		SCREENS.put("outdoormap", OutdoorMapActivity.class);
		SCREENS.put("calendarevent", CalendarEventDetailActivity.class);
		SCREENS.put("calendareventlist", CalendarEventListActivity.class);
		SCREENS.put("calendareventcategory", CalendarEventListActivity.class);
		SCREENS.put("newsitem", NewsItemDetailActivity.class);
		SCREENS.put("newsitemlist", NewsItemListActivity.class);
		SCREENS.put("newsitemcategory", NewsItemListActivity.class);
		SCREENS.put("html", HTMLContentActivity.class);
		SCREENS.put("externalhtml", HTMLContentActivity.class);
		SCREENS.put("image", HTMLContentActivity.class);
		SCREENS.put("notes", NotesActivity.class);
		SCREENS.put("menu", MenuListActivity.class);
		SCREENS.put("rss", RSSListActivity.class);
		SCREENS.put("qrc", QRCScannerActivity.class);
		SCREENS.put("giftcard", GiftCardViewActivity.class);
	}

	private static final List<String> YES_SYNONYMS = Arrays.asList("yes", "y", "true", "t", "1", "on");
	private static final List<String> NO_SYNONYMS = Arrays.asList("no", "n", "false", "f", "0", "off");

	/**
	 * @return a builder for scheme://screen, the screen being the authority
	 */
	public static Uri.Builder getCyvaRaUriBuilder(String screen) {
		String scheme = INTERNAL_URI_SCHEME == null ? "cyvara" : INTERNAL_URI_SCHEME;
		return new Uri.Builder().scheme(scheme).authority(screen);
	}

	/**
	 * @return the intent that opens the screen of an internal uri, or an ACTION_VIEW intent for any other uri
	 */
	public static Intent getTWIntentForUri(Uri uri) {
		String scheme = uri.getScheme() == null ? "" : uri.getScheme();
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
		Class<?> screen = SCREENS.get(host);
		if (screen == null || !(scheme.equalsIgnoreCase(INTERNAL_URI_SCHEME) || scheme.equalsIgnoreCase("cyvara")
				|| scheme.equalsIgnoreCase(LEGACY_URI_SCHEME))) {
			return new Intent(Intent.ACTION_VIEW, uri);
		}
		// a calendar event or news item category link carries the category in its path, the list reads it as a query
		if (host.endsWith("category") && uri.getPathSegments().size() > 0) {
			String categoryIdParameter = host.equals("newsitemcategory") ? "NewsItemCategoryId" : "CalendarEventCategoryId";
			uri = uri.buildUpon().path("").appendQueryParameter(categoryIdParameter, uri.getPathSegments().get(0)).build();
		}
		return new Intent(Intent.ACTION_VIEW, uri, CyvaRaApplication.getContext(), screen);
	}

	/**
	 * @return true when both strings are the same flag: equal ignoring case, or both in the YES or both in the NO synonyms
	 */
	public static boolean isEqualToStringSynonymFor(String a, String b) {
		if (a == null || b == null) return false;
		a = a.trim().toLowerCase(Locale.US);
		b = b.trim().toLowerCase(Locale.US);
		return a.equals(b) || (YES_SYNONYMS.contains(a) && YES_SYNONYMS.contains(b))
				|| (NO_SYNONYMS.contains(a) && NO_SYNONYMS.contains(b));
	}

	/**
	 * @return the extension of a file name or url without the dot, "" if it has none
	 */
	public static String getExtensionOfFileName(String fileName) {
		if (fileName == null) return "";
		String name = fileName.split("[?#]", 2)[0];
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static boolean filenameHasImageExtension(String fileName) {
		String extension = getExtensionOfFileName(fileName);
		for (String imageExtension : TWImage.IMAGE_FILE_EXTS) {
			if (imageExtension.equalsIgnoreCase(extension)) return true;
		}
		return false;
	}

	/**
	 * @return an id that stays the same for this installation
	 */
	public static String getUniqueID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("CyvaRaDeviceId", Context.MODE_PRIVATE);
		String id = prefs.getString("uniqueId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("uniqueId", id).commit();
		}
		return id;
	}
}
