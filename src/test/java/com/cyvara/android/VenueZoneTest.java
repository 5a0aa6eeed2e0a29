/*
 * Sets the JVM default time zone to America/New_York before each test and afterwards puts back the
 * zone it found, so times shown on screens do not depend on the machine. Static helpers reach the
 * menu, open cyvara URIs, and tap rows or text, each returning what was started.
 */
package com.cyvara.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;

/** Base of tests whose screens show times: the device is in the venue's time zone, whatever the machine's. */
public abstract class VenueZoneTest {
	/**
	 * Read when JUnit builds the test instance, before deviceInVenueZone changes the zone, so
	 * restoreZone returns to the machine's zone.
	 */
	private final TimeZone mDeviceZone = TimeZone.getDefault();

	@Before
	public void deviceInVenueZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(mDeviceZone);
	}

	static MenuListActivity menu() {
		return AppHost.follow(AppHost.next(AppHost.launch()), MenuListActivity.class);
	}

	static Activity open(String uri) {
		return AppHost.start(TWUtilities.getTWIntentForUri(Uri.parse(uri)));
	}

	static Intent tapRow(Activity a, ListView list, int i) {
		// The row view comes from the adapter with no convertView, and the position also serves as
		// the row id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return AppHost.nextIntent(a);
	}

	static Intent tap(Activity a, String text) {
		find(a.findViewById(android.R.id.content), text).performClick();
		return AppHost.nextIntent(a);
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals the given text. It returns
	 * null when nothing matches, and tap then fails on that null.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
