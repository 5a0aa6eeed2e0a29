/*
 * Fetches an RSS feed over HTTP and turns each item element into an instance. buildListFromUrl
 * streams the XML with a pull parser and collects the fields between an item's start and end tags.
 * It builds the item at the end tag, taking the date from parsePubDate. Missing text becomes an
 * empty string, and a missing or unreadable date becomes null. Any failure returns an empty list,
 * not a partial one.
 */
package com.cyvara.android.CyvaRaObjects;

import android.util.Log;
import android.util.Xml;

import com.cyvara.android.AppState;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One item of an RSS 2.0 feed
 */
public class TWRssItem {

	private static final String LOG_TAG = "TWRssItem";

	public String mTitle;
	public String mDescription;
	public String mLink;
	public Date mPubDate;

	public TWRssItem(String title, String description, String link, Date pubDate) {
		// Null text becomes "" so callers need no null checks; only mPubDate may be null.
		mTitle = title == null ? "" : title;
		mDescription = description == null ? "" : description;
		mLink = link == null ? "" : link;
		mPubDate = pubDate;
	}

	public String getPublicationDateString() {
		if (mPubDate == null) return "";
		// Formats with the default locale, so month names follow the device language, unlike
		// parsing.
		return new SimpleDateFormat("MMM d h:mm a").format(mPubDate);
	}

	/**
	 * Fetches and parses the RSS 2.0 feed at url
	 * @return the feed's items, empty if the feed could not be loaded
	 */
	public static ArrayList<TWRssItem> buildListFromUrl(String url) {
		ArrayList<TWRssItem> items = new ArrayList<TWRssItem>();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(in, null);
			String title = null, description = null, link = null, pubDate = null;
			boolean inItem = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Null for text events; it is only used for start and end tags.
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if (tag.equals("item")) {
						inItem = true;
						// Cleared at each item start so fields of the previous item never carry
						// over.
						title = description = link = pubDate = null;
					} else if (inItem && tag.equals("title")) {
						// nextText leaves the parser on the element's end tag, which the loop's
						// next() then skips.
						title = parser.nextText();
					} else if (inItem && tag.equals("description")) {
						description = parser.nextText();
					} else if (inItem && tag.equals("link")) {
						link = parser.nextText();
					} else if (inItem && tag.equals("pubDate")) {
						pubDate = parser.nextText();
					}
				} else if (event == XmlPullParser.END_TAG && tag.equals("item")) {
					inItem = false;
					// Every item is added, even one without any of the four fields.
					items.add(new TWRssItem(title, description, link, parsePubDate(pubDate)));
				}
			}
			in.close();
		} catch (Exception e) {
			Log.w(LOG_TAG, "Unable to load RSS feed " + url + ": " + e.getMessage());
			// Items parsed before the failure are dropped.
			items.clear();
		} finally {
			if (connection != null) connection.disconnect();
		}
		if (AppState.LOGGING) Log.i(LOG_TAG, items.size() + " items read from " + url);
		return items;
	}

	private static Date parsePubDate(String pubDate) {
		if (pubDate == null) return null;
		try {
			// Locale.US makes English day and month names parse on any device; Z takes an offset
			// such as +0100.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
