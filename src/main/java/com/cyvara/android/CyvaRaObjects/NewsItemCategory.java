/*
 * Builds news item categories from JSON and links each one to the venue's news items through its
 * oid. buildFromJSONArray unwraps each element's "news_item_category" object and passes it to the
 * superclass constructor. getNewsItems looks the items up through AppState.venue, so the venue
 * must be loaded before it is called.
 */
package com.cyvara.android.CyvaRaObjects;

import android.util.Log;

import com.cyvara.android.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemCategory extends VenueSpecificObjectWithIcons
{
    private static final String LOG_TAG = "NewsItemCategory";
    
    public NewsItemCategory(JSONObject json)
    {
        super(json);
    }

    public static ArrayList<NewsItemCategory> buildFromJSONArray(JSONArray array)
    {
        ArrayList<NewsItemCategory> result = new ArrayList<NewsItemCategory>();

        // An element without a "news_item_category" object is logged when logging is on, then
        // skipped. The result can be shorter than the array, and an empty array gives an empty
        // list.
        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                JSONObject newsItemCategoryJSON = array.getJSONObject(i).getJSONObject("news_item_category");
                
                NewsItemCategory n = new NewsItemCategory(newsItemCategoryJSON);
                result.add(n);
            }
            catch (JSONException e)
            {
                if (AppState.LOGGING) Log.e(LOG_TAG, "Error loading News Item Category from NewsItemCategoryList.json");
            }
        }

        return result;
    }
    
    @Override
    protected String getGuid()
    {
        // The prefix keeps category GUIDs distinct from other object types that share the same
        // oid.
        return "newsitemcategory-" + oid;
    }
    
    @Override
    public VenueSpecificObjectWithIcons getIconHierarchyParent()
    {
        // Categories have no parent in the icon hierarchy.
        return null;
    }
    
    public List<NewsItem> getNewsItems()
    {
        return AppState.venue.findNewsItemsByCategoryId(this.oid);
    }
}
