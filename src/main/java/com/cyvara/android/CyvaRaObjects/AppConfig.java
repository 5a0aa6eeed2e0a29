/*
 * Holds the app-wide settings read from one JSON object: the tab bar menu, the intro screen file
 * names and the object types for which favorites are on. buildFromJSONObject parses the JSON and
 * passes the three parts to the constructor, and the fields are final, so they are not reassigned
 * after construction.
 */
package com.cyvara.android.CyvaRaObjects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig extends CyvaRaObject {
	
	public final Menu menu;
	public final String[] introScreens;
	public final List<String> favoritesEnabledForObjects;
	
	public AppConfig(Menu menu, String[] introScreens, List<String> favoritesEnabledForObjects) {
		this.menu = menu;
		this.introScreens = introScreens;
		this.favoritesEnabledForObjects = favoritesEnabledForObjects;
	}
	
	public static AppConfig buildFromJSONObject(JSONObject appConfigJSON) throws JSONException {
		// A missing key or wrongly typed entry here, in "introscreens" or in "tabbar" throws
		// JSONException, so no partial config is returned.
		JSONArray favoritesEnabledJSONArray = appConfigJSON.getJSONArray("favoritesEnabledForObjects");
		List<String> favoritesEnabled = new ArrayList<String>();
		for (int i = 0; i < favoritesEnabledJSONArray.length(); ++i) {
			favoritesEnabled.add(favoritesEnabledJSONArray.getString(i));
		}
		
		JSONArray introScreensJSONArray = appConfigJSON.getJSONArray("introscreens");
		String[] introScreens = new String[introScreensJSONArray.length()];
		for (int i = 0; i < introScreensJSONArray.length(); ++i) {
			introScreens[i] = introScreensJSONArray.getJSONObject(i).getString("filename");
		}
				
		return new AppConfig(Menu.buildFromJSONObject(
				appConfigJSON.getJSONObject("tabbar")),
				introScreens,
				favoritesEnabled);
	}
	
	/**
	 * Matches ignoring case, so "Event" matches an enabled "event"; an empty enabled list gives
	 * false for every type.
	 */
	public boolean favoritesEnabledForObjectType(String objectType) {
		for (String enabledType : this.favoritesEnabledForObjects) {
			if (enabledType.equalsIgnoreCase(objectType)) return true;
		}
		
		return false;
	}
}
