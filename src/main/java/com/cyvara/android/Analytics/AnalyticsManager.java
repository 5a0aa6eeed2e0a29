/*
 * Sends app analytics to both Flurry and Localytics through static methods that share one
 * Localytics session. startSessionWithLocation must run first: it starts Flurry with location
 * reporting, then creates, opens and uploads the Localytics session. Events go to both services,
 * while page views and stopSession reach only Flurry. pauseSession and resumeSession close and
 * reopen the Localytics session.
 */
package com.cyvara.android.Analytics;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.localytics.android.LocalyticsSession;
import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaApplication;

import java.util.HashMap;

public class AnalyticsManager {
	
	/**
	 * Both keys must be assigned before startSessionWithLocation, which reads them.
	 */
	public static String FLURRY_APP_KEY;
	public static String LOCALYTICS_APP_KEY;
	/**
	 * Null until startSessionWithLocation runs, so countEvent, resumeSession and pauseSession
	 * throw NullPointerException if called earlier.
	 */
	private static LocalyticsSession mLocalyticsSession;
	
	public static void startSessionWithLocation(Context context) { 

		//Flurry
        FlurryAgent.onStartSession(context, FLURRY_APP_KEY);
        FlurryAgent.setReportLocation(true);
        
        //Localytics
        mLocalyticsSession = new LocalyticsSession(CyvaRaApplication.getContext(), LOCALYTICS_APP_KEY);
		//Open or resume the session
		mLocalyticsSession.open(); 
        //return immediately, sending data in background
        mLocalyticsSession.upload();
        if(AppState.LOGGING)
        	Log.i("Analytics Manager", "Uploading Localytics data");
	} 

	public static void stopSession(Context context) { 
        FlurryAgent.onEndSession(context); 
	}

	public static void countPageView() {
        FlurryAgent.onPageView();

	}

	public static void countEvent(String eventName) {
		mLocalyticsSession.tagEvent(eventName);
		FlurryAgent.logEvent(eventName);
	}
	
	/**
	 * Wraps the single parameter in a one-entry map, e.g. ("share", "network", "mail") sends
	 * {network=mail} to both services.
	 */
	public static void countEvent(String eventName, String parameterName, String value) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put(parameterName, value);
		
		mLocalyticsSession.tagEvent(eventName, dict);
		FlurryAgent.logEvent(eventName, dict);
		if(AppState.LOGGING)
			Log.i("Analytics Manager", "Logging event: " + eventName + ":" + parameterName + ":" + value);
	}

	public static void resumeSession() {
		//Open or resume the session
		mLocalyticsSession.open(); 
	}
	
	public static void pauseSession() {
		//Close or pause the current session
		mLocalyticsSession.close(); 
		mLocalyticsSession.upload(); 
		if(AppState.LOGGING)
        	Log.i("Analytics Manager", "Uploading Localytics data");
	}
}
