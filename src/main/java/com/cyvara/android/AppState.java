/*
 * Holds the app's process-wide settings and session state in static fields, and persists small
 * JSON maps in one private SharedPreferences file. A static initializer reads build settings from
 * an asset properties file the first time the class is used, before any method runs. Recent venues
 * and favorites are kept as in-memory JSONObject maps keyed by GUID, and each change is written
 * back through the store/get/remove helpers. Favorites are stored under a key built from the
 * current installation and venue, so those must be set before favorites are restored or saved.
 * Screen, display, URL and build-date helpers are stateless.
 */
package com.cyvara.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.cyvara.android.Activities.ApplicationLaunchActivity;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.DataManagement.DataUpdateManager;
import com.cyvara.android.DataManagement.Database;
import com.cyvara.android.CyvaRaObjects.AppConfig;
import com.cyvara.android.CyvaRaObjects.Installation;
import com.cyvara.android.CyvaRaObjects.TWLocationManager;
import com.cyvara.android.CyvaRaObjects.Venue;
import com.cyvara.android.CyvaRaObjects.VenuePreview;
import com.cyvara.android.CyvaRaObjects.VersionChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class AppState
{
	public static final String LOG_TAG = "APPSTATE";
	
	//set false to turn off all local logging
	public static boolean LOGGING = false;
	//set to false to turn off this class' logging
	private static boolean LOCAL_LOG = true;
	
	/**
	 * Not assigned anywhere in this class; it stays null until other code sets it.
	 */
	public static DataUpdateManager dataUpdateManager;
	
	/**
	 * Backing store that setInstallationByRootDir queries.
	 */
	public static Database db = new Database();
	
	//set this false to disable user notes
	public static boolean enableUserNotes = false;		
	//set this false to disable user rating
	public static boolean enableUserRating = false;
	//set this true if you want to submit user rating and notes to the server
	public static boolean submitUserRatingAndNotes = false;
			
	public static String objectLinkIconPath = "CommonFiles/tab_icons/";
	
	//CSS that is applied at runtime when the details page is rendered
	public static String cssToApplyToWebViewDetails = "";
	public static boolean introScreenLinksLaunchBrowser = false;
	 
	private final static String RECENT_VENUES_PERSISTENT_KEY = "CyvaRaRecentVenues";
	private final static String SHARED_PREFS_FILE = "CyvaRaSharedPrefs";
	
	public static VersionChecker versionChecker = new VersionChecker();
		
	/**
	 * Built during class loading from the application context, so that context must already exist
	 * when AppState is first touched.
	 */
	public static TWLocationManager locationManager = new TWLocationManager(CyvaRaApplication.getContext());	
	
	public static String directoryPath;
	
	public static AppConfig appConfig;	
	
	public static Installation installation;
	public static Venue venue;
	
	/**
	 * Maps an object GUID to true. A GUID that is absent counts as not a favorite.
	 */
	public static JSONObject favoriteTWObjectMap = new JSONObject();
	/**
	 * Maps a venue GUID to that venue preview's JSON form. It is persisted as one string under
	 * RECENT_VENUES_PERSISTENT_KEY.
	 */
	public static JSONObject recentVenuesMap= new JSONObject();
	
	/**
	 * The installation and venue names are not set in this class, yet createServerFullURL and
	 * createPreloadedFilePath read them, so assign them before calling either method.
	 */
	public static String serverBaseURL, serverVenueName, serverInstallationName,
		serverFullURL, publicationLevel, preloadedFilesPath;
	
	// the date the app was built
	public static Date appBuildDate;
		
	public static boolean debugMode; 
	
	//Parse
	public static String parseApplicationId = "";
	public static String parseClientKey = "";
	public static String parseServerUrl = "";
	
	//minimum search distance
	public static float minSearchDistance;
	
	//TenderCard gift card API, no trailing slash
	public static String tenderCardBaseURL;
	
	/**
	 * Fields declared above this block, such as db and locationManager, are initialized before it
	 * runs because static initialization follows textual order.
	 */
	static
	{
		try
		{
			InputStream buildPropertiesInputStream = CyvaRaApplication.getContext().getAssets().open("CommonFiles/Build.properties");
			Properties buildProperties = new Properties();
			buildProperties.load(buildPropertiesInputStream);
			buildPropertiesInputStream.close();
			// Properties.get returns null for a missing key, and Boolean.parseBoolean(null) is
			// false, so an absent flag reads as false.
			AppState.serverBaseURL = (String) buildProperties.get("serverBaseUrl");
			AppState.publicationLevel = (String) buildProperties.get("publicationLevel");
			AppState.preloadedFilesPath = "android.resource://com.cyvara.android/raw/precache/";
			// If this throws, the IOException handler catches it (FileNotFoundException is an
			// IOException). Every assignment below is then skipped and those fields keep their
			// declared defaults.
			AppState.appBuildDate = appBuildDate();
			
			AppState.debugMode = Boolean.parseBoolean((String) buildProperties.get("debugMode"));
			AppState.introScreenLinksLaunchBrowser = Boolean.parseBoolean(((String) buildProperties.get("introScreenLinksLaunchBrowser")));
			AppState.enableUserNotes = Boolean.parseBoolean((String) buildProperties.get("enableUserNotes"));
			AppState.enableUserRating = Boolean.parseBoolean((String) buildProperties.get("enableUserRating"));
			AppState.submitUserRatingAndNotes = Boolean.parseBoolean((String) buildProperties.get("submitUserRatingAndNotes"));
			AppState.parseApplicationId = (String) buildProperties.get("parseApplicationId");
			AppState.parseClientKey = (String) buildProperties.get("parseClientKey");
			AppState.parseServerUrl = (String) buildProperties.get("parseServerUrl");
			AppState.minSearchDistance = Float.parseFloat(((String) buildProperties.get("minSearchDistance")));
			AppState.objectLinkIconPath = (String) buildProperties.get("objectLinkIconDirectory");
			AppState.cssToApplyToWebViewDetails = buildProperties.getProperty("cssToApplyToWebViewDetails");
			AppState.tenderCardBaseURL = buildProperties.getProperty("tenderCardBaseUrl");
			
			// Overrides the declared default, so global logging follows the build file rather than
			// the field initializer.
			AppState.LOGGING = Boolean.parseBoolean(((String) buildProperties.get("logging")));
			
			//ANALYTICS KEYS
			AnalyticsManager.LOCALYTICS_APP_KEY = buildProperties.getProperty("localyticsApiKey");
			AnalyticsManager.FLURRY_APP_KEY = buildProperties.getProperty("flurryApiKey");
			
			if (LOCAL_LOG) Log.d(LOG_TAG, "Debug mode is: " + debugMode);
		}
		catch (IOException e)
		{
			if (LOCAL_LOG) Log.d(LOG_TAG, "appBuildDate threw Exception!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one string value into the shared preferences file. commit() writes synchronously, and
	 * its boolean result is ignored.
	 */
	public static void storePersistentObjectSerialized (String key, String jsonRepresentation)
	{
		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences sharedPrefs = CyvaRaApplication.getContext().getSharedPreferences(AppState.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		editor.putString(key, jsonRepresentation);

		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Deletes the key from the same preferences file that the store and get helpers use.
	 */
	public static void removePersistentObjectSerialized (String key)
	{
		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences sharedPrefs = CyvaRaApplication.getContext().getSharedPreferences(AppState.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		editor.remove(key);

		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Returns "" when the key is absent. Callers treat "" as "nothing stored".
	 */
	public static String getPersistentObjectSerialized (String key)
	{
		SharedPreferences sharedPrefs = CyvaRaApplication.getContext().getSharedPreferences(AppState.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		return sharedPrefs.getString(key, "");
	}
	
	/**
	 * Rebuilds dpi from the density scale and maps it to a bucket suffix. For example, a density
	 * of 1.5 gives 1.5 × 160 = 240, which equals DENSITY_HIGH and yields "-hdpi". A density of 2.0
	 * gives 320 and yields "-xhdpi". 120 or below yields "-ldpi".
	 */
	public static String getScreenDensityFileSuffix (Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		String detailsImageSuffix = "";
		int dpi = Math.round(metrics.density * DisplayMetrics.DENSITY_DEFAULT);
		if (dpi <= DisplayMetrics.DENSITY_LOW) { detailsImageSuffix = "-ldpi"; }
		else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) { detailsImageSuffix = "-mdpi"; }
		else if (dpi <= DisplayMetrics.DENSITY_HIGH) { detailsImageSuffix = "-hdpi"; }
		else { detailsImageSuffix = "-xhdpi"; }
		
		return detailsImageSuffix;
	}	
		
	/**
	 * Display.getSize only exists from API 13. On older platforms the call raises
	 * NoSuchMethodError, and the older getWidth/getHeight calls fill the point instead.
	 */
	@SuppressLint("NewApi")
	public static Point getDisplaySize (Display display)
	{
		Point size = new Point();
		
		try
		{
			display.getSize(size);
		}
		catch (NoSuchMethodError e)
		{
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		return size;
	}
	
	/**
	 * An existing GUID is never overwritten, so the first stored preview of a venue is kept. The
	 * list is persisted even when the put fails.
	 */
	public static void storeRecentVenue (VenuePreview preview)
	{
		try
		{
			String guid = preview.getGuid();
			if (!AppState.recentVenuesMap.has(guid))
			{
				AppState.recentVenuesMap.put(guid, preview.toJSONObject());
			}				
		}
		catch (JSONException e)
		{
			if (LOGGING) Log.e(LOG_TAG, "Unable to store VenuePreview in SharedPreferences: " + preview.getName());
		}
		storeRecentVenuesList();
	}
	
	private static void storeRecentVenuesList ()
	{
		storePersistentObjectSerialized(RECENT_VENUES_PERSISTENT_KEY,
			AppState.recentVenuesMap.toString());
	}
	
	/**
	 * An empty stored value leaves the current in-memory map untouched. Unparseable JSON replaces
	 * it with an empty map.
	 */
	public static void restoreRecentVenuesList ()
	{
		try
		{
			String listJSONString = getPersistentObjectSerialized(RECENT_VENUES_PERSISTENT_KEY);
			if (!listJSONString.equals(""))
			{
				AppState.recentVenuesMap = new JSONObject(listJSONString);
			}
		}
		catch (JSONException e)
		{
			if (LOGGING) Log.e(LOG_TAG, "Unable to parse stored recent venues list.");
			AppState.recentVenuesMap = new JSONObject();
		}
	}
	
	public static List<VenuePreview> getRecentVenuesList ()
	{
		return VenuePreview.buildFromJSONObject(AppState.recentVenuesMap);
	}
	
	/**
	 * With an installation titled "Park" and venue "North", the key is "Park-North-favoritesList".
	 * Without an installation it is "North-favoritesList". venue must be set in both cases.
	 */
	private static String getFavoritesKeyForCurrentVenue()
	{
		if (installation != null)
		{
			return installation.title  + "-" + venue.title + "-" + "favoritesList";
		}
		else
		{
			return venue.title + "-" + "favoritesList";
		}
	}
	
	/**
	 * The map is reset to empty before parsing, so a missing key or a parse failure both leave no
	 * favorites for the current venue.
	 */
	public static void restoreFavoriteTWObjectList ()
	{		
		try
		{
			String listJSONString = getPersistentObjectSerialized(getFavoritesKeyForCurrentVenue());
			AppState.favoriteTWObjectMap = new JSONObject();
			if (!listJSONString.equals(""))
			{
				AppState.favoriteTWObjectMap = new JSONObject(listJSONString);
			}
		}
		catch (JSONException e)
		{
			if (LOGGING) Log.e(LOG_TAG, "Unable to parse stored list of favorite TW objects. Favorites will not be displayed");
		}
	}
	
	/**
	 * Stores true under the GUID and saves the whole map to the current venue's key.
	 */
	public static void setFavoriteObject (String objectGuid)
	{
		
		try
		{
			favoriteTWObjectMap.put(objectGuid, true);
		}
		catch (JSONException e)
		{
			if (LOGGING) Log.e(LOG_TAG, "Unable to store favorite because of a JSON error adding the object to the favorites list.");
		}
		
		storeCurrentFavoritesList();
	}
	
	public static void removeFavoriteObject (String objectGuid)
	{
		// Removing a GUID that is not present changes nothing, but the list is still saved.
		favoriteTWObjectMap.remove(objectGuid);
		
		storeCurrentFavoritesList();
	}
	
	/**
	 * getBoolean throws JSONException for a missing key, and that case is reported as false.
	 */
	public static boolean isFavoriteObject (String objectGuid)
	{
		boolean isFavorite = false;
		try
		{
			isFavorite = favoriteTWObjectMap.getBoolean(objectGuid);
		}
		catch (JSONException e)
		{
			//Do nothing
		}
		return isFavorite;
	}
	
	public static void storeCurrentFavoritesList()
	{
		storePersistentObjectSerialized(getFavoritesKeyForCurrentVenue(), favoriteTWObjectMap.toString());
	}
	
	/**
	 * Joins the parts with slashes and adds a trailing one. Base "B", installation "I", venue "V"
	 * and level "P" give "B/I/V/P/". A trailing slash on the base would yield a double slash.
	 */
	public static String createServerFullURL ()
	{
		String url =  AppState.serverBaseURL + "/" + AppState.serverInstallationName + "/" + AppState.serverVenueName + 
			"/" + AppState.publicationLevel + "/";
		
		if (LOCAL_LOG) Log.d(LOG_TAG, "createServerFullURL: " + url);
		
		return url;
	}
	
	/**
	 * The path follows the pattern base/installation/venue/publishedData/ under the same raw
	 * resource prefix set in preloadedFilesPath.
	 */
	public static String createPreloadedFilePath ()
	{
		String path = "android.resource://com.cyvara.android/raw/precache/" + AppState.serverInstallationName
				+ "/" + AppState.serverVenueName + "/" + "publishedData" + "/";
		
		if (LOCAL_LOG) Log.d(LOG_TAG, "createPreloadedFilePath: " + path);
		
		return path;
	}
		
	/**
	 * Returns 0 when introScreens is null; appConfig itself must already be set.
	 */
	public static int introScreenCount()
	{
		int count = 0;
		if (appConfig.introScreens != null)
		{
			count = appConfig.introScreens.length;
		}
		return count;
	}
	
	public static boolean isVenueLoaded ()
	{
		return venue != null;
	}
	
	/**
	 * When no venue is loaded, the launch activity is started and the calling activity is
	 * finished. A true result tells the caller to stop its own setup.
	 */
	public static boolean restartCyvaRaIfDataNotLoaded (Activity fromActivity)
	{
		//check if you need to restart cyvara
		boolean restartFlag = false;

		if (!AppState.isVenueLoaded())
		{
			Intent appLaunchIntent = new Intent(fromActivity, ApplicationLaunchActivity.class);
			fromActivity.startActivity(appLaunchIntent);
			fromActivity.finish();					
			restartFlag = true;				
		}
		
		return restartFlag;
	}
	
	/**
	 * Uses the timestamp of the classes.dex entry inside the installed APK. If that entry is
	 * absent, it falls back to the APK file's modification time. Any failure is rethrown as
	 * FileNotFoundException.
	 */
	public static Date appBuildDate() throws FileNotFoundException
	{
		Date lastModifiedDate = null;
	    
	    try {
	        Context context = CyvaRaApplication.getContext();
	        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
	        ZipFile zf = new ZipFile(ai.sourceDir);
	        ZipEntry ze = zf.getEntry("classes.dex");
	        long time = ze != null ? ze.getTime() : new File(ai.sourceDir).lastModified(); // a package without dex code (run on the JVM)
	        zf.close();
	        lastModifiedDate = new java.util.Date(time);
	        
	    } catch (Exception e) {
	    	throw new FileNotFoundException("appBuildDate - Could not find the appBuild Date");
	    }
	    
	    return lastModifiedDate;
	}
	
	/**
	 * Replaces the current installation with the database lookup result. This changes the
	 * favorites key used by later favorites calls.
	 */
	public static void setInstallationByRootDir (String installationRootDir)
	{
		installation = db.getInstallationByRootDir(installationRootDir);
	}
}
