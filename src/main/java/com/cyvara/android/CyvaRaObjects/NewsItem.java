/*
 * Represents a news item parsed from JSON, whose icon parent is the news category found in the
 * global venue by category oid. The constructor parses the publish timestamp and leaves it null
 * when the string is empty or unparseable. In that case getPubDateAsString returns an empty
 * string. buildFromJSONArray keeps only published items and skips entries that fail to load. The
 * link helpers wrap the trimmed article link in an internal "html" URI, which the link button
 * carries.
 */
package com.cyvara.android.CyvaRaObjects;

import android.content.Context;
import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;
import com.cyvara.android.Views.CyvaRaObjectLinkButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem extends VenueSpecificObjectWithIcons
{
    private static final String LOG_TAG = "NewsItem";
    
    public Date mPubDateTime;
    public int mNewsItemCategoryOid = 0;
    public String mLinkToArticle = "";
	
	public NewsItem(JSONObject json)
	{
        super(json);
        
        CyvaRaJSONObject twJson = new CyvaRaJSONObject(json);
        String pubDateTime = twJson.getString("pubDateTime");
        if (pubDateTime.length() > 0)
        {
            // The pattern expects a numeric zone offset such as +0100 after the time, and parsing
            // uses the device's default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            try
            {
                mPubDateTime = formatter.parse(pubDateTime);
            }
            catch (ParseException e)
            {
                // On failure mPubDateTime stays null, but the item is still built.
                if (AppState.LOGGING) Log.e(LOG_TAG, "Error parsing pubDateTime for NewsItem: " + this.title);
            }
        }
        
        mNewsItemCategoryOid = twJson.getInt("newsItemCategoryOid");
        mLinkToArticle = twJson.getString("link").trim();
	}

	public static ArrayList<NewsItem> buildFromJSONArray(JSONArray array)
	{
		ArrayList<NewsItem> result = new ArrayList<NewsItem>();

		for (int i = 0; i < array.length(); i++)
		{
		    try
            {
                // A missing "news_item" key throws JSONException, which is caught below, so only
                // that entry is dropped and the loop continues.
                JSONObject newsItemJSON = array.getJSONObject(i).getJSONObject("news_item");
                
                NewsItem n = new NewsItem(newsItemJSON);
    			// Unpublished items are fully constructed and then discarded.
    			if(n.isPublished())result.add(n);
            }
            catch (JSONException e)
            {
                if (AppState.LOGGING) Log.e(LOG_TAG, "Error loading NewsItem from NewsItemCategoryList.json");
            }
		}

		return result;
	}
	
    @Override
    protected String getGuid()
    {
        // For example, an oid of 42 gives "newsitem-42".
        return "newsitem-" + oid;
    }
    
    @Override
    public VenueSpecificObjectWithIcons getIconHierarchyParent()
    {
        return getNewsItemCategory();
    }
    
	public NewsItemCategory getNewsItemCategory()
	{
		return AppState.venue.findNewsItemCategoryById(mNewsItemCategoryOid);
	}
	
	public String getPubDateAsString()
	{
		String s = "";
		if(mPubDateTime != null)
		{
			// The output is month abbreviation, day, 12-hour time and AM/PM without a year,
			// formatted in the default locale and time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d h:mm a");
			s =  formatter.format(mPubDateTime);
		}
			
		return s;
	}

	public String getLinkToArticle()
    {
        return mLinkToArticle;
    }
	
	public String getTWUrlToExternalLink()
    {
		// The article link and title become the url and title query parameters of an internal
		// "html" URI.
		return TWUtilities.getCyvaRaUriBuilder("html").appendQueryParameter("url", this.getLinkToArticle()).appendQueryParameter("title", title).toString();
    }
	
    public CyvaRaObjectLinkButton getObjectLinkButtonForLink(Context context)
    {
        return new CyvaRaObjectLinkButton(
                context,
                "Link to article",
                TWImage.initWithFullInternalStoragePath("globe.png", "CommonFiles/globe.png").getImageAsBitmap(),
                this.getTWUrlToExternalLink());
    }
}
