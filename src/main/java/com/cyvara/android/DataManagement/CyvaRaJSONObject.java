package com.cyvara.android.DataManagement;

import android.util.Log;

import com.cyvara.android.AppState;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper for the JSONObject class that handles exceptions when parsing JSON data and returns
 * null or 0's based on the data type using default values. It is a slimmer wrapper than the full JSONObject
 * class, please wrap other desired methods here.
 */
public class CyvaRaJSONObject {
	
	private static final String LOG_TAG = "CYVARA_JSON";
	private static final boolean LOCAL_LOG = AppState.LOGGING;
	
	private JSONObject mJSONObject;
	
	public CyvaRaJSONObject(JSONObject jsonObject){
		mJSONObject = jsonObject;
	}
	
	/**
	 * Make sure there is a corresponding 'return' that is implemented in the JSONObject class
	 */
	
	public String getString(String key){
		String value = "";
		try {
			value = mJSONObject.getString(key);
		} catch (JSONException e) {}
		return value;
	}
	
	public int getInt(String key){
		int value = 0;
		try {
			value = mJSONObject.getInt(key);
		} catch (JSONException e) {}
		return value;
	}
	
	public float getFloatFromString(String key){
		float value = 0.0F;
		try {
			value = Float.parseFloat(mJSONObject.getString(key));
		} catch (JSONException | NumberFormatException e) {}
		return value;
	}
	
	public double getDouble(String key){
		double value = 0.0;
		try {
			value = mJSONObject.getDouble(key);
		} catch (JSONException e) {}
		return value;
	}
	
	public boolean getBoolean(String key){
		boolean value = false;
		try {
			value = mJSONObject.getBoolean(key);
		} catch (JSONException e) {}
		return value;
	}
	
	public Date getDateTime(String key) {
		Date date = null;
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",Locale.US);
		try {
			String dateString = mJSONObject.getString(key);
			date = formatter.parse(dateString);
		} catch (ParseException e){
			if (LOCAL_LOG) Log.e(LOG_TAG, "Error parsing start date string.");
		} catch (JSONException e) {}  //do nothing but return null, something didn't get parsed
		return date;
	}
	
	/**
	 * get a nested JSONObject from the current base JSONObject.
	 */
	public CyvaRaJSONObject getJSONObject(String key) throws JSONException{
		return new CyvaRaJSONObject(mJSONObject.getJSONObject(key));
	}
	
	/**
	 * get a JSONArray from the current base JSONObject.
	 */
	public JSONArray getJSONArray(String key) throws JSONException{
		return mJSONObject.getJSONArray(key);
	}
}
