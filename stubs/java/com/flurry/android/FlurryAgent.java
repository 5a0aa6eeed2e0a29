// Stand-in for the Flurry Analytics SDK's FlurryAgent (pre-Builder API): keeps sessions, page views and
// events in memory instead of sending them; getLoggedEvents() shows what was logged.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	private static String mApiKey;
	// Every activity starts and ends the session; it stays open while any of them has not ended it.
	private static int mOpenStarts;
	private static int mSessionCount;
	private static boolean mReportLocation;
	private static int mPageViews;
	private static final List<String> mLoggedEvents = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		if (mOpenStarts == 0) {
			mSessionCount++;
		}
		mApiKey = apiKey;
		mOpenStarts++;
	}

	public static synchronized void onEndSession(Context context) {
		if (mOpenStarts > 0) {
			mOpenStarts--;
		}
	}

	public static synchronized void setReportLocation(boolean reportLocation) {
		mReportLocation = reportLocation;
	}

	public static synchronized void onPageView() {
		mPageViews++;
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	// Logged as "name" or "name {key=value, ...}".
	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			mLoggedEvents.add(eventId);
		} else {
			mLoggedEvents.add(eventId + " " + parameters);
		}
	}

	public static synchronized List<String> getLoggedEvents() {
		return new ArrayList<String>(mLoggedEvents);
	}
}
