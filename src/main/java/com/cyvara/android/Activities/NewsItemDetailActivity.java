/*
 * Displays one news item. It reads the item id and an optional title from the URI, looks the item
 * up in the venue, and fills the title, icon and HTML description views. In onCreate,
 * parseQueryOptions must run before reloadData, which uses the parsed id and title. The remaining
 * setup calls run only after reloadData has found the item, because they dereference mNewsItem.
 * The description is wrapped in a div that carries the app-wide CSS and is rendered in a WebView
 * against the asset folder.
 */
package com.cyvara.android.Activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.NewsItem;
import com.cyvara.android.Views.CyvaRaHeaderImageView;

public class NewsItemDetailActivity extends CyvaRaActivity {
    private static final String LOG_TAG = "NewsItemDetailActivity";
    /**
     * Stays 0 when the URI has no path segment, and the lookup then uses id 0.
     */
    private int mNewsItemId = 0;
    private String mTitle = "";
    private NewsItem mNewsItem;
    
    @Override    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail);
        
        if (!AppState.restartCyvaRaIfDataNotLoaded(this)) {
	        parseQueryOptions(getIntent().getData());
	        reloadData();	    
	        if (mNewsItem == null) return; // no such news item: nothing to set up
	        
	        CyvaRaHeaderImageView headerImageView = (CyvaRaHeaderImageView)findViewById(R.id.detail_header_image);
	        setUpHeaderLinks(mNewsItem, headerImageView);
	        enableFavoritingIfAllowed(mNewsItem);
	        setUpLinkButton();
	        setUpObjectLinks(mNewsItem, "");    
	        showUserNotesIfEnabled(mNewsItem);
	        showRelatedActions((LinearLayout)findViewById(R.id.detail_object_link_container));
        }
    }

    @Override
    protected void parseQueryOptions(Uri uri) {
    	if (uri.getPathSegments().size() > 0) {
	    	String id = uri.getPathSegments().get(0);
	    	// A non-numeric first segment makes parseInt throw.
	    	if (id != null) mNewsItemId = Integer.parseInt(id);
    	} else {
    		if (AppState.LOGGING) {
    			Log.e(LOG_TAG, "Unable to parse news item id from URI");
    		}
    	}
    	String title = uri.getQueryParameter("title");
    	if (title != null) mTitle = title;
    }

    private void reloadData() {
    	mNewsItem = AppState.venue.findNewsItemById(mNewsItemId);

    	// A title from the URI takes priority. The item's own title is used only when the URI gave
    	// none, for example when the list was opened with an empty title.
    	if ((mTitle == null || mTitle.equals("")) && mNewsItem != null) {
    		mTitle = mNewsItem.title;
    	} 
    	// The action bar title is set even when no item was found, in which case it may be empty.
    	setActionBarTitle(mTitle);

        if (mNewsItem != null) {
	        TextView titleTV = (TextView)findViewById(R.id.detail_title);
	        ImageView iconIV = (ImageView)findViewById(R.id.detail_icon);
	        WebView descriptionWebView = (WebView)findViewById(R.id.poi_description);
	        
	        titleTV.setText(mNewsItem.title);	
	        // The icon view is hidden only when the item has no detail icon image. If an image
	        // exists but gives a null drawable, the view stays visible and empty.
	        if (mNewsItem.getDetailIconImage() != null) {
	        	Drawable detailIcon = mNewsItem.getDetailIconImage().getImageAsDrawable();
	        	if (detailIcon != null) {
	        		iconIV.setImageDrawable(detailIcon);
	        	}
	        } else { 
	        	iconIV.setVisibility(View.GONE);
	        }
	
	        // display styled description if present and unstyled if not
	        String description = !mNewsItem.styledDescription.equals("") ? mNewsItem.styledDescription : mNewsItem.description;
	        
	        // Wrapping the text in a styled div applies AppState.cssToApplyToWebViewDetails to
	        // either the styled or the plain description.
	        String descriptionString = "<div style=\""+AppState.cssToApplyToWebViewDetails+"\">" + description + "</div>";
	        descriptionWebView.loadDataWithBaseURL("file:///android_asset/", descriptionString, "text/html", "utf-8", "about:blank");
	        // A transparent background lets the layout behind the WebView show through.
	        descriptionWebView.setBackgroundColor(Color.TRANSPARENT);
	        AnalyticsManager.countEvent("NewsItemDetail", "NewsItem", mNewsItem.title);
        }
    }
    
    private void setUpLinkButton() {
    	// An empty article link means there is nothing to open, so the link button is only added
    	// when a link exists.
    	if (!mNewsItem.getLinkToArticle().equals("")) {
    		addBasicAction(mNewsItem.getObjectLinkButtonForLink(this));
    	}
    }
}
