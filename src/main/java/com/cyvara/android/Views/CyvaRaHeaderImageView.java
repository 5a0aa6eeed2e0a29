package com.cyvara.android.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Header image of the detail screens. Besides the usual ImageView setters it can load its image from
 * a URL in the background and show itself once the image is there.
 */
public class CyvaRaHeaderImageView extends ImageView {

	private static final String LOG_TAG = "CyvaRaHeaderImageView";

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
		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... urls) {
				try {
					InputStream inputStream = new URL(urls[0]).openStream();
					try {
						return BitmapFactory.decodeStream(inputStream);
					}
					finally {
						inputStream.close();
					}
				}
				catch (IOException e) {
					Log.w(LOG_TAG, "Unable to download header image " + urls[0] + ": " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					setImageBitmap(bitmap);
					setVisibility(View.VISIBLE);
				}
			}
		}.execute(url);
	}
}
