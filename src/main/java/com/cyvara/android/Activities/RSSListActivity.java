/*
 * Shows an RSS feed as a pull-to-refresh list. The feed URL, title and date flag come from the
 * launching intent's URI query. A background task fetches the feed into mRssItems, and on
 * completion a new list adapter is built from it. Loads start from onCreate, the pull gesture or
 * the refresh menu item, and each one goes through refreshRssList and replaces mRssItems. Tapping
 * a row opens RssDetailActivity with that item's fields copied into intent extras.
 */
package com.cyvara.android.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.TWRssItem;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RSSListActivity extends CyvaRaActivity {
	private PullToRefreshListView mListView;
	
	private String mTitle = "RSS Feed";
	private String mUrl = "";
	/**
	 * Stays false unless the showPublicationDate parameter is present and TWUtilities counts it as
	 * a synonym for YES.
	 */
	private boolean mShowPublicationDate = false;
	
	/**
	 * Assigned on the worker thread by getRssItems and read on the UI thread in onPostExecute and
	 * populateList; it starts empty, so onCreate always starts the first load.
	 */
	private ArrayList<TWRssItem> mRssItems = new ArrayList<TWRssItem>();
	
	@Override
	public void onCreate( Bundle icicle ){
		super.onCreate( icicle );
		setContentView( R.layout.pull_to_refresh_list_activity );
		
		//check AppState for issues or need for data refresh
		if ( AppState.restartCyvaRaIfDataNotLoaded( this ) ) return;

		mListView = (PullToRefreshListView) findViewById( R.id.pull_to_refresh_list_view );
		mListView.setShowIndicator( false );
		
		// Must run before setActionBarTitle and the analytics call so both use the URI title
		// instead of the "RSS Feed" default.
		parseQueryOptions();
		
		setActionBarTitle( mTitle );
		logPageViewInAnalytics( "RSS List", mTitle );
		
		if( mRssItems.size() < 1 ){
			refreshRssList();
		}
		
		setListViewListeners();
	} // end onCreate()
	
	private void parseQueryOptions(){
		// The intent must carry a data URI; without one the calls below throw a
		// NullPointerException.
		Uri queryUri = getIntent().getData();
		String title = queryUri.getQueryParameter( "title" );
		String url = queryUri.getQueryParameter( "url" );
		String showPublicationDate = queryUri.getQueryParameter( "showPublicationDate" );
		
		if( title != null ){
			mTitle = title;
		}
		if( url != null ){
			mUrl = url.trim();
		}
		if( showPublicationDate != null ){
			mShowPublicationDate = TWUtilities.isEqualToStringSynonymFor( "YES", showPublicationDate );
		}
	} // end parseQueryOptions()
	
	private void setListViewListeners(){
		// Final so the anonymous click listener can reach it; the pull-to-refresh widget wraps
		// this inner ListView.
		final ListView listView = mListView.getRefreshableView();
		
		// Set List selection listener
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ){
				// The item is read through the ListView, so the position is resolved by the list's
				// own adapter rather than by indexing mRssItems.
				TWRssItem rssClicked = (TWRssItem) listView.getItemAtPosition( position );
				Intent rssDetailIntent = new Intent( RSSListActivity.this, RssDetailActivity.class );
				rssDetailIntent.putExtra( "title", rssClicked.mTitle );
				rssDetailIntent.putExtra( "description", rssClicked.mDescription );
				rssDetailIntent.putExtra( "link", rssClicked.mLink );
				// The date extra is optional; when it is absent, RssDetailActivity reads its
				// default of 1 and shows no date.
				if( rssClicked.mPubDate != null )
					rssDetailIntent.putExtra( "date", rssClicked.mPubDate.getTime() );
				
				RSSListActivity.this.startActivity( rssDetailIntent );
			}
		});
		
		// Set refresh listener
		mListView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh( PullToRefreshBase<ListView> refreshView ){
				refreshRssList();
			}
		});
	} // end setListViewListeners()
	
	
	/**
	 * Creates the options menu based on the menu resource
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.rss_list_menu_options, menu);
		return true;
	} // end onCreateOptionsMenu()

	/**
	 * Manages dispatching the self-populating options menus
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean processed = true;
		
		int itemId = item.getItemId();
		if ( itemId == R.id.menu_refresh_button ) {
			// A menu refresh has to show the spinner itself, since only the pull gesture shows it
			// automatically.
			mListView.setRefreshing();
			refreshRssList();
		}else{
			processed = super.onOptionsItemSelected(item);
		}
		
		return processed;
	} // end onOptionsItemSelected(MenuItem)
	
	
	private void refreshRssList(){
		// Log the request
		AnalyticsManager.countEvent("RSS List: " + mTitle + " Manual Refresh");
		// doInBackground fetches off the UI thread, then onPostExecute updates the views back on
		// the UI thread.
		new RssRefreshTask().execute( (Void []) null );
	}
	
	/**
	 * Load RSS items
	 */
	private void getRssItems(){
		// Replaces the list reference instead of changing the list an existing adapter holds, so
		// the screen changes only when populateList builds a new adapter.
		mRssItems = TWRssItem.buildListFromUrl( mUrl );
	}
	
	/**
	 * Populate the list view with the RSS items
	 */
	private void populateList()
	{
		mListView.getRefreshableView().setAdapter( new RssItemListAdapter( RSSListActivity.this, R.layout.news_or_rss_list_item, mRssItems ) );
	
		if ( AppState.LOGGING ) Log.i( "RSS List", "Number of RSS Items is: " + mRssItems.size() );
	} // end populateList()
	
	private class RssItemListAdapter extends ArrayAdapter<TWRssItem> {
		ArrayList<TWRssItem> mRssItemList = new ArrayList<TWRssItem>();
		int mLayoutResourceId;
		Context mContext;
		
		public RssItemListAdapter( Context context, int layoutResourceId, ArrayList<TWRssItem> rssItems ){
			super( context, layoutResourceId, rssItems );
			
			mLayoutResourceId = layoutResourceId;
			mContext = context;
			mRssItemList = rssItems;
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ){
			// mContext must be an Activity, or this cast fails.
			LayoutInflater li = ((Activity) mContext).getLayoutInflater();
			View row = li.inflate( mLayoutResourceId, parent, false );
			TextView rssTitle = ( TextView )row.findViewById( R.id.news_list_item_title );
			TextView rssPubDate = ( TextView )row.findViewById( R.id.news_list_item_time );
			TWRssItem rssItem = mRssItemList.get( position );
			
			rssTitle.setText( rssItem.mTitle );
			String pubDate = rssItem.getPublicationDateString();
			// The time view is filled only when the flag is on and the item yields a non-empty
			// date string; otherwise it is hidden.
			if( mShowPublicationDate && !pubDate.equals("") ){
				rssPubDate.setText( rssItem.getPublicationDateString() );
				
			} else {
				rssPubDate.setVisibility( View.GONE );
			}
			
			return row;
		}
	}
	
	/**
	 * RssRefreshTask - Task to manage updating the list in the background
	 *
	 */
	private class RssRefreshTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground( Void... params )
		{
			getRssItems();
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result )
		{
			super.onPostExecute( result );
			
			// Get the empty view
			TextView emptyText = ( TextView )RSSListActivity.this.findViewById( R.id.pull_to_refresh_list_empty );
			
			// Check if load was unsuccessful
			if( mRssItems.size() < 1 ){
				emptyText.setText( "Unable to load " + mTitle.trim() + ". Please check your internet connection" );
				emptyText.setVisibility( View.VISIBLE );
				// onRefreshComplete is called on both branches so the spinner always stops.
				mListView.onRefreshComplete();
			} else {
				emptyText.setVisibility( View.GONE );
				// Set a new Last Updated label
				String label = new SimpleDateFormat( "MMM d h:mm a" ).format( new Date() );
				mListView.setLastUpdatedLabel( label );
				mListView.onRefreshComplete();
	    		// Sets the list to fill its parent in both directions before the new adapter is
	    		// attached.
	    		mListView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
				populateList();
			}
		}
	}
}
