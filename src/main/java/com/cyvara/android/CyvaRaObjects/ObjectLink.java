/*
 * Turns one JSON link description into a normalized link target with a type, viewer, title, flags
 * and an optional icon bitmap. buildFromJSONObject reads the fields and picks the target string
 * from a legacy key or from "object". It then hands everything to the private constructor, which
 * classifies the type and viewer through the two FromString helpers, rewrites the target into a
 * canonical form and loads the icon from assets. objectLinkArrayWithJsonArray repeats this over a
 * JSON array and drops entries that fail. After construction, the query methods classify
 * mLinkedObject by its type and file extension.
 */
package com.cyvara.android.CyvaRaObjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.PreloadedFile;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;
import com.cyvara.android.CyvaRaApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectLink extends CyvaRaObject {

  private static String LOG_TAG = "ObjectLink";  
  
  public enum ObjectLinkType { ObjectLinkType_Unknown,
                               ObjectLinkType_CyvaRaObject,
                               ObjectLinkType_Url,
                               ObjectLinkType_File,
                               ObjectLinkType_PhoneNumber,
                               ObjectLinkType_Address,
                               ObjectLinkType_CyvaRaScreen
                             };
  
  /**
   * These fields are public, but in this class only the constructor writes them.
   */
  public String mTitle = "";
  public String mLinkedObject = "";
  public boolean mImmediateRedirect = false;
  public boolean mClickable = false;
  public ObjectLinkType mObjectLinkType;  
  /**
   * Stays null when neither icon path could be opened or decoded.
   */
  public Bitmap mIcon;
  /**
   * Can be ObjectLinkViewer_Unknown, because an unrecognised viewer is logged but does not stop
   * construction.
   */
  public ObjectLinkViewer mObjectLinkViewer;

  public enum ObjectLinkViewer {  ObjectLinkViewer_Unknown,
                                  ObjectLinkViewer_CyvaRa,
                                  ObjectLinkViewer_Browser
                               };
  
  // ----------  ObjectLink constructor ----------

  private ObjectLink(String objectString, 
                     String objectLinkTypeString,
                     String objectLinkViewerString,
                     String linkTitle,
                     String iconString,
                     boolean immediateRedirect,
                     boolean clickable) throws CyvaRaInvalidObjectLinkException {

    // Make sure the ObjectLinkType is known.
    ObjectLinkType objectLinkType = objectLinkTypeFromString(objectLinkTypeString);
    // An unrecognised type is the only input the constructor rejects outright.
    if( objectLinkType == ObjectLinkType.ObjectLinkType_Unknown) {
      if (AppState.LOGGING) {
        Log.e(LOG_TAG, "Unknown object link type: " + objectLinkTypeString);
      }
      throw new CyvaRaInvalidObjectLinkException("Unknown object link type. Cannot instantiate Object Link");
    }

    // Determine what viewer will be used.
    ObjectLinkViewer objectLinkViewer = objectLinkViewerFromString(objectLinkViewerString);
    if (objectLinkViewer == ObjectLinkViewer.ObjectLinkViewer_Unknown) {
      if (AppState.LOGGING) {
        Log.e(LOG_TAG, "Unknown object link viewer: " + objectLinkViewerString);
      }
    }
  
    if (objectLinkType == ObjectLinkType.ObjectLinkType_Url) {
      // Fix up URLs that don't use the preferred standard

      // 1) Prepend http:// if missing
      if (objectString.contains("://") == false && objectString.startsWith("tel:") == false) { // TODO: Consider a more robust check for valid URI format
        objectString = "http://" + objectString;
        if (AppState.LOGGING) {
          Log.w(LOG_TAG, "HACK... prepending URL link with 'http://' to get " + objectString);  
        }
      }
      
      // 2) Replace PDF urls with Google pdf viewer, eg.
      // https://docs.google.com/gview?embedded=true&url=URLENCODED_URL

      if(TWUtilities.getExtensionOfFileName(objectString).equalsIgnoreCase("pdf")) {
        objectString = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(objectString);
      }
    }
   
    // This runs after the URL fixups, so a URL-typed tel: link falls through into the phone-number
    // branch just below.
    if (objectLinkType == ObjectLinkType.ObjectLinkType_Url) {
      if(objectString.startsWith("tel:")) {
        if(AppState.LOGGING) {
          Log.w(LOG_TAG, "DEPRECATED object link... type=URL but url begins with 'tel:'... use type=PhoneNumber instead");
        }
        objectLinkType = ObjectLinkType.ObjectLinkType_PhoneNumber;
      }
    }
    
    if (objectLinkType == ObjectLinkType.ObjectLinkType_PhoneNumber) {
      String phoneNumber = objectString;
      
      // Remove tel:// or tel: prefix if exists
      int startIndex = 0;
      if ( objectString.startsWith("tel://") ) { startIndex = 6; }
      else if ( objectString.startsWith("tel:") ) { startIndex = 4; }
      phoneNumber = phoneNumber.substring(startIndex);

      // Remove invalid characters
      phoneNumber = phoneNumber.replaceAll("[^0-9+\\+\\*#\\-]", "");

      objectString = "tel:" + phoneNumber;
    }
    
    if (objectLinkType == ObjectLinkType.ObjectLinkType_CyvaRaObject) {
      String cyvaraObjectUrlPrefix = "";
      if (objectLinkTypeString.equalsIgnoreCase("Poi")) {
        cyvaraObjectUrlPrefix = "cyvara://poi/";
      }
      if (objectLinkTypeString.equalsIgnoreCase("Poi Cat")) {
        cyvaraObjectUrlPrefix = "cyvara://poiList/category/";
      }
      if (objectLinkTypeString.equalsIgnoreCase("Calendar Event")) {
        cyvaraObjectUrlPrefix = "cyvara://calendarevent/";
      }
      if (objectLinkTypeString.equalsIgnoreCase("Calendar Event Category")) {
        cyvaraObjectUrlPrefix = "cyvara://calendarEventCategory/";
      }
      if (objectLinkTypeString.equalsIgnoreCase("News Item")) {
        cyvaraObjectUrlPrefix = "cyvara://newsitem/";
      }
      if (objectLinkTypeString.equalsIgnoreCase("News Item Category")) {
        cyvaraObjectUrlPrefix = "cyvara://newsItemCategory/";
      }
      if (objectLinkTypeString.equalsIgnoreCase("Map")) {
        cyvaraObjectUrlPrefix = "cyvara://map/";
      }
      if ( cyvaraObjectUrlPrefix.equals("") == false ) {
        // Replace objectId with cyvaraURL for backwards compatibility with old object format
        objectString = cyvaraObjectUrlPrefix + objectString;
        if (AppState.LOGGING) {
          Log.w(LOG_TAG, "Deprecated object format (objectId) changing object string to " + objectString);
        }
      }
      
    }
    
    // Whitespace is trimmed only after all the rewriting above, so those checks see the untrimmed
    // string.
    mLinkedObject = objectString.trim();
    mObjectLinkType = objectLinkType;
    mObjectLinkViewer = objectLinkViewer;
    mTitle = linkTitle;
    mClickable = clickable;

    // Tries the configured icon path first and falls back to the preloaded tab_icons path when
    // that open throws. If the fallback also fails, the outer catch only logs and mIcon stays
    // null, so a missing icon never stops construction.
    try {

      String iconPath = AppState.objectLinkIconPath + iconString;
      InputStream iconStream = null;
      
      try {
        if (AppState.LOGGING) { Log.i(LOG_TAG, "Loading object link icon at: " + iconPath); }
        iconStream = CyvaRaApplication.getContext().getAssets().open(iconPath);
      } catch (IOException e) { }
      if (iconStream == null) {
        iconPath = new PreloadedFile("tab_icons/" + iconString).preloadedPath();
        if (AppState.LOGGING) { Log.i(LOG_TAG, "Loading object link icon at: " + iconPath); }
        iconStream = CyvaRaApplication.getContext().getAssets().open(iconPath);
      }
      
      mIcon = BitmapFactory.decodeStream(iconStream);
      iconStream.close();
      
    } catch (IOException e1) {
      if (AppState.LOGGING) {
        Log.w(LOG_TAG, String.format("ObjectLink.icon %s not found for object %s titled %s", iconString, objectString, linkTitle));
      }
    }
    
    // Assigned after the icon load, and since icon errors are caught above it is set whether or
    // not an icon was found.
    mImmediateRedirect = immediateRedirect;
    if(mImmediateRedirect) {
      if (AppState.LOGGING) {
        Log.i(LOG_TAG, "immediateRedirect link: " + objectString);
      }
    }

  }
  
  /**
   * Reads the common fields through CyvaRaJSONObject, then takes the target from the first key
   * present among localFile, url and objectId, and otherwise from "object". If a legacy key fails
   * to parse, the failure is only logged and the target stays empty. A missing or bad "object"
   * value throws JSONException to the caller.
   */
  public static ObjectLink buildFromJSONObject(JSONObject object) throws CyvaRaInvalidObjectLinkException, JSONException {
    CyvaRaJSONObject twJSON = new CyvaRaJSONObject(object);

    String objectLinkTypeString = twJSON.getString("type");
    String objectLinkViewerString = twJSON.getString("viewer");
    String titleString = twJSON.getString("title");
    String iconString = twJSON.getString("icon");
    boolean immediateRedirect = twJSON.getBoolean("immediateRedirect");
    boolean clickable = twJSON.getBoolean("clickable");
    
    String objectString = "";
    
    // Deprecated parameters; each one logs a warning when used
    if ( object.has("localFile") ) {
      try { objectString = object.getString("localFile"); } catch (JSONException e) { if (AppState.LOGGING) { Log.w(LOG_TAG, "Failed to parse a localFile param for object link"); } }
      if (AppState.LOGGING) { Log.w(LOG_TAG, "Deprecated objectLink parameter: localFile"); }
    }
    else if ( object.has("url") ) {
      try { objectString = object.getString("url"); } catch (JSONException e) { if (AppState.LOGGING) { Log.w(LOG_TAG, "Failed to parse a url param for object link"); } }
      if (AppState.LOGGING) { Log.w(LOG_TAG, "Deprecated objectLink parameter: url"); }
    }
    else if ( object.has("objectId") ) {
      // objectId must parse as an int and is stored as its decimal text, which the constructor
      // then prefixes for legacy types.
      try { int objectId = object.getInt("objectId"); objectString = Integer.toString(objectId); } catch (JSONException e) { if (AppState.LOGGING) { Log.w(LOG_TAG, "Failed to parse an objectId param for object link"); } }
      if (AppState.LOGGING) { Log.w(LOG_TAG, "Deprecated objectLink parameter: objectId"); }
    }
    else {
      objectString = object.getString("object");
    }

    return new ObjectLink(objectString, objectLinkTypeString, objectLinkViewerString, titleString, iconString, immediateRedirect, clickable);
  }

  /**
   * Matching ignores case. The legacy object names all map to ObjectLinkType_CyvaRaObject with a
   * warning, and the constructor re-reads the raw string to pick their URL prefix. The argument
   * must be non-null because toLowerCase is called on it. Anything unmatched returns
   * ObjectLinkType_Unknown, which the constructor rejects.
   */
  public static ObjectLinkType objectLinkTypeFromString(String objectLinkTypeString) {
    String objectLinkTypeStringLC = objectLinkTypeString.toLowerCase();

    if (objectLinkTypeStringLC.equalsIgnoreCase("Poi")) {
      if (AppState.LOGGING) {
        Log.w(LOG_TAG, "Deprecated link object type: " + objectLinkTypeStringLC);  
      }
      return ObjectLinkType.ObjectLinkType_CyvaRaObject;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("Poi Cat")) {
      if (AppState.LOGGING) {
        Log.w(LOG_TAG, "Deprecated link object type: " + objectLinkTypeStringLC);  
      }
      return ObjectLinkType.ObjectLinkType_CyvaRaObject;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("Calendar Event")) {
      if (AppState.LOGGING) {
        Log.w(LOG_TAG, "Deprecated link object type: " + objectLinkTypeStringLC);  
      }
      return ObjectLinkType.ObjectLinkType_CyvaRaObject;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("Calendar Event Category")) {
      if (AppState.LOGGING) {
        Log.w(LOG_TAG, "Deprecated link object type: " + objectLinkTypeStringLC);  
      }
      return ObjectLinkType.ObjectLinkType_CyvaRaObject;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("News Item")) {
      if (AppState.LOGGING) {
        Log.w(LOG_TAG, "Deprecated link object type: " + objectLinkTypeStringLC);  
      }
      return ObjectLinkType.ObjectLinkType_CyvaRaObject;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("News Item Category")) {
      if (AppState.LOGGING) {
        Log.w(LOG_TAG, "Deprecated link object type: " + objectLinkTypeStringLC);  
      }
      return ObjectLinkType.ObjectLinkType_CyvaRaObject;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("Map")) {
      if (AppState.LOGGING) {
        Log.w(LOG_TAG, "Deprecated link object type: " + objectLinkTypeStringLC);  
      }
      return ObjectLinkType.ObjectLinkType_CyvaRaObject;
    }
    
    if (objectLinkTypeStringLC.equalsIgnoreCase("CyvaRaObject")) {
      return ObjectLinkType.ObjectLinkType_CyvaRaObject;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("URL")) {
      return ObjectLinkType.ObjectLinkType_Url;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("PhoneNumber")) {
      return ObjectLinkType.ObjectLinkType_PhoneNumber;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("Address")) {
      return ObjectLinkType.ObjectLinkType_Address;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("CyvaRaScreen")) {
      return ObjectLinkType.ObjectLinkType_CyvaRaScreen;
    }
    if (objectLinkTypeStringLC.equalsIgnoreCase("File")) {
      return ObjectLinkType.ObjectLinkType_File;
    }
    
    return ObjectLinkType.ObjectLinkType_Unknown;
  }  

  /**
   * Null, empty or "CyvaRa" in any case all select the in-app viewer, so leaving the viewer out
   * defaults to it. Only "Browser" selects the browser, and any other value maps to Unknown.
   */
  public static ObjectLinkViewer objectLinkViewerFromString(String objectLinkViewerString) {
    if ( objectLinkViewerString == null || objectLinkViewerString.equals("") || objectLinkViewerString.equalsIgnoreCase("CyvaRa") ) {
      return ObjectLinkViewer.ObjectLinkViewer_CyvaRa;
    }
    if (objectLinkViewerString.equalsIgnoreCase("Browser")) {
      return ObjectLinkViewer.ObjectLinkViewer_Browser;
    }
    
    return ObjectLinkViewer.ObjectLinkViewer_Unknown;
  }
  
  // ---------- Utility routines ----------  

  public static List<ObjectLink> objectLinkArrayWithJsonArray(JSONArray array) {
    // Entries that are not objects or fail to build are logged and skipped. The result keeps input
    // order but can be shorter than the array, and is empty for an empty array.
    ArrayList<ObjectLink> objectLinkArray = new ArrayList<ObjectLink>();

    for (int i=0; i < array.length(); i++) {
      try {
        JSONObject linkObject = array.getJSONObject(i);
        ObjectLink objectLink = ObjectLink.buildFromJSONObject(linkObject);

        objectLinkArray.add(objectLink);
      } catch (JSONException e) {
        if (AppState.LOGGING) { Log.e(LOG_TAG, "JSONObject failed to parse from ObjectLink Array."); }
      } catch (CyvaRaInvalidObjectLinkException e) {
        if (AppState.LOGGING) { Log.e(LOG_TAG, "Failed to create ObjectLink in memory: " + e.getLocalizedMessage()); }
      }
    } // end for loop
    
    return objectLinkArray;
  }
 
  public String getLinkedObjectAsString()
  {
    return mLinkedObject;
  }
 
  public TWImage getLinkedObjectAsImage()
  {
    // Returns null unless the ObjectLinkType is File.
    if(mObjectLinkType != ObjectLinkType.ObjectLinkType_File)
    {
      return null;
    }
    
    // Only File links reach this call, so URL links return null here even when linkedObjectIsImage
    // reports true for them.
    return TWImage.initWithFilename(mLinkedObject, false);
  }
  
  public boolean linkedObjectIsImage()
  {
    // Return true if this object is an Image.
    
    if((mObjectLinkType != ObjectLinkType.ObjectLinkType_File) && (mObjectLinkType != ObjectLinkType.ObjectLinkType_Url))
    {
      return false;
    }

    // Judged only by the file extension of the stored string, for both File and URL links.
    String fileName = getLinkedObjectAsString();
    return TWUtilities.filenameHasImageExtension( fileName );
  }

  public boolean linkedObjectIsAudio()
  {
      if((mObjectLinkType != ObjectLinkType.ObjectLinkType_File) && (mObjectLinkType != ObjectLinkType.ObjectLinkType_Url))
      {
          return false;
      }
  
      // Uses the same type gate as linkedObjectIsImage, and only an mp3 extension counts as audio.
      String fileName = getLinkedObjectAsString();
      return (TWUtilities.getExtensionOfFileName(fileName).equalsIgnoreCase("mp3"));
  }
  
  public boolean linkedObjectisLocalHTML()
  {
    if(mObjectLinkType != ObjectLinkType.ObjectLinkType_File)
    {
      return false;
    }

    // Only File links can be local HTML, judged by an html extension.
    String fileName = getLinkedObjectAsString();
    return TWUtilities.getExtensionOfFileName(fileName).equalsIgnoreCase("html");
  }
  
  /////// CyvaRaInvalidObjectLinkException
  
  public class CyvaRaInvalidObjectLinkException extends Exception { public CyvaRaInvalidObjectLinkException(String exceptionMessage) { super(exceptionMessage); } };
 
}
