/*
 * A button that plays, pauses and resumes an object link's audio through the shared
 * CyvaRaAudioPlayer, switching its icon and caption to match. A click loads the link on first use,
 * pauses if this button's audio is playing, and resumes otherwise. While the button is attached to
 * a window, a change of the player's data source resets it to the play state, so the next click
 * reloads its link.
 */
package com.cyvara.android.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;

import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaObjects.ObjectLink;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.CyvaRaAudioPlayer;

public class CyvaRaObjectLinkAudioButton extends CyvaRaObjectLinkButton {

	private Bitmap mPlayIcon;
	private Bitmap mPauseIcon;

	private ObjectLink mObjectLink;

	/**
	 * True once this button has handed its link to the player; the data source listener clears it
	 * again.
	 */
	private boolean mPlayerLoaded = false;

	// Given to the player when this button loads its link: the playing button hears the completion
	private final MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			mIcon = mPlayIcon;
			setButtonIcon();
			setTextAndPadding(mObjectLink.mTitle);
		}
	};

	// Registered with the player while the button is attached to a window
	private final CyvaRaAudioPlayer.OnDataSourceChangedListener mOnDataSourceChangedListener = new CyvaRaAudioPlayer.OnDataSourceChangedListener() {

		@Override
		public void onDataSourceChanged() {
			mIcon = mPlayIcon;
			setButtonIcon();
			setTextAndPadding(mObjectLink.mTitle);
			mPlayerLoaded = false;
		}
	};

	public CyvaRaObjectLinkAudioButton(Context context, ObjectLink audioObjectLink) {
		super(context, audioObjectLink.mTitle, audioObjectLink.mIcon, audioObjectLink.getLinkedObjectAsString());
		mObjectLink = audioObjectLink;

		mPlayIcon = TWImage.initWithFullInternalStoragePath("forward.png", 
				AppState.objectLinkIconPath + "forward.png").getImageAsBitmap();
		mPauseIcon = TWImage.initWithFullInternalStoragePath("pause_icon.png", 
				"CommonFiles/pause_icon.png").getImageAsBitmap();

		setOnClickListener (new OnClickListener() {

			@Override
			public void onClick(View v) {
				CyvaRaAudioPlayer player = CyvaRaAudioPlayer.getInstance();

				// pause if currently playing
				if (player.isPlaying() && mPlayerLoaded) { 
					player.pause();
					mIcon = mPlayIcon;
					setButtonIcon();
					setTextAndPadding(mObjectLink.mTitle + "\nPaused... Tap to Resume");
				}
				else {
					// load the object link into the player if we haven't already
					if (!mPlayerLoaded) {
						player.setOnCompletionListener(mOnCompletionListener);
						player.playObjectLink(mObjectLink);
						// Set only after playObjectLink, so the flag ends true even if that call
						// notifies data source listeners, this button's own included.
						mPlayerLoaded = true;
					}
					// otherwise, just resume playing
					else {						
						player.resume();
					}
					mIcon = mPauseIcon;
					setButtonIcon();
					setTextAndPadding(mObjectLink.mTitle + "\nPlaying... Tap to Pause");
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		CyvaRaAudioPlayer.getInstance().addOnDataSourceChangedListener(mOnDataSourceChangedListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistered when detached, so the singleton player no longer calls back into a button
		// that is off screen.
		CyvaRaAudioPlayer.getInstance().removeOnDataSourceChangedListener(mOnDataSourceChangedListener);
		super.onDetachedFromWindow();
	}
}
