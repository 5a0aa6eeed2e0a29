// Stand-in for the Localytics 2.x SDK's LocalyticsSession: keeps the session's open/closed state and the
// tagged events in memory instead of uploading them; getTaggedEvents() shows every event tagged so far.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {

	private static final List<String> mTaggedEvents = new ArrayList<String>();
	private static int mUploadedCount;

	private final Context mContext;
	private final String mAppKey;
	private boolean mOpen;
	private int mOpenCount;

	public LocalyticsSession(Context context, String appKey) {
		mContext = context;
		mAppKey = appKey;
	}

	// Opens a new session, or resumes the one already open.
	public synchronized void open() {
		if (!mOpen) {
			mOpen = true;
			mOpenCount++;
		}
	}

	public synchronized void close() {
		mOpen = false;
	}

	// Marks everything tagged so far as sent.
	public void upload() {
		synchronized (LocalyticsSession.class) {
			mUploadedCount = mTaggedEvents.size();
		}
	}

	public void tagEvent(String event) {
		tagEvent(event, null);
	}

	// Kept as "name" or "name {key=value, ...}".
	public void tagEvent(String event, Map<String, String> attributes) {
		synchronized (LocalyticsSession.class) {
			if (attributes == null || attributes.isEmpty()) {
				mTaggedEvents.add(event);
			} else {
				mTaggedEvents.add(event + " " + attributes);
			}
		}
	}

	public static synchronized List<String> getTaggedEvents() {
		return new ArrayList<String>(mTaggedEvents);
	}
}
