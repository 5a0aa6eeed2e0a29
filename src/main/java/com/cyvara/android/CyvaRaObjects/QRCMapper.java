/*
 * Translates scanned QR code text into URL strings. It uses an ordered list of pattern rules built
 * from a JSON array of objects with "pattern" and "url" fields.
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

public class QRCMapper {
  
  private static final String LOG_TAG = "QRCMapper";
  private List<QRCMappingRule> mQrcMappingRules = new ArrayList<QRCMappingRule>();
	
	public QRCMapper (JSONArray jsonArray) {
	  for (int i=0; i<jsonArray.length(); i++) {
      try {
        JSONObject curObject;
        curObject = jsonArray.getJSONObject(i);
      
        CyvaRaJSONObject twJSON = new CyvaRaJSONObject(curObject);

        String qrcPattern = twJSON.getString("pattern");
        String urlString = twJSON.getString("url");
        
        QRCMappingRule rule = new QRCMappingRule(qrcPattern, urlString);
        
        mQrcMappingRules.add(rule);
      } catch (JSONException e) {
        if (AppState.LOGGING) {
          Log.e(LOG_TAG, "QRCMappingRule found that is incorrectly formatted.");
        }
      }
	  }
	}

	public String urlStringFromQrc(String qrcToMatch) {
	  String urlString;
	  
	  // The first rule that produces a non-empty URL wins, so array order decides between
	  // overlapping patterns.
	  for (QRCMappingRule rule : mQrcMappingRules) {
      urlString = rule.matchQrcString(qrcToMatch);
      if (!urlString.equals("")) {
        return urlString;
      }
    }
	  
	  if (AppState.LOGGING) {
	    Log.e(LOG_TAG, "No matching rule found for: " + qrcToMatch);
	  }
	  
	  // An empty string signals that no rule matched.
	  return "";
	  
	}
	
	
}
