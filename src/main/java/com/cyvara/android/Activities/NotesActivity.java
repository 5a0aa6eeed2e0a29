/*
 * Lets the user edit notes, and when enabled a rating, for a venue object found by the "id" query
 * parameter. Each text or rating change is saved through the object at once and sets a dirty flag.
 * onPause then logs one analytics event and, if submission is enabled, sends both values to the
 * server in the background before clearing the flags. parseQueryOptions must resolve mVsObject
 * before onCreate reads its title.
 */
package com.cyvara.android.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObject;

public class NotesActivity extends CyvaRaActivity {
	private VenueSpecificObject mVsObject;
	private String mAssociatedObjectString = "";
	/**
	 * Dirty flags that group every edit between two pauses into one analytics event and one server
	 * upload.
	 */
	private boolean mUserNotesNeedSaving = false;
	private boolean mUserRatingNeedSaving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_activity);
		
		parseQueryOptions(getIntent().getData());
		logPageViewInAnalytics("Associated Object", mAssociatedObjectString);
		
		TextView titleTV = (TextView) findViewById(R.id.notes_title);
		titleTV.setText(mVsObject.title);
		
		// mEnableUserRating is inherited and decides both the action bar title and whether the
		// rating bar is shown.
		setActionBarTitle(mEnableUserRating ? "Rating and Notes" : "Notes");

		if (!mEnableUserRating) {
			findViewById(R.id.rating_bar).setVisibility(View.GONE);
		}

		final EditText editText = (EditText)findViewById(R.id.notes_edit_text);
		// The saved notes are loaded before the watcher is attached, so filling the field does not
		// mark the notes as edited.
		editText.setText(mVsObject.getUserNotes());
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable newText) {
				mVsObject.setAndSaveUserNotes(newText.toString()); 
				mUserNotesNeedSaving = true;
			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
    	RatingBar ratingBar = (RatingBar)findViewById(R.id.rating_bar);
    	// The stored rating is set before the listener is attached, so the initial value does not
    	// trigger a save.
    	ratingBar.setRating(mVsObject.getUserRating());
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The float rating is truncated to an int, so 3.5 stars is saved as 3.
				mVsObject.setAndSaveUserRating((int)rating);
				mUserRatingNeedSaving = true;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mUserNotesNeedSaving || mUserRatingNeedSaving) {
			AnalyticsManager.countEvent("User Notes Edited", "Associated Object", mAssociatedObjectString);
			if (mSubmitUserRatingAndNotes) {
				mVsObject.saveUserRatingAndNotesToServerInBackground();
			}
			// Both flags are cleared so that a later pause with no new edits sends nothing.
			mUserNotesNeedSaving = mUserRatingNeedSaving = false;
		}
	}

	@Override
	protected void parseQueryOptions(Uri uri) {
    	super.parseQueryOptions(uri);
    	// The id parameter is required: without it mVsObject stays null and onCreate fails when it
    	// reads the title.
    	if (uri.getQueryParameter("id") != null) {
			int objectOid = Integer.parseInt(uri.getQueryParameter("id"));
			mVsObject = AppState.db.getVenueSpecificObjectForOid(objectOid);
			// Builds the analytics label as the title, then the object's class name and oid in
			// parentheses.
			mAssociatedObjectString = mVsObject.title + " (" + mVsObject.getClass().getSimpleName() + " " + objectOid + ")";
    	}
    }
}
