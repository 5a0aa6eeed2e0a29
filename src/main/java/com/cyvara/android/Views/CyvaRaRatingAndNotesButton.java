/*
 * Shows a "Rate It" or "My Notes" button whose icon reflects the object's rating or notes. It
 * passes a null icon and an empty URL to the parent, so the parent takes its plain-background
 * path. updateButtonIcon then installs the icon layer and resets the padding. Its click listener
 * replaces the parent's: it builds a "notes" URI from the object's class name, oid and the two
 * flags, and starts the matching internal intent.
 */
package com.cyvara.android.Views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObject;

public class CyvaRaRatingAndNotesButton extends CyvaRaObjectLinkButton {

	private boolean mEnableUserRating;
	private boolean mSubmitUserRatingAndNotes;

	private VenueSpecificObject mVsObject;

	public CyvaRaRatingAndNotesButton(Context context, VenueSpecificObject vsObject, boolean enableUserRating, boolean submitUserRatingAndNotes) {
		super(context, enableUserRating ? "Rate It" : "My Notes", null, "");
		
		mEnableUserRating = enableUserRating;
		mSubmitUserRatingAndNotes = submitUserRatingAndNotes;
		
		mVsObject = vsObject;
		
		updateButtonIcon();

		// Replacing the parent listener means the empty URL and the analytics event are never used
		// for this button.
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				Uri.Builder builder = TWUtilities.getCyvaRaUriBuilder("notes");
				builder.appendQueryParameter("object", vsObject.getClass().getSimpleName());
				builder.appendQueryParameter("id", Integer.toString(vsObject.oid));
				builder.appendQueryParameter("enableUserRating", Boolean.toString(mEnableUserRating));
				builder.appendQueryParameter("submitUserRatingAndNotes", Boolean.toString(mSubmitUserRatingAndNotes));
				
				Intent intent = TWUtilities.getTWIntentForUri(builder.build());
				
				getContext().startActivity(intent);
			}
		});
	}
	
	/**
	 * Can be called again to refresh the icon after notes or a rating change. When rating is
	 * enabled, the rating icon overrides the notes icon; for example, a rating of 3 selects
	 * "3StarWithText.png".
	 */
	public void updateButtonIcon() {
		String iconFilename = "notepad_icon_no_notes_30x30.png";
		if (mVsObject.getUserNotes().length() > 0) {
			iconFilename = "notepad_icon_with_notes_30x30.png";
		}
		if (mEnableUserRating) {
			if (mVsObject.getUserRating() > 0) {
				iconFilename = mVsObject.getUserRating() + "StarWithText.png";
			}
			else {
				iconFilename = "NoRatingStarWithText.png";
			}
		}

		// setup the main icon drawable
		TWImage notesIcon = TWImage.initWithFilename(iconFilename, true);
		// if the icon isn't found, check the internal common files directory
		if (notesIcon == null) {			
			// Falls back to a copy of the same file under CommonFiles in internal storage.
			notesIcon = TWImage.initWithFullInternalStoragePath(iconFilename, "CommonFiles/" + iconFilename);
		}
		
		// set the main bitmap icon
		mIcon = notesIcon.getImageAsBitmap();
		
		// re-set the button icon
		setButtonIcon();
		
		// reset the button title
		setTextAndPadding(mEnableUserRating ? "Rate It" : "My Notes");
	}
	
}
