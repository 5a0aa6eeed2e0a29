package com.cyvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.cyvara.android.Activities.HTMLContentActivity;
import com.cyvara.android.Activities.LoadingActivity;
import com.cyvara.android.Activities.MenuListActivity;
import com.flurry.android.FlurryAgent;
import com.localytics.android.LocalyticsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started as Android starts it: launcher, loading the shipped venue through the content server, the
 * intro screens (continue), menu.
 * The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherLoadsTheVenueAndShowsTheMenu() {
		// launch() gives the launcher activity, and next() follows the intent it starts, which
		// must be the loading screen.
		Activity loading = AppHost.next(AppHost.launch());
		assertTrue(loading instanceof LoadingActivity);

		Activity intro = AppHost.next(loading);
		assertTrue(intro instanceof HTMLContentActivity);

		// follow() keeps stepping through started activities until one of the given class. The
		// intro's continue leads there.
		MenuListActivity menu = AppHost.follow(intro, MenuListActivity.class);
		assertEquals("Cape Cod Arts Center", AppState.venue.title);
		ListView rows = menu.getListView();
		// One row per configured menu option, so the expected count comes from the loaded config
		// and not a fixed number.
		assertEquals(AppState.appConfig.menu.menuOptions.length, rows.getAdapter().getCount());
		assertTrue(AppHost.describe(menu).contains("Points of Interest"));

		// the menu's page view reaches both analytics services
		System.out.println("Analytics events: " + FlurryAgent.getLoggedEvents());
		// Both services are held to the same string, so the page view must carry the venue
		// attribute to each.
		assertTrue(FlurryAgent.getLoggedEvents().contains("MenuList {Venue=Cape Cod Arts Center}"));
		assertTrue(LocalyticsSession.getTaggedEvents().contains("MenuList {Venue=Cape Cod Arts Center}"));
	}
}
