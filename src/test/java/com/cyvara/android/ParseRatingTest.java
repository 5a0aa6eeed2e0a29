/*
 * Checks that leaving the notes screen for POI 101 sends its rating and notes to a Parse server as
 * a UserRating object. It then reads that object back over the server's REST API. The objectId the
 * app keeps under ID_KEY links the runs: a second leave updates the same object, while a stored id
 * the server does not know leads to a new one. rateAndLeave polls until the server holds the
 * expected notes, because the save completes only after the screen has gone.
 */
package com.cyvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Rating and notes of POI 101 sent to the Parse backend (stubs/parse-server running on localhost:1337). */
@RunWith(RobolectricTestRunner.class)
public class ParseRatingTest {

	/**
	 * Persistent-storage key under which the app keeps the UserRating objectId for POI 101.
	 */
	private static final String ID_KEY = "userRatingAndNotesParseObjectId:PointOfInterest:101";

	@Test
	public void leavingTheNotesScreenSavesThenUpdatesTheUserRating() throws Exception {
		// Launches to the menu so that the venue and its POIs are loaded.
		AppHost.follow(AppHost.next(AppHost.launch()), MenuListActivity.class);
		String id = rateAndLeave(4, "Lovely light");
		// The saved object carries the POI, the rating and notes, and the venue and device
		// identifiers.
		JSONObject saved = fetch(id);
		assertEquals("PointOfInterest", saved.getString("objectType"));
		assertEquals(101, saved.getInt("uid"));
		assertEquals("Harbor Light Gallery", saved.getString("title"));
		assertEquals(4, saved.getInt("rating"));
		assertEquals("Lovely light", saved.getString("notes"));
		assertEquals("Android", saved.getString("deviceOS"));
		assertEquals(AppState.venue.title, saved.getString("venueName"));
		assertEquals(AppState.venue.oid, saved.getInt("venueUid"));
		assertEquals(AppState.serverVenueName, saved.getString("venueKey"));
		assertEquals(TWUtilities.getUniqueID(CyvaRaApplication.getContext()), saved.getString("userDeviceId"));

		// A second leave reuses the kept objectId and overwrites the rating and notes.
		assertEquals(id, rateAndLeave(2, "Too crowded"));
		assertEquals("Too crowded", fetch(id).getString("notes"));
		assertEquals(2, fetch(id).getInt("rating"));

		// Storing an id the server does not know makes the next save create a new object instead.
		AppState.storePersistentObjectSerialized(ID_KEY, "noSuchId00");
		String fresh = rateAndLeave(5, "Back again");
		assertNotEquals(id, fresh);
		assertEquals("Back again", fetch(fresh).getString("notes"));
	}

	/** Rates and notes POI 101 on the notes screen, leaves it, returns the kept objectId once the server has the notes. */
	private static String rateAndLeave(int rating, String notes) throws Exception {
		Activity screen = AppHost.start(TWUtilities.getTWIntentForUri(Uri.parse(
				"cyvara://notes?id=101&object=PointOfInterest&enableUserRating=true&submitUserRatingAndNotes=true")));
		((RatingBar) screen.findViewById(R.id.rating_bar)).setRating(rating);
		((EditText) screen.findViewById(R.id.notes_edit_text)).setText(notes);
		// Pausing is what sends the rating; finishing then leaves the screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		screen.finish();
		// Polls every 100 ms for up to 20 seconds; fetch throws while the object is missing or
		// unreadable, and those failures only mean the save has not arrived yet.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			AppHost.idle();
			String id = AppState.getPersistentObjectSerialized(ID_KEY);
			try {
				// Matching the notes ensures the returned id belongs to this save rather than an
				// earlier one.
				if (fetch(id).getString("notes").equals(notes)) return id;
			} catch (Exception notYet) {
			}
		}
		throw new AssertionError("UserRating with notes " + notes + " not on the server");
	}

	private static JSONObject fetch(String id) throws Exception {
		// Reads the object by id, sending the application and client keys as request headers.
		HttpURLConnection connection = (HttpURLConnection) new URL(AppState.parseServerUrl + "classes/UserRating/" + id).openConnection();
		connection.setRequestProperty("X-Parse-Application-Id", AppState.parseApplicationId);
		connection.setRequestProperty("X-Parse-Client-Key", AppState.parseClientKey);
		try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next return the whole body as one token.
			return new JSONObject(body.useDelimiter("\\A").next());
		}
	}
}
