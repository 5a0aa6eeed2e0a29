package com.cyvara.android.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cyvara.android.AppState;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Header image of the detail screens. Besides the usual ImageView setters it can load its image from
 * a URL in the background and show itself once the image is there.
 */
public class CyvaRaHeaderImageView extends ImageView {

	private static final String LOG_TAG = "CyvaRaHeaderImageView";
	private static final int TIMEOUT_MILLIS = 15000;

	private DownloadImageTask mDownloadTask;

	public CyvaRaHeaderImageView(Context context) {
		super(context);
	}

	public CyvaRaHeaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Download the image at url off the UI thread, then set it and make the view visible. If the
	 * download fails the view stays as it is.
	 */
	public void setImageFromURLAsyncAndSetVisible(String url) {
		if (url == null || url.trim().equals("")) {
			return;
		}
		// Only the latest request may set the image
		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
		}
		mDownloadTask = new DownloadImageTask();
		mDownloadTask.execute(url.trim());
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				connection.setInstanceFollowRedirects(true);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					if (AppState.LOGGING) Log.e(LOG_TAG, "Header image download failed with HTTP " + connection.getResponseCode() + ": " + urls[0]);
					return null;
				}
				InputStream inputStream = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(inputStream);
				}
				finally {
					inputStream.close();
				}
			}
			catch (IOException e) {
				if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to download header image " + urls[0] + ": " + e.getMessage());
			}
			catch (RuntimeException e) {
				// e.g. a URL that is not http(s)
				if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to download header image " + urls[0] + ": " + e);
			}
			catch (OutOfMemoryError e) {
				if (AppState.LOGGING) Log.e(LOG_TAG, "Header image too large: " + urls[0]);
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (mDownloadTask == this) {
				mDownloadTask = null;
			}
			if (bitmap == null || isCancelled()) {
				return;
			}
			setImageBitmap(bitmap);
			setVisibility(View.VISIBLE);
		}
	}
}
