/*
 * Runs once when the app process starts: keeps the application context in a static field and
 * initializes the Parse SDK with the application id, client key and server URL from AppState. Code
 * without its own Context reads it back through getContext.
 */
package com.cyvara.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.parse.Parse;

public class CyvaRaApplication extends Application {

	private final static String LOG_TAG = "CYVARA_APPLICATION_CLASS";
	
	private static boolean LOCAL_LOG = true;
	
	private static Context context;

	public void onCreate() {
		super.onCreate();
		
		CyvaRaApplication.context = getApplicationContext();
		// Initialize the Parse SDK
		Parse.initialize(new Parse.Configuration.Builder(CyvaRaApplication.context).applicationId(AppState.parseApplicationId).clientKey(AppState.parseClientKey).server(AppState.parseServerUrl).build());		         
	}

	public static Context getContext() {		
		
		try
		{
			return CyvaRaApplication.context;
		}
		catch (NullPointerException e)
		{
			if (LOCAL_LOG) Log.e(LOG_TAG, "Context is null, Application onCreate never called?");
		}
		
		return null;
	}

}
