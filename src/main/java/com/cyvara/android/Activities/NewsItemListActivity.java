/*
 * Lists news items, either all of the venue's items or those of one category, after passing them
 * through the activity's object filter. Tapping an item opens its detail screen. parseQueryOptions
 * fills mTitle and mNewsItemCategoryId from the URI, and reloadData then reads both. Each tap
 * builds a "newsitem" URI with the item's oid as its first path segment and this list's title as a
 * query parameter, which is the format NewsItemDetailActivity parses.
 */
package com.cyvara.android.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.NewsItem;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.util.ArrayList;
import java.util.List;

public class NewsItemListActivity extends CyvaRaListActivity {
    private final String LOG_TAG = "NEWSITEM_LIST_ACTIVITY";
    private String mTitle = "";
    /**
     * A null value means no category was requested, and reloadData then lists every news item of
     * the venue.
     */
    private String mNewsItemCategoryId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        if (!AppState.restartCyvaRaIfDataNotLoaded(this)) {
        	parseQueryOptions(getIntent().getData());
            // The action bar shows "News" when the URI gave no title, but mTitle itself stays
            // empty.
            getSupportActionBar().setTitle(mTitle.equals("") ? "News" : mTitle);
        	reloadData();
        }
    }

	@Override
	public void parseQueryOptions(Uri uri) {
		super.parseQueryOptions(uri);
		
    	String title = uri.getQueryParameter("title");
    	if (title != null) mTitle = title;
    	// Assigned on every parse, so a URI without the parameter resets it to null.
    	mNewsItemCategoryId = uri.getQueryParameter("NewsItemCategoryId");
	}

	public void reloadData() {
        List<NewsItem> allNewsItems = mNewsItemCategoryId == null ? AppState.venue.mNewsItemList
        		: AppState.venue.findNewsItemsByCategoryId(Integer.parseInt(mNewsItemCategoryId));
        @SuppressWarnings("unchecked")
		ArrayList<NewsItem> filteredNewsItems = (ArrayList<NewsItem>) this.mVenueSpecificObjectFilterList.listByFilteringList(allNewsItems);
        setListAdapter(new NewsItemListAdapter(this, R.layout.news_or_rss_list_item, filteredNewsItems));

		// The click listener is attached again on every reload, replacing the previous one.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				NewsItem itemClicked = (NewsItem) getListView().getItemAtPosition(position);

				Uri.Builder builder = TWUtilities.getCyvaRaUriBuilder("newsitem");
        		// The list's title is passed on. When mTitle is empty, for example when "News" was
        		// only the displayed fallback, the detail screen falls back to the item's own
        		// title.
        		builder.appendQueryParameter("title", mTitle);
        		builder.appendPath(Integer.toString(itemClicked.oid));
        		Intent newsItemIntent = TWUtilities.getTWIntentForUri(builder.build());

                startActivity(newsItemIntent);
            }
        });
	}

    private class NewsItemListAdapter extends ArrayAdapter<NewsItem> {
    	Context mContext;
        int mLayoutResourceId;
        ArrayList<NewsItem> mNewsItemList = new ArrayList<NewsItem>();

        public NewsItemListAdapter(Context context, int layoutResourceId, ArrayList<NewsItem> newsItems) {
            super(context, layoutResourceId,newsItems);
            this.mLayoutResourceId = layoutResourceId;
            this.mContext = context;
            this.mNewsItemList = newsItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            TextView titleText;
            TextView publicationDateText;

            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            // A new row is inflated on every call and convertView is not reused.
            row = inflater.inflate(mLayoutResourceId, parent, false);
            titleText = (TextView) row.findViewById(R.id.news_list_item_title);
            publicationDateText = (TextView) row.findViewById(R.id.news_list_item_time);

            NewsItem item = mNewsItemList.get(position);
            titleText.setText(item.title);

            // Setting Publication Date text
            String publicationDate = item.getPubDateAsString();
            if (!publicationDate.equals("")) {
            	publicationDateText.setText(publicationDate);
            }
            else {
                // Hide the text box so that it won't take up any space on the ListView
            	publicationDateText.setVisibility(View.GONE);
            }
       

            return row;
        }
    }
}
