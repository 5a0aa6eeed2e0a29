package com.cyvara.android.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.AutoUpdatingPreloadedFile;
import com.cyvara.android.DataManagement.FileManager;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;

/**
 * The activity class that gets launched whenever the application icon is
 * tapped.  It directs the user to the appropriate {@link Activity}: the list
 * of available CyvaRa venues, or the single precached venue if no local
 * InstallationList is available.
 *
 *<p>Specifically, this class accounts for whether or not there is a local
 * InstallationList file, shows an indeterminate loading circle as the app
 * initially loads, and retrieves the latest version of InstallationList.json
 * data via {@link GrabInstallationListTask}.
 * 
 *<p>An {@link AutoUpdatingPreloadedFile} is used to hold the InstallationList.
 *
 */
public class ApplicationLaunchActivity extends Activity {
  /**
   * Setting this from AppState.LOGGING lets one switch control the optional debug logs; the Log.d
   * and Log.e calls without this guard always run.
   */
  private static final boolean LOCAL_LOG = AppState.LOGGING; // Set to AppState value to propagate  
  private String LOG_TAG = "APPLICATION_LAUNCH_ACTIVITY";
  
  private AutoUpdatingPreloadedFile mInstallationListFile;

  
  /**
   * The onCreate method of the {@link ApplicationLaunchActivity} prepares the
   * CyvaRa data located on the local device, accounts for whether or not there
   * is a local InstallationList file, shows the loading progress, and fetches
   * the latest version of "InstallationList.json" through the
   * {@link GrabInstallationListTask}.  Without a local InstallationList file the
   * app is launched in single-venue mode from "precache/Venue.properties".
   * 
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.loading_indeterminate); // contains an indeterminate progress circle
    // Both map activities' saved states are cleared here, before any map screen can be opened from
    // this launch.
    SingleImageMapActivity.clearAllSavedStates();
    OutdoorMapActivity.clearAllSavedStates();
    
    
    // Runs before the branch below, so the recent venues list is restored in both list mode and
    // single-venue mode.
    AppState.restoreRecentVenuesList();
    
    try {
        if(LOCAL_LOG) Log.d(LOG_TAG, "Application Launch Activity Launched!");
        
        //create an autoupdating file to hold InstallationList.json
        mInstallationListFile = FileManager.autoUpdatingPreloadedFile("InstallationList.json", AppState.serverBaseURL + "/CyvaRa/", false);
        
        if(LOCAL_LOG) Log.d(LOG_TAG, "mInstallationListFile created!");
      
        //check to see if there is a local InstallationList file on the device
        if(mInstallationListFile.fileExists()) {
            //retrieves the latest version of InstallationList.json
            new GrabInstallationListTask().execute();
        } else {
          // Without a local InstallationList the venue comes from the properties file bundled in
          // the assets, not from the list.
          if(LOCAL_LOG) Log.d(LOG_TAG, "No local InstallationList file, launching app in single-venue mode");
          
          // An IOException from open or load goes to the catch at the end, which only logs it, so
          // no next activity is started.
          InputStream appPropertiesInputStream = this.getAssets().open("precache/Venue.properties");
          Properties applicationProperties = new Properties();
          applicationProperties.load(appPropertiesInputStream);
          appPropertiesInputStream.close();
          
          Log.d(LOG_TAG, "The properties are now loaded");
          Log.d(LOG_TAG, "Properties: " + applicationProperties);
                    
          // Properties.get returns null for a missing key, and that null is stored in AppState
          // unchanged.
          String serverInstallationName = (String) applicationProperties.get("installationName");
          String serverVenueName = (String) applicationProperties.get("venueName");
          
          AppState.serverInstallationName = serverInstallationName;
          AppState.serverVenueName = serverVenueName;
          AppState.directoryPath = (String) applicationProperties.get("directoryPath");
          // directoryPath must be set before serverFullURL is built from it below.
          TWUtilities.INTERNAL_URI_SCHEME = (String) applicationProperties.get("internalUriScheme");
          
          // The parts are joined with no separator of their own, so base "B", directoryPath "D/"
          // and level "L" give "BD/L/".
          AppState.serverFullURL = AppState.serverBaseURL + AppState.directoryPath + AppState.publicationLevel + "/";
          // With installation "A" and venue "V" this ends in "precache/A/V/publishedData/".
          AppState.preloadedFilesPath = "android.resource://com.cyvara.android/raw/precache/" + serverInstallationName + "/" + serverVenueName + "/publishedData/";
          
          Intent loadingActivityIntent = new Intent(this, LoadingActivity.class);          
          Log.d(LOG_TAG, "Launching the App with Installation: " + serverInstallationName + " and Venue: " + serverVenueName );

          startActivity(loadingActivityIntent); // jumps right to Loading Activity
        }
      } catch (IOException e) {
        Log.e(LOG_TAG, "IOException in onCreate, Message: " + e.getMessage());
      }
    
    
  }
  
  @Override
  public void onStart() {
    super.onStart();
    AnalyticsManager.startSessionWithLocation(this);
  }
  
  @Override
  public void onStop() {
    super.onStop();
    AnalyticsManager.stopSession(this);
  }
  
  
  @Override
  public void onResume() {
    super.onResume();
    AnalyticsManager.resumeSession();
  }
  
  @Override
  public void onPause() {
    // The analytics session is paused before super.onPause(), the reverse of onResume's order.
    AnalyticsManager.pauseSession();
    super.onPause();
  }
  
  // This fetches the Installation Listings
  private class GrabInstallationListTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Runs off the main thread, so the network check and the database load do not block the
     * loading screen.
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {

      try {
          if(LOCAL_LOG) Log.d(LOG_TAG, "mInstallationListFile exists!");
          
          //attempts to download the latest version of InstallationList.json from the 
          //server. If no new version is available, the local version is used.
          if(LOCAL_LOG) Log.d(LOG_TAG, "Going to launch the CyvaRa app!");
              
          // grab the auto-updating file to fetch the installation list
          boolean fetchNewInstallationList = false;
          try {
              // A failed update check is caught here so the local copy is still loaded below.
              fetchNewInstallationList = mInstallationListFile.syncCheckForUpdate();
          } catch (IOException e) {
              Log.e(LOG_TAG, "IOException while updating Installationlist.json, using the local copy. Message: " + e.getMessage());
          }
          
          if (fetchNewInstallationList){
              if (LOCAL_LOG) Log.d(LOG_TAG, "Downloaded latest version of InstallationList.json");
          } else {
              if (LOCAL_LOG) Log.d(LOG_TAG, "No new InstallationList.json on the server, using what we have");
          }
          
          // Load this into the db so all files point to the right stuff
          AppState.db.loadInstallationList(mInstallationListFile.preloadedFile);
          
          Log.d(LOG_TAG, "Launching the CyvaRa App!");

      } catch (IOException e) {
          Log.e(LOG_TAG, "IOException while loading Installationlist.json, Message: " + e.getMessage());
          return false;
      } catch (JSONException e) {
          Log.e(LOG_TAG, "JSONException in Installationlist.json, Message: " + e.getMessage());
          return false;
      }
      
      return true;
    }
    
    @Override
    protected void onPostExecute(Boolean success) {
      super.onPostExecute(success);
      
      // The venue list opens whether or not the update and load succeeded.
      if(AppState.LOGGING && !success) Log.e(LOG_TAG, "Failed to reach the server to update Installationlist.json, starting app using precached installationlist.");

      //launch first activity
      
      Intent geoVenueListIntent = new Intent(ApplicationLaunchActivity.this, GeoVenueListActivity.class);
      startActivity(geoVenueListIntent);
    }
  }
}
