/*
 * Runs the app's startup loading as a background task: it checks for an app upgrade, clears stored
 * files, syncs the FileUpdateList.json manifest with the server, then syncs each listed file and
 * loads the JSON ones into the shared Database before finalizing it. The background steps report
 * to the screen through publishProgress with string keys, which onProgressUpdate routes on the UI
 * thread to the progress bar, progress text or debug text. getNewFileUpdateList must run before
 * loadFileUpdateList because it sets mFileUpdateListFile. mTotalProgressSteps starts from an
 * estimate and is corrected once the real file count is known. When the background work ends,
 * onPostExecute either shows the upgrade prompt or opens the next screen.
 */
package com.cyvara.android.DataManagement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvara.android.Activities.HTMLContentActivity;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;

/**
 * The task takes no input, sends String arrays as progress values (a key first, then an optional
 * text), and returns no result.
 */
public class DataUpdateManager extends AsyncTask<Void, String, Void> {

	private final String LOG_TAG = "DATA_UPDATE_MANAGER";
	
	private static final boolean LOCAL_LOG = AppState.LOGGING; 

	private FileUpdateList mFileUpdateList;
	private AutoUpdatingPreloadedFile mFileUpdateListFile;

    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa 'UTC' Z");

    /**
     * Static, so it holds whatever AppState.db referred to when this class was first initialized.
     */
    private static Database mDatabase = AppState.db;

    private Context mContext;

    /**
     * Written in doInBackground and read in onPostExecute, which chooses between the upgrade
     * prompt and the next screen based on it.
     */
    private boolean mIsUpdateAvailable = false;
    
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private TextView mDebugText;
    
    // Used for keeping track of Progress Indicaator counts
	private int mTotalProgressSteps;
	/**
	 * Post-incremented by each "setProgress" update, so it counts how many progress steps have
	 * been shown.
	 */
	private int mCurrentProgressStep;

	/**
	 * Stands in for the number of files in the manifest until loadNewData reads the real count and
	 * swaps it into mTotalProgressSteps.
	 */
	private int FILE_COUNT_ESTIMATE = 40;
	/**
	 * Counts the "setProgress" updates made outside the per-file loop: one in doInBackground, one
	 * in checkForNewData, three in loadNewData and one in finishLoadingAndLaunchNextScreen.
	 */
	private int DEFAULT_PROGRESS_STEPS = 6;
    
    /**
     * The context is later cast to Activity to show the upgrade prompt and to finish the loading
     * screen, so it must be an Activity.
     */
    public DataUpdateManager(Context context, ProgressBar progressBar, TextView progressText, TextView debugText)
    {
    	mContext = context;
    	mProgressBar = progressBar;
    	mProgressText = progressText;
    	mDebugText = debugText;
    	
    	if (LOCAL_LOG) Log.d(LOG_TAG, "DataUpdateManager Initialized");
    }

	@Override
	protected Void doInBackground(Void... arg0) 
	{
		try
		{
			// Only stored at this point; the upgrade prompt is shown later on the UI thread in
			// onPostExecute.
			mIsUpdateAvailable = AppState.versionChecker.checkUpgradesForApplication();
			
			if (isCancelled()) return null;
			
			// Initialize Progress Indicator Fields
	   	   	mTotalProgressSteps = DEFAULT_PROGRESS_STEPS + FILE_COUNT_ESTIMATE;
			// The first update then shows step 1 of 6 + 40 = 46 steps, which is round(2.17) = 2%.
			mCurrentProgressStep = 1;
		  	 
	    	// Update Progress Indicator Views
	    	publishProgress("setProgress");

			// Delete all internal storage files
			String sdCardState = Environment.getExternalStorageState();
			// Stored files are deleted and the .nomedia file is created only when external storage
			// is mounted; otherwise both steps are skipped.
			if (Environment.MEDIA_MOUNTED.equals(sdCardState))
			{
				AppState.db.deleteAllFilesInInternalStorage();
				
				// .nomedia File prevents Android Media Scanner from scanning for media on the SD Card
				this.preventMediaScanning();
			}
			
			// The result is only logged here, because loadNewData runs in both cases and reads
			// whichever copy of the manifest is on the device.
			if (this.checkForNewData())   
			{
				if (LOCAL_LOG) Log.d(LOG_TAG, "Found new data on server");
				// At this point, new FileUpdateList.json has been downloaded to the
				// device, and is available in the DataUpdateManager.
			}
			
			if (isCancelled()) return null;
			
			this.loadNewData();
		}
		catch (IOException e)
		{
			// Any of these exceptions ends the loading early, but onPostExecute still runs and
			// opens the next screen as usual.
			Log.e(LOG_TAG, "LoadAppInBackground - doInBackground caused IOException: " + e.getMessage());
		} 
		catch (JSONException e) 
		{
			Log.e(LOG_TAG, "LoadAppInBackground - doInBackground caused JSONException: " + e.getMessage());
		} 
		catch (ParseException e) 
		{
			Log.e(LOG_TAG, "mDataUpdateManager.fetchAllUpdatedFiles() causes ParseException: " + e.getMessage());
		}
		 		
		if (LOCAL_LOG) Log.d(LOG_TAG, "Do in Background is finished, Should now launch onPostExecute");
		return null;
	}
	
	protected void onProgressUpdate(String... progress) 
	{ 
	    // Every update carries its key first; "setDebugText" and "setProgressText" also need the
	    // text as a second element.
	    String updateKey  = progress[0];
	    
	    // Update the progress indicator
	    if (updateKey.equals("setProgress"))
	    {
    		// The value before the increment is the step shown, so the first update shows step 1.
    		int progressBarStep = mCurrentProgressStep++;
    		
			int totalSteps = mTotalProgressSteps;
			// For example, with 10 manifest files the total is 16, and step 8 gives round(8 / 16 *
			// 100) = 50%.
			int progressBarPercent = (int)Math.round((double)progressBarStep / totalSteps * 100.0);
			
			if (LOCAL_LOG) Log.d(LOG_TAG, "Setting progress with progressBarPercent: " + progressBarPercent + " Step: " + progressBarStep + " and totalSteps: " + totalSteps);
			
    		mProgressBar.setProgress(progressBarPercent);
	    }
	    else if (updateKey.equals("setDebugText"))
	    {
    		String debugString = progress[1];
    		mDebugText.setText(debugString);
	    }
	    else if (updateKey.equals("setProgressText"))
	    {
    		String textBarString = progress[1];
    		mProgressText.setText(textBarString);
	    }
	} 
	

	@Override
	protected void onPostExecute(Void result)
	{ 
		// A cancelled task neither shows the prompt nor opens the next screen.
		if (isCancelled()) return;
		
		AnalyticsManager.countEvent("VersionChecker", "Upgrade Required", Boolean.toString(mIsUpdateAvailable));
		if (mIsUpdateAvailable)
		{
			// Continue launching the app if the upgrade prompt is canceled
			DialogInterface.OnCancelListener onDialogCancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finishLoadingAndLaunchNextScreen();
				}
			};
			AppState.versionChecker.promptForUpgrade( (Activity)mContext , onDialogCancelListener);
		}
		else
		{
			finishLoadingAndLaunchNextScreen();
		}
	}
	
	private void finishLoadingAndLaunchNextScreen()
	{
		if (LOCAL_LOG) Log.d(LOG_TAG, "DataUpdateManager Finished Loading Data, onPostExecute is getting called!");

	    if (LOCAL_LOG) Log.d(LOG_TAG, "DataUpdateManager Finished Executing.");
	    mDebugText.setText("DataUpdateManager Async Task Finished Executing.");
		// This is the sixth step outside the file loop, so the bar reaches the total, for example
		// 16 of 16 = 100% with 10 files.
		publishProgress("setProgress");
		
		int introScreenCount = AppState.introScreenCount();
		// When the config has intro screens they are shown first and the loading Activity is
		// finished. Otherwise the menu URL from the config is opened directly.
		if (introScreenCount > 0)
		{
			Intent htmlScreenIntent = new Intent(mContext, HTMLContentActivity.class);
	        htmlScreenIntent.putExtra("introScreens", AppState.appConfig.introScreens);
	        htmlScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
	        mContext.startActivity(htmlScreenIntent);
	        ((Activity) mContext).finish(); // Destroy the currently showing loading screen.
		}
		else
		{
		    Uri twUri = Uri.parse(AppState.appConfig.menu.url); // Should be a tw:// link
		    Intent twIntent = TWUtilities.getTWIntentForUri(twUri);
		    
		    twIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(twIntent);
		}
	}
	

	// Prevents the Android SD Card Media Scanner from looking in this directory.
	private void preventMediaScanning()
	{
		File nomediaFile = new File(PreloadedFile.CYVARA_EXTERNAL_STORAGE_DIRECTORY + ".nomedia");
		// The file is created only if it is not there yet. A failure to create it is logged and
		// loading continues.
		if (! nomediaFile.exists())
		{
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to save .nomedia file to the SDCard to prevent media scanning.");
			}
		}
	}
	
    private boolean checkForNewData() throws IOException
    {
    	// 1st STEP: Fetch the FileUpdateList.json
    	boolean gotNewFileUpdateListFromServer = this.getNewFileUpdateList();
    	
    	// The progress text tells the user whether a new manifest was downloaded or the stored one
    	// will be used.
    	if (gotNewFileUpdateListFromServer)
    	{
    		// Update Loading Display. New Venue files found.
    		publishProgress("setProgressText","New files found in the Cloud, Downloading...");
    	}
    	else
    	{
    		// Update Loading Display. No New Venue files found.
    		publishProgress("setProgressText","No new files found in the Cloud, Loading...");
    	}
    	
		// Update Progress Indicator Views
    	publishProgress("setProgress");
    	
    	AnalyticsManager.countEvent("LoadNewDataAtAppLaunch", "NewDataAvailable", Boolean.toString(gotNewFileUpdateListFromServer));
    	
    	return gotNewFileUpdateListFromServer;
    }

    private boolean getNewFileUpdateList() throws IOException
    {
    	// Kept in a field so that loadFileUpdateList can later build the parsed list from this
    	// same file object.
    	mFileUpdateListFile = new AutoUpdatingPreloadedFile("FileUpdateList.json", AppState.serverFullURL, false);
    	boolean didLoadNewFileUpdateList = mFileUpdateListFile.syncCheckForUpdate();
		if (didLoadNewFileUpdateList)
    	{
			if (LOCAL_LOG) Log.d(LOG_TAG, "DOWNLOADED NEW FileUpdateList.json");
			AnalyticsManager.countEvent("UpdateData", "UpdateAvailable", "YES");
    	}
    	else 
    	{
    		// When there is no new download, this check tells apart an up-to-date local copy from
    		// a manifest that is missing both locally and on the server.
    		if (mFileUpdateListFile.fileExists())
    		{
    			if (LOCAL_LOG) Log.d(LOG_TAG, "NO NEW FileUpdateList.json");
    			AnalyticsManager.countEvent("UpdateData", "UpdateAvailable", "NO");
    		}
    		else
    		{
    			Log.e(LOG_TAG, "FileUpdateList.json not found locally or on the server!");
    		}
    	}
		
		return didLoadNewFileUpdateList;
    }


	
	private void loadFileUpdateList() throws IOException, ParseException, JSONException
	{
		if (LOCAL_LOG) Log.d(LOG_TAG, "Loading FileUpdateLast into the DataUpdateManager class.");
		
        // The field is set only by getNewFileUpdateList. The FileNotFoundException thrown here is
        // a kind of IOException and is caught in doInBackground.
        if(mFileUpdateListFile == null)
        {
        	Log.e(LOG_TAG, "Expected to already have the FileUpdateList.json file already, but we do not!");
        	throw new FileNotFoundException();
        }
        
        mFileUpdateList = new FileUpdateList(mFileUpdateListFile);

	}
	


	/* -------- Methods for fetching data -------- */
	private int venueFileCount()
	{
		return mFileUpdateList.fileArray.size();
	}

	
	public void loadNewData() throws JSONException, IOException, ParseException
	{
		// 2nd STEP: Fetch all of the files which have been updated
		if (LOCAL_LOG) Log.d(LOG_TAG, "Fetching updated files listed in new FileUpdateList.json");
    	this.loadFileUpdateList();
    	
    	// Calculate Progress Total Steps (Save this for later)
    	int newFileCount = this.venueFileCount();
    	if (LOCAL_LOG) Log.d(LOG_TAG, "New File Count from FileUpdateList.json: " + newFileCount);
    	
		// The estimate is replaced by the real count; for example 46 - 40 + 10 = 16 total steps.
		mTotalProgressSteps = (mTotalProgressSteps - FILE_COUNT_ESTIMATE) + newFileCount;
		
		// Update the progress indicator for the progress bar
		publishProgress("setProgress");
		
    	// 3rd STEP: Load Database objects
		AutoUpdatingPreloadedFile appConfigFile = null;
		AutoUpdatingPreloadedFile appConfigAndroidFile = null;
		// Each listed file is synced with the server and counted as one progress step, even when
		// it is not loaded into the database.
		for (int x = 0; x < newFileCount; x++)
		{
			if (isCancelled()) return;
			
			int loadingProgress = x + 1;
			
			AutoUpdatingPreloadedFile currentFile = mFileUpdateList.fileArray.get(x);
			
			// Check if updated from server and update display
			if (LOCAL_LOG) Log.d(LOG_TAG, "Calling syncCheckForUpdate on File: " + currentFile.filename);
			boolean gotNewFile = currentFile.syncCheckForUpdate();
			
			// Set debug text
		    if ( AppState.debugMode )
		    {
		    	publishProgress("setDebugText", "Loading " + currentFile.filename + "...");
		    }
		    
			if (gotNewFile)
			{
				if (LOCAL_LOG) Log.d(LOG_TAG, "GOT NEW DATA from server for file: " + currentFile.filename);
			}
			else
			{
				if (LOCAL_LOG) Log.d(LOG_TAG, "NO NEW DATA from server for file: " + currentFile.filename);
			}
			
			// Update progress indicator
			if (LOCAL_LOG) Log.d(LOG_TAG, "Loading Progress: " + loadingProgress + " out of " + newFileCount + " steps.");
			
			// Update the progress indicator for the progress bar
			publishProgress("setProgress");
				
			// Load the data into the database
			if (currentFile.filename.endsWith(".json"))
			{
				if (LOCAL_LOG) Log.d(LOG_TAG, "Loading data objects for: " + currentFile.filename);
				
				// The two AppConfig files are held back and loaded after all other files, so at
				// most one of them is loaded.
				if (currentFile.filename.equalsIgnoreCase("AppConfig.json"))
				{
					appConfigFile = currentFile;
				}
				else if (currentFile.filename.equalsIgnoreCase("AppConfig-Android.json"))
				{
					appConfigAndroidFile = currentFile;
				}
				else 
				{
					mDatabase.loadObjectsFromFile(currentFile.preloadedFile);
				}
			}
		}
		
		// The Android specific AppConfig file takes precedence over the regular one.
		if (appConfigAndroidFile != null)
		{
			if (AppState.LOGGING) Log.i(LOG_TAG, "Loading android specific AppConfig file.");
			mDatabase.loadObjectsFromFile(appConfigAndroidFile.preloadedFile); // Android override file
		}
		else
		{
			if (AppState.LOGGING) Log.i(LOG_TAG, "Loading regular AppConfig.json.");
			mDatabase.loadObjectsFromFile(appConfigFile.preloadedFile); // default file if none
		}

		if (LOCAL_LOG) Log.d(LOG_TAG, "DataUpdateManager Done Loading Data.");
		if (LOCAL_LOG) Log.d(LOG_TAG, "FinishedLoadingData Called, mCurrentProgressStep: " + mCurrentProgressStep + " mTotalProgressSteps: " + mTotalProgressSteps);

		publishProgress("setProgressText","Finished Loading Data...");
		publishProgress("setDebugText", "Finished Loading Data...");
		publishProgress("setProgress");	
		
		// Runs on the background thread, before the progress text uses AppState.venue.title.
		this.finalizeNewDataLoad();
		

		if (LOCAL_LOG) Log.d(LOG_TAG, "DataUpdateManager Done Finalizing Data.");
		
    	// Update Loading Display for when it is done finalizing the new venue data
		publishProgress("setProgressText","Launching the " + AppState.venue.title + " App...");
		publishProgress("setDebugText", "DataUpdateManager Did Finalize Data...");

		
		publishProgress("setProgress");	
		
			
	}
	
	private void finalizeNewDataLoad()
	{
		if (LOCAL_LOG) Log.d(LOG_TAG, "Finalizing new data!");
		
		// Clears the manifest references so a second run must fetch the manifest again before
		// loadFileUpdateList will succeed.
		mFileUpdateList = null;
		mFileUpdateListFile = null;
		
		// Synchronous Finalize
		mDatabase.finalizeNewVenue();
	}
	
}
