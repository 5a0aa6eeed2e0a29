/*
 * Parses the server's file update list into auto-updating file handles, each stamped with its
 * server update time, and registers every listed filename with FileManager. The constructor clears
 * that registry, fills it while parsing, and ends by reordering the handles so non-JSON files come
 * first, then Venue.json, then the remaining JSON files.
 */
package com.cyvara.android.DataManagement;

import android.util.Log;

import com.cyvara.android.AppState;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUpdateList {
	
      private final String LOG_TAG = "FILE_UPDATE_LIST";
      private static boolean LOCAL_LOG = AppState.LOGGING;
      
      /**
       * The pattern expects a day, a 12-hour clock time with an AM/PM marker, the literal text UTC
       * and a numeric zone offset. It is static, so every instance shares one parser.
       */
      private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa 'UTC' Z", Locale.US);      
      
      ArrayList<AutoUpdatingPreloadedFile> fileArray;
      
      /**
       * Creates a FileUpdateList object from the preloaded FileUpdateList.json file.
       * 
       * @param fileUpdateFile
       * @throws JSONException
       * @throws IOException
       */     
      public FileUpdateList(AutoUpdatingPreloadedFile fileUpdateFile) throws IOException, JSONException, ParseException{
    	  // The registry is cleared before parsing, so if a later entry throws, it holds only the
    	  // entries read so far.
    	  FileManager.resetExistingFileList();
    	  fileArray = new ArrayList<AutoUpdatingPreloadedFile>();
    	  
    	  String fileUpdateListString = new String(fileUpdateFile.data(), "UTF-8");
    	  
    	  Date updateTimestamp;
    	  AutoUpdatingPreloadedFile file;
    	  
    	  // Get json array portion of the fileUpdateList  
		  JSONArray fileUpdateListJsonArray = new JSONArray(fileUpdateListString);
		  
		  // Extract Files from the FileUpdateList and Assign them Update Timestamps from the List
		  if(LOCAL_LOG) Log.d(LOG_TAG, "FileUpdateList length: " + fileUpdateListJsonArray.length());
		  // Each element must be an object with a "file" object holding "name", "type" and
		  // "updated". A missing key throws JSONException, and an unparsable timestamp throws
		  // ParseException, which aborts the whole constructor.
		  for(int i = 0; i < fileUpdateListJsonArray.length(); i++) {			  
			  // Get JSON Object Containing File Information & Update Timestamp
			  JSONObject fileItem = (JSONObject) ((JSONObject) fileUpdateListJsonArray.get(i)).get("file");
			  
			  // Retrieve Filenames from the JSON Objects
			  String filename = fileItem.getString("name") + "." + fileItem.getString("type");
			  if(LOCAL_LOG) Log.d(LOG_TAG, "fileItem.getString('updated') : " + fileItem.getString("updated"));
			  
			  updateTimestamp = simpleDateFormat.parse(fileItem.getString("updated"));
			  if(LOCAL_LOG) Log.d(LOG_TAG, "File in FileUpdateList: " + filename + " was updated @: " + updateTimestamp);
			  
			  // The rename happens before registration, so the registry and the handle both use
			  // "Venue.json", never the listed name.
			  if(filename.equals("VenueList.json")){
				  // Instead of the VenueList, we've got a Venue.json
				  filename = "Venue.json";
			  }
			  
			  // Every handle points at AppState.serverFullURL and is created with the existence
			  // and duplicate check turned off.
			  file = FileManager.autoUpdatingPreloadedFile(filename, AppState.serverFullURL, false);
			  file.serverUpdateTimestamp = updateTimestamp;
			  
			  FileManager.addToExistingFileList(filename);
			  fileArray.add(file);  
		  }
		  
		  // Sort the file list
		  sortFileArray();
      }
	      
	      /**
	       * Each group keeps its original order. For example, [MapList.json, logo.png, Venue.json]
	       * becomes [logo.png, Venue.json, MapList.json]. A name counts as JSON if it contains
	       * ".json" anywhere.
	       */
	      public void sortFileArray() {
	    	  if(LOCAL_LOG) Log.d(LOG_TAG, "Sorting Files found FileUpdateList.json");
	    	  ArrayList<AutoUpdatingPreloadedFile> sortedArray = new ArrayList<AutoUpdatingPreloadedFile>();	    	  
	    	  for (AutoUpdatingPreloadedFile file : fileArray) {
	    		  if(!file.filename.contains(".json")){
	    			  sortedArray.add(file);
	    		  }
	    	  }
	    	  for (AutoUpdatingPreloadedFile file : fileArray) {
	    		  if(file.filename.equals("Venue.json")){
	    			  sortedArray.add(file);
	    			  // Only the first Venue.json entry is kept. The third loop excludes that
	    			  // name, so any later duplicate is dropped, and the two logged sizes then
	    			  // differ.
	    			  break;
	    		  }
	    	  }
	    	  for (AutoUpdatingPreloadedFile file : fileArray) {
	    		  if(file.filename.contains(".json") && !file.filename.equals("Venue.json") ){
	    			  sortedArray.add(file);
	    		  }
	    	  }
	    	  if(LOCAL_LOG) Log.d(LOG_TAG, "fileArray.size: " + fileArray.size());
	    	  if(LOCAL_LOG) Log.d(LOG_TAG, "sortedArray.size: " + sortedArray.size());
	    	  fileArray = sortedArray;
	      }

}
