/*
 * Represents an installation built from JSON: the fields of the base object, a root directory, and
 * a list of venue previews built with that directory. Lists come from buildFromJSONArray, where
 * each element wraps its data under "installation". getPlaceHolderInstallation builds one from
 * just a title and a directory, and matchesNameSearch filters by keyword.
 */
package com.cyvara.android.CyvaRaObjects;

import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Installation extends DatabaseObject{
	
	public static final String LOG_TAG = "Installation";
	
	public String rootDir; //root directory of the installation
	public List<VenuePreview> mVenuePreviewList;
	
	public Installation(JSONObject installationJSON) {
		
		super(installationJSON);
		// Set before the parse so that a JSONException from the preview list leaves an empty list
		// rather than null.
		mVenuePreviewList = new ArrayList<VenuePreview>();
		CyvaRaJSONObject twJSON = new CyvaRaJSONObject(installationJSON);
		this.rootDir = twJSON.getString("rootDir");
		
		try {
			mVenuePreviewList = VenuePreview.buildFromJSONArray(twJSON.getJSONArray("venuePreviews"), rootDir);
		} catch (JSONException e) {
			if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to parse venue preview list for Installation: " + title);
		}
		
	}
	
	/**
	 * Builds a placeholder "Installation" from the given title and root directory.
	 * 
	 * @return A placeholder "Installation" object, or null if it could not be built.
	 */
	static public Installation getPlaceHolderInstallation(String title, String rootDir) {
		
		Installation installation = null;

		
		try {
			JSONObject jsonObj =new JSONObject();
			jsonObj.put("name", title);
			jsonObj.put("uid", 0);
			jsonObj.put("description", "");
			jsonObj.put("rootDir", rootDir);
			// A JSONException from the put calls above is swallowed, and null is returned.
			installation = new Installation(jsonObj);
				
			
		} catch (JSONException e) {
		}
		
		return installation;
	}
	
	
	public String toString(){
		return this.title;
	}
	
	public String inspect(){
		return "Installation" + " Title: " + this.title + "\n and ID: " + this.oid + "\n and Descript: " + description + "\n and Directory: " + this.rootDir;
	}
	
	public static ArrayList<Installation> buildFromJSONArray(JSONArray installationList) throws JSONException{
				
		ArrayList<Installation> result = new ArrayList<Installation>();
		
		// Any exception ends the loop, so the list built so far is returned and later elements are
		// skipped. The error is logged whether or not logging is on.
		try{						
			for (int i = 0; i < installationList.length(); ++i){
					
				//get top level object "installation" from JSON file, then load that with data
				JSONObject installationJSON = installationList.getJSONObject(i).getJSONObject("installation");
					
				Installation installation = new Installation(installationJSON);				
				result.add(installation);

			}		
		}
		catch (Exception e){
			Log.e(LOG_TAG, "Error with building InstallationList from JSONArray, Error: " + e.getMessage());
		}
		
		return result;
	}

	@Override
	public String getGuid() {
		return "installation-" + this.oid;
	}
	
	public boolean matchesNameSearch(String searchKeyword){
		boolean result = false;
		
		String lcSearchKeyword = searchKeyword.toLowerCase();
		
		String title = this.title.toLowerCase();
		String rootDir = this.rootDir.toLowerCase();
		

		// Case-insensitive substring match on the title, then on the root directory. An empty
		// keyword matches every installation.
		if (title.contains(lcSearchKeyword))
			result = true;
		
		//if not yet found a match, check rootDir
		//TODO: search other attributes
		if (result == false){
			if (rootDir.contains(lcSearchKeyword))
			result = true;
		}
				
		return result;
		
	}
	

}
