package com.cyvara.android.CyvaRaObjects;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaApplication;
import com.cyvara.android.DataManagement.AutoUpdatingPreloadedFile;
import com.cyvara.android.DataManagement.FileManager;
import com.cyvara.android.DataManagement.PreloadedFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The one audio player of the app. It plays the mp3 of an ObjectLink of type File (a venue file, either
 * downloaded or preloaded in the assets) or of type URL (streamed).
 */
public class CyvaRaAudioPlayer {

	/**
	 * Every call below runs on the one shared instance; the MediaPlayer is created lazily by
	 * resetPlayer.
	 */
	private static final String LOG_TAG = "CyvaRaAudioPlayer";

	private static CyvaRaAudioPlayer sInstance;

	private MediaPlayer mMediaPlayer;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	// Held strongly: each button removes its listener when it leaves its window
	private final List<OnDataSourceChangedListener> mOnDataSourceChangedListeners = new ArrayList<OnDataSourceChangedListener>();

	private boolean mPrepared = false;
	private boolean mPreparing = false;
	private boolean mStartWhenPrepared = false;

	public interface OnDataSourceChangedListener {
		void onDataSourceChanged();
	}

	private CyvaRaAudioPlayer() {
	}

	public static synchronized CyvaRaAudioPlayer getInstance() {
		if (sInstance == null) {
			sInstance = new CyvaRaAudioPlayer();
		}
		return sInstance;
	}

	/**
	 * Load the audio of the link and start playing it. The data-source-changed listeners are told
	 * before this method returns.
	 * @return false if the link could not be loaded
	 */
	public boolean playObjectLink(ObjectLink objectLink) {
		// This must come first: it creates the MediaPlayer with its listeners, or resets it to
		// idle, which is the only state that accepts setDataSource. It also clears all three state
		// flags.
		resetPlayer();
		// Listeners are told before anything is loaded, so they drop the previous link even when
		// the new one is null or fails. They are not told again on failure.
		fireDataSourceChanged();

		if (objectLink == null) {
			return false;
		}
		String linkedObject = objectLink.getLinkedObjectAsString();

		try {
			if (objectLink.mObjectLinkType == ObjectLink.ObjectLinkType.ObjectLinkType_Url) {
				if (AppState.LOGGING) Log.i(LOG_TAG, "Streaming audio from: " + linkedObject);
				mMediaPlayer.setDataSource(linkedObject);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Both flags are set before prepareAsync so that onPrepared starts playback. A
				// pause() in between clears mStartWhenPrepared and the stream stays stopped once
				// ready.
				mPreparing = true;
				mStartWhenPrepared = true;
				mMediaPlayer.prepareAsync();
				return true;
			}
			else if (objectLink.mObjectLinkType == ObjectLink.ObjectLinkType.ObjectLinkType_File) {
				if (!setLocalDataSource(linkedObject)) {
					if (AppState.LOGGING) Log.e(LOG_TAG, "Audio file not found: " + linkedObject);
					return false;
				}
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Local files are prepared synchronously, so the player is started before this
				// method returns.
				mMediaPlayer.prepare();
				mPrepared = true;
				mMediaPlayer.start();
				return true;
			}
			if (AppState.LOGGING) Log.e(LOG_TAG, "Object link is neither a File nor a URL: " + linkedObject);
		}
		catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
			if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to load audio " + linkedObject + ": " + e.getMessage());
		}
		// Any failure leaves the player idle with the flags cleared, ready for the next link.
		resetPlayer();
		return false;
	}

	/**
	 * Set the data source to a venue file: the downloaded working file if there is one, otherwise the
	 * preloaded asset (with its offset and length inside the apk).
	 */
	private boolean setLocalDataSource(String filename) throws IOException {
		AutoUpdatingPreloadedFile file = FileManager.autoUpdatingPreloadedFile(filename, AppState.serverFullURL, false);
		PreloadedFile preloadedFile = file.preloadedFile;

		// A downloaded working file takes precedence over the asset preloaded in the apk.
		if (preloadedFile.workingFileExists()) {
			if (AppState.LOGGING) Log.i(LOG_TAG, "Playing working file: " + preloadedFile.workingPath());
			AssetFileDescriptor afd = file.fileDescriptor();
			try {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally {
				// Closed even when setDataSource throws; the descriptor is only passed to the
				// player during the call.
				afd.close();
			}
			return true;
		}
		if (preloadedFile.preloadedFileExists()) {
			if (AppState.LOGGING) Log.i(LOG_TAG, "Playing preloaded file: " + preloadedFile.preloadedPath());
			Context context = CyvaRaApplication.getContext();
			AssetFileDescriptor afd = context.getAssets().openFd(preloadedFile.preloadedPath());
			try {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally {
				afd.close();
			}
			return true;
		}
		return false;
	}

	public boolean isPlaying() {
		if (mMediaPlayer == null) {
			return false;
		}
		// A stream that is still loading counts as playing, so that it can be paused
		if (mPreparing && mStartWhenPrepared) {
			return true;
		}
		try {
			return mPrepared && mMediaPlayer.isPlaying();
		}
		catch (IllegalStateException e) {
			return false;
		}
	}

	public void pause() {
		mStartWhenPrepared = false;
		// A stream that is still preparing is paused by clearing mStartWhenPrepared alone, since
		// calling pause before prepared is not allowed.
		if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	public void resume() {
		if (mMediaPlayer == null) {
			return;
		}
		if (mPrepared) {
			mMediaPlayer.start();
		}
		else if (mPreparing) {
			mStartWhenPrepared = true;
		}
	}

	/**
	 * Only one completion listener is kept; a new one replaces the previous one.
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void addOnDataSourceChangedListener(OnDataSourceChangedListener listener) {
		// Null and duplicate listeners are ignored, so each listener is told once per change.
		if (listener != null && !mOnDataSourceChangedListeners.contains(listener)) {
			mOnDataSourceChangedListeners.add(listener);
		}
	}

	public void removeOnDataSourceChangedListener(OnDataSourceChangedListener listener) {
		mOnDataSourceChangedListeners.remove(listener);
	}

	private void fireDataSourceChanged() {
		// Copy, a listener may add another one
		List<OnDataSourceChangedListener> listeners = new ArrayList<OnDataSourceChangedListener>(mOnDataSourceChangedListeners);
		for (OnDataSourceChangedListener listener : listeners) {
			listener.onDataSourceChanged();
		}
	}

	private void resetPlayer() {
		mPrepared = false;
		mPreparing = false;
		mStartWhenPrepared = false;
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Runs for streams only, since prepare() does not call this listener.
					mPreparing = false;
					mPrepared = true;
					if (mStartWhenPrepared) {
						mStartWhenPrepared = false;
						mp.start();
					}
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mOnCompletionListener != null) {
						mOnCompletionListener.onCompletion(mp);
					}
				}
			});
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (AppState.LOGGING) Log.e(LOG_TAG, "MediaPlayer error " + what + ", " + extra);
					// The player is unusable now: unload it so the buttons load their link again
					resetPlayer();
					fireDataSourceChanged();
					return true;
				}
			});
		}
		else {
			// reset keeps the listeners set on the player, so they are installed only once.
			mMediaPlayer.reset();
		}
	}
}
