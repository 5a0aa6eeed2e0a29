/*
 * Holds the venue data parsed from preloaded JSON files and publishes it to AppState. Each load
 * method parses one file's bytes into model objects and keeps both the file and the result in
 * fields. loadObjectsFromFile picks the loader from the exact filename. Once the files are loaded,
 * finalizeNewVenue attaches the separately loaded lists and the QR mapper to the venue, publishes
 * the venue and config, and resolves links between objects. The installation list feeds the
 * venue-preview searches, and oid lookups scan the stored lists directly.
 */
package com.cyvara.android.DataManagement;

import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaObjects.AppConfig;
import com.cyvara.android.CyvaRaObjects.CalendarEvent;
import com.cyvara.android.CyvaRaObjects.CalendarEventCategory;
import com.cyvara.android.CyvaRaObjects.Installation;
import com.cyvara.android.CyvaRaObjects.Map;
import com.cyvara.android.CyvaRaObjects.NewsItem;
import com.cyvara.android.CyvaRaObjects.NewsItemCategory;
import com.cyvara.android.CyvaRaObjects.PointOfInterest;
import com.cyvara.android.CyvaRaObjects.PointOfInterestCategory;
import com.cyvara.android.CyvaRaObjects.QRCMapper;
import com.cyvara.android.CyvaRaObjects.Venue;
import com.cyvara.android.CyvaRaObjects.VenuePreview;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database {
	
	private static final String LOG_TAG = "DATABASE";
	private static final boolean LOCAL_LOG = AppState.LOGGING;
	
	public ArrayList<Venue> venueList;
	/**
	 * Stays null until loadInstallationList runs, and the preview searches and
	 * getInstallationByRootDir iterate it directly, so that load must happen before any of them is
	 * called.
	 */
	public ArrayList<Installation> installationList;
	
	private Venue mVenue;
	private AppConfig mAppConfig;
	private QRCMapper mQRCMapper;
	
	/**
	 * These start as empty lists, so a list whose file was never loaded is attached to the venue
	 * as empty. Each loader replaces the whole list rather than appending to it.
	 */
	private ArrayList<PointOfInterest> mPointOfInterestList = new ArrayList<PointOfInterest>();
	private ArrayList<PointOfInterestCategory> mPointOfInterestCategoryList = new ArrayList<PointOfInterestCategory>();
	private ArrayList<CalendarEventCategory> mCalendarEventCategoryList = new ArrayList<CalendarEventCategory>();
	private ArrayList<CalendarEvent> mCalendarEventList = new ArrayList<CalendarEvent>();
	private ArrayList<NewsItem> mNewsItemList = new ArrayList<NewsItem>();
	private ArrayList<NewsItemCategory> mNewsItemCategoryList = new ArrayList<NewsItemCategory>();
	private ArrayList<Map> mMapList = new ArrayList<Map>();
		
	private PreloadedFile mVenueFile;
	private PreloadedFile mAppConfigFile;
	private PreloadedFile mPointOfInterestListFile;
	private PreloadedFile mPoiCategoryListFile;
	private PreloadedFile mMapListFile;
	private PreloadedFile mCalendarEventCategoryListFile;	
	private PreloadedFile mCalendarEventListFile;
	private PreloadedFile mNewsItemListFile;
	private PreloadedFile mNewsItemCategoryListFile;
	private PreloadedFile mQRCRuleListFile;	
	private PreloadedFile mInstallationListFile;
	
	public Database() {
		super();
	}
		
	/**
	 * Works only on the top level of the app's files directory. If the directory is missing,
	 * listFiles returns null and nothing happens. The boolean from File.delete is ignored, so a
	 * file or non-empty directory that cannot be removed is skipped silently.
	 */
	public void deleteAllFilesInInternalStorage(){
		if(LOCAL_LOG) Log.d(LOG_TAG, "Deleting all files in internal storage!");
		File fileDirectory = new File("/data/data/com.cyvara.android/files/");
		File[] internalStorageFiles = fileDirectory.listFiles();
		if(internalStorageFiles != null){
			for (int i = 0; i < internalStorageFiles.length; i++){
				File file = internalStorageFiles[i];
				// A file survives if its name contains either "flurryagent" or the current
				// AppState.serverInstallationName. Every other entry is deleted.
				if(!file.getName().contains("flurryagent") && !file.getName().contains(AppState.serverInstallationName)){
					if(LOCAL_LOG) Log.d(LOG_TAG, "Deleting file: " + internalStorageFiles[i].getName());
					internalStorageFiles[i].delete();
				}		
			}
		}
	}
		
	/**
	 * Requires loadVenue to have succeeded first, because mVenue is dereferenced when its list
	 * fields are set. Lists whose loaders never ran are attached as the empty initial lists.
	 * mQRCMapper stays null unless QrcRuleList.json was loaded.
	 */
	public void finalizeNewVenue() {
		if(LOCAL_LOG) Log.d(LOG_TAG, "finalizeNewVenue called.");
		
		if(LOCAL_LOG) Log.d(LOG_TAG, "mVenue Title: " + mVenue.title);
		
		AppState.venue = mVenue;		
		
		// Plain reference assignment, so the venue and this Database share the same list objects.
		// A later load replaces the Database field but leaves the venue holding the old list.
		mVenue.mPointOfInterestList = mPointOfInterestList;
		mVenue.mMapList = mMapList;
		mVenue.mPointOfInterestCategoryList = mPointOfInterestCategoryList;
		mVenue.mCalendarEventCategoryList = mCalendarEventCategoryList;
		mVenue.mCalendarEventList = mCalendarEventList;
		mVenue.mNewsItemList = mNewsItemList;
		mVenue.mNewsItemCategoryList = mNewsItemCategoryList;
		mVenue.mQRCMapper = this.mQRCMapper;
		
		AppState.venue = mVenue;		
		AppState.appConfig = mAppConfig;		
			
		// Runs only after AppState.venue and AppState.appConfig point at the newly loaded objects.
		AppState.restoreFavoriteTWObjectList();							
		
		// Must come last, because it walks the lists through mVenue, and those are set just above.
		finalizeLinksForObjects();				
	}
	
	/**
	 * Only points of interest, calendar events and point-of-interest categories get their links
	 * finalized. Maps, news items and the other categories are not touched here.
	 */
	private void finalizeLinksForObjects() {
		for (PointOfInterest poi : mVenue.mPointOfInterestList) {
			poi.finalizeLinksInContext();
		}
		for (CalendarEvent event : mVenue.mCalendarEventList) {
			event.finalizeLinksInContext();
		}
		for (PointOfInterestCategory poiCat : mVenue.mPointOfInterestCategoryList) {
			poiCat.finalizeLinksInContext();
		}	
	}

	/**
	 * Searches calendar events, then maps, then points of interest, then news items, and returns
	 * the first object whose oid matches, so an oid shared across lists resolves to the earlier
	 * list. Category lists are never searched, and null means no match anywhere.
	 */
	public VenueSpecificObject getVenueSpecificObjectForOid(int oid) {
		VenueSpecificObject vsoToReturn = getVsoWithOidInList(oid, mCalendarEventList);
		if(vsoToReturn == null){
			vsoToReturn = getVsoWithOidInList(oid, mMapList);
		}
		if(vsoToReturn == null){
			vsoToReturn = getVsoWithOidInList(oid, mPointOfInterestList);
		}
		if(vsoToReturn == null){
			vsoToReturn = getVsoWithOidInList(oid, mNewsItemList);
		}
		return vsoToReturn;
	}

	/**
	 * Linear scan that returns the first element with an equal oid, or null for an empty list or
	 * no match.
	 */
	private VenueSpecificObject getVsoWithOidInList(int oid,	List<? extends VenueSpecificObject> list) {
		for (VenueSpecificObject vso : list) {
			if(vso.oid == oid){
				return vso;
			}
		}
		return null;
	}


	/**
	 * Dispatch uses exact, case-sensitive filename equality. The installation and venue list files
	 * are not routed through here and have their own methods.
	 */
	public void loadObjectsFromFile(PreloadedFile preloadedFile) throws IOException, JSONException {
		String filename = preloadedFile.mFileName;
		
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadObjectsFromFile called with preloadedFile: " + preloadedFile.mFileName);
		if(filename.equals("Venue.json")) {
			loadVenue(preloadedFile);
		} else if(filename.equals("PointOfInterestList.json")) {
			loadPointOfInterestList(preloadedFile);
		} else if(filename.equals("PointOfInterestCategoryList.json")) {
			loadPointOfInterestCategoryList(preloadedFile);
		} else if(filename.equals("AppConfig-Android.json")) {
			loadAppConfig(preloadedFile);
		} else if(filename.equals("AppConfig.json")) {
			loadAppConfig(preloadedFile);
		} else if(filename.equals("MapList.json")) {
			loadMapList(preloadedFile);
		} else if(filename.equals("CalendarEventCategoryList.json")) {
			loadCalendarEventCategoryList(preloadedFile);
		} else if(filename.equals("CalendarEventList.json")) {
			loadCalendarEventList(preloadedFile);
		} else if(filename.equals("NewsItemList.json")) {
			loadNewsItemList(preloadedFile);
		} else if(filename.equals("NewsItemCategoryList.json")) {
			loadNewsItemCategoryList(preloadedFile);
		} else if(filename.equals("QrcRuleList.json")) {
			loadQRCRuleList(preloadedFile);
		} else {
			// An unknown name is logged as an error even when local logging is off, and no
			// exception is thrown, so the caller carries on.
			Log.e(LOG_TAG, "loadObjectsFromFile: Filename: " + filename + " is currently not supported!" );
		}
	}

	public void loadInstallationList(PreloadedFile preloadedFile) throws IOException, JSONException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadInstallationList: Loading Installation List, Writing to Objects" );
		mInstallationListFile = preloadedFile;
		// The bytes are decoded with the platform default charset, unlike FileUpdateList, which
		// decodes as UTF-8. Malformed JSON throws JSONException and leaves installationList
		// unchanged.
		JSONArray installationListJSON = new JSONArray(new String(mInstallationListFile.data()));
		installationList = Installation.buildFromJSONArray(installationListJSON);		
	}

	/**
	 * Static and side-effect free: it returns the parsed list without storing it in venueList or
	 * any other field.
	 */
	public static List<Venue> loadVenueList(PreloadedFile preloadedFile) throws IOException, JSONException {
		JSONArray venueListJSON = new JSONArray(new String(preloadedFile.data()));
		return Venue.buildFromJSONArray(venueListJSON);
	}

	public void loadAppConfig(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadAppConfig: Loading AppConfig, Writing to Object." );
		mAppConfigFile = preloadedFile;
		JSONObject appConfigJSON = new JSONObject(new String(mAppConfigFile.data()));
		mAppConfig = AppConfig.buildFromJSONObject(appConfigJSON);
	}
	
	public void loadVenue(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadVenue: Loading Venue, Writing to Object." );
		mVenueFile = preloadedFile;
		JSONObject venueJSON;
		
		try {					
			// First tries a top-level object with a "venue" key. A top-level array or a missing
			// key throws JSONException, which triggers the fallback below.
			venueJSON = new JSONObject(new String(mVenueFile.data())).getJSONObject("venue");
			mVenue = new Venue(venueJSON);		
		} catch( org.json.JSONException e ) {		
			// The venue may also be wrapped in an array
			venueJSON = new JSONArray(new String(mVenueFile.data())).getJSONObject(0).getJSONObject("venue");
			// If the array form also fails, its JSONException propagates to the caller and mVenue
			// keeps its previous value.
			mVenue = new Venue(venueJSON);		
		}
		// Publishes the venue at once, before finalizeNewVenue has attached its lists.
		AppState.venue = mVenue;
	}

	public void loadPointOfInterestList(PreloadedFile preloadedFile) throws IOException, JSONException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadPointOfInterestList: Loading POI List, Writing to Objects" );
		mPointOfInterestListFile = preloadedFile;
		JSONArray pointOfInterestList = new JSONArray(new String(mPointOfInterestListFile.data()));
		mPointOfInterestList = PointOfInterest.buildFromJSONArray(pointOfInterestList);		
	}
	
	public void loadMapList(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadMapList: Loading Map List, Writing to Objects" );
		mMapListFile = preloadedFile;
		JSONArray mapListJSON = new JSONArray(new String(mMapListFile.data()));
		mMapList = Map.buildFromJSONArray(mapListJSON);		
	}
	
	public void loadPointOfInterestCategoryList(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadMapList: Loading Map List, Writing to Objects" );
		mPoiCategoryListFile = preloadedFile;
		JSONArray poiCatListJSON = new JSONArray(new String(mPoiCategoryListFile.data()));
		mPointOfInterestCategoryList = PointOfInterestCategory.buildFromJSONArray(poiCatListJSON);		
	}
	
	public void loadCalendarEventCategoryList(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadCalendarEventCategoryList: Loading CalendarEventCategory List, Writing to Objects" );
		mCalendarEventCategoryListFile = preloadedFile;
		JSONArray calendarEventCategoryListJSON = new JSONArray(new String(mCalendarEventCategoryListFile.data()));
		mCalendarEventCategoryList = CalendarEventCategory.buildFromJSONArray(calendarEventCategoryListJSON);		
	}
	
	public void loadCalendarEventList(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadCalendarEventList: Loading CalendarEvent List, Writing to Objects" );
		mCalendarEventListFile = preloadedFile;
		JSONArray calendarEventListJSON = new JSONArray(new String(mCalendarEventListFile.data()));
		mCalendarEventList = CalendarEvent.buildFromJSONArray(calendarEventListJSON);		
	}
	
	public void loadNewsItemList(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadList: Loading NewsItem List, Writing to Objects" );        
		mNewsItemListFile = preloadedFile;
		JSONArray newsItemListJSON = new JSONArray(new String(mNewsItemListFile.data()));
		mNewsItemList = NewsItem.buildFromJSONArray(newsItemListJSON);
	}
	
	public void loadNewsItemCategoryList(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadList: Loading NewsItemCategory List, Writing to Objects" );        
		mNewsItemCategoryListFile = preloadedFile;
		JSONArray newsItemCategoryListJSON = new JSONArray(new String(mNewsItemCategoryListFile.data()));
		mNewsItemCategoryList = NewsItemCategory.buildFromJSONArray(newsItemCategoryListJSON);
	}
	
	public void loadQRCRuleList(PreloadedFile preloadedFile) throws JSONException, IOException {
		if(LOCAL_LOG) Log.d(LOG_TAG, "loadQRCRuleList: Loading QRC Rule Mappings, Writing to Objects" );        
		mQRCRuleListFile = preloadedFile;
		JSONArray qrcRuleListJSON = new JSONArray(new String(mQRCRuleListFile.data()));
		mQRCMapper =  new QRCMapper(qrcRuleListJSON);
	}

	/**
	 * Collects previews from every installation in installation order. An empty list is returned
	 * when nothing is in range.
	 */
	public List<VenuePreview> getVenuePreviewsInRange(double latitude, double longitude) {
		List<VenuePreview> returnList = new ArrayList<VenuePreview>();
		for (Installation installation : installationList) {			
			for (VenuePreview preview : installation.mVenuePreviewList) {
				if(preview.isInRangeOfLocation(latitude, longitude)){
					returnList.add(preview);				
				}
			}			
		}		
		return returnList;
	}

	public List<VenuePreview> getVenuePreviewsThatMatchInstOrVenueName(String name) {
		List<VenuePreview> returnList = new ArrayList<VenuePreview>();
		for (Installation installation : installationList) {			
			// When the installation name matches, every one of its previews is included, whatever
			// the preview's own name. Otherwise each preview is tested on its own, and none is
			// added twice within an installation.
			boolean matchesInstallation = installation.matchesNameSearch(name);
			for (VenuePreview preview : installation.mVenuePreviewList) {
				if(matchesInstallation || preview.matchesNameSearch(name)){
					returnList.add(preview);				
				}
			}			
		}		
		return returnList;
	}

	public Installation getInstallationByRootDir(String rootDir) {
		for(Installation installation : installationList){
			// Exact, case-sensitive match that returns the first installation with this root
			// directory.
			if(installation.rootDir.equals(rootDir)){
				return installation;
			}
		}
		// With no match, a placeholder built from rootDir (passed for both arguments) is returned
		// instead of null here.
		return Installation.getPlaceHolderInstallation(rootDir, rootDir);
	}
}
