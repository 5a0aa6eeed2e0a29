/*
 * Base for records that carry an id, title and two descriptions, read from the JSON keys uid,
 * name, description and styledDescription. Favorite status lives in shared AppState under the key
 * each subclass returns from getGuid.
 */
package com.cyvara.android.CyvaRaObjects;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import org.json.JSONObject;

public abstract class DatabaseObject extends CyvaRaObject {
	
	public static final String OID_EXTRA_KEY = "oid";
	public static final String TITLE_EXTRA_KEY = "title";
	
	public int oid;
	public String title;
	public String description;
	public String styledDescription;
	
	/**
	 * Used when no JSON is given: oid 0 and placeholder text until a subclass fills the fields.
	 */
	protected DatabaseObject() {
		oid = 0;
		title = "uninitialized";
		description = "uninitialized";
		styledDescription = "uninitialized";
	}
	
	public DatabaseObject(JSONObject jsonObject) {
		CyvaRaJSONObject twJSON = new CyvaRaJSONObject(jsonObject);
		this.oid = twJSON.getInt("uid");
		this.title = twJSON.getString("name");
		this.description = twJSON.getString("description");
		this.styledDescription = twJSON.getString("styledDescription");
	}
	
	public boolean isFavorite() {
		return AppState.isFavoriteObject(getGuid());
	}
	
	/**
	 * Both branches pass the same getGuid key, so a later isFavorite call reflects this setting.
	 */
	public void setIsFavorite(boolean isFavorite) {
		if (isFavorite) {
			AppState.setFavoriteObject(getGuid());
		} else {
			AppState.removeFavoriteObject(getGuid());
		}
	}
	
	/**
	 * Subclasses must return distinct keys per object, or favorites would collide.
	 */
	protected abstract String getGuid();
}
