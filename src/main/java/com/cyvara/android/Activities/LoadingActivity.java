/*
 * Shows a loading screen: it lays out a progress bar, then hands its bar and text views to a new
 * DataUpdateManager that is stored in AppState and started, so that manager drives the visible
 * progress. onCreate must look up the views before positionProgressBar and loadAppInBackground use
 * them. onDestroy calls cancel(false) on the manager held in AppState.
 */
package com.cyvara.android.Activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.DataUpdateManager;
import com.cyvara.android.R;

/**
 * Shows the loading progress while the DataUpdateManager loads the app data
 *  in the background
 */
public class LoadingActivity extends CyvaRaActivity {
	private final String LOG_TAG = "LOADING_ACTIVITY";

	private static final boolean LOCAL_LOG = AppState.LOGGING;

	private LinearLayout mProgressLayout;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private TextView mDebugText;
	private int mCurrentProgressStep;
	private int mTotalProgressSteps;

	public boolean loadDataEvenIfNotNew = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loading);

		getSupportActionBar().hide();

		mProgressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		mProgressText = (TextView) findViewById(R.id.progress_text);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
		mDebugText = (TextView) findViewById(R.id.debug_text);
		positionProgressBar();

		AnalyticsManager.countEvent("LoadingActivity", "Loading", "Now");

		loadAppInBackground();

	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// This reads the shared AppState field, so it acts on whichever manager was stored there
		// last.
		AppState.dataUpdateManager.cancel(false);
	}

	
	private void loadAppInBackground() {
		if (LOCAL_LOG)
			Log.d(LOG_TAG, "loadAppInBackground method called...");

		mProgressText.setText("Loading Process Started...");

		mProgressBar.setProgress(0);

		// The manager gets this activity's own views, so it updates the bar and texts directly.
		AppState.dataUpdateManager = new DataUpdateManager(this, mProgressBar, mProgressText, mDebugText);
		AppState.dataUpdateManager.execute();
	}

	/**
	 * Multiplying by 1.0 forces floating-point division, so step 3 of 8 gives 37.5, rounded to 38,
	 * instead of integer division truncating it to 0.
	 */
	private void setProgressWithStep(int step, int totalSteps) {
		// calculate progress and set it
		int progressBarPercent = (int) Math.round(step * 1.0 / totalSteps * 100);
		if (LOCAL_LOG)
			Log.d(LOG_TAG, "Setting progress with progressBarPercent: " + progressBarPercent + " Step: " + step + " and totalSteps: " + totalSteps);
		mProgressBar.setProgress(progressBarPercent);
	}

	private void positionProgressBar() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (LOCAL_LOG)
			Log.d(LOG_TAG, "Display Height: " + display.getHeight());
		// The top padding is 35% of the display height, so a 1920 px display gives 672 px.
		int progressBarPadding = (int) Math.round(display.getHeight() * 0.35);
		if (LOCAL_LOG)
			Log.d(LOG_TAG, "ProgressBar Padding-Top: " + progressBarPadding);
		mProgressLayout.setPadding(0, progressBarPadding, 0, 0);
	}

}
