package com.cyvara.android.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.TWRssItem;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.util.Date;

/**
 * Shows one RSS item rebuilt from the intent extras set by RSSListActivity.
 */
public class RssDetailActivity extends CyvaRaActivity {

	private TWRssItem mRssItem;

	/**
	 * Creates the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_detail);
		
		//check AppState for issues or need for data refresh
		if ( AppState.restartCyvaRaIfDataNotLoaded( this ) ) return;
		
		init();

		// Make sure the menu reflects any changes
		invalidateOptionsMenu();

		// Log the request
		logPageViewInAnalytics("RSSItem", mRssItem.mTitle);
	} // end onCreate()

	/**
	 * Initialize the custom layout.
	 */
	private void init(){
		// load rss data
		String rssTitle = getIntent().getStringExtra( "title" );
		String rssDescription = getIntent().getStringExtra( "description" );
		String rssLink = getIntent().getStringExtra( "link" );
		// 1 marks a missing date, since the list sends "date" only when one exists; a real
		// timestamp of exactly 1 ms would also read as missing.
		Long rssDateInMillis = getIntent().getLongExtra( "date", 1 );
		Date rssDate = null;
		if( rssDateInMillis != 1 ){
			rssDate = new Date( rssDateInMillis );
		}
		mRssItem = new TWRssItem( rssTitle, rssDescription, rssLink, rssDate );

		// load views
		TextView title = ( TextView )findViewById( R.id.rss_detail_title );
		TextView pubDate = ( TextView )findViewById( R.id.rss_detail_pubdate );
		WebView webView = ( WebView )findViewById( R.id.rss_detail_webview );
		setActionBarTitle( "RSS" );

		title.setText( mRssItem.mTitle );
		String pubDateString = mRssItem.getPublicationDateString();
		// The date field is made visible only here, when there is a date to show.
		if( !pubDateString.equals( "" ) ){
			pubDate.setText( pubDateString );
			pubDate.setVisibility( View.VISIBLE );
		}

		String newData = "<div style=\"" + AppState.cssToApplyToWebViewDetails + "\">" + mRssItem.mDescription + "</div>";
		// With no base URL, relative paths in the feed HTML do not resolve against the app's
		// assets, unlike the POI page.
		webView.loadDataWithBaseURL( null, newData, "text/html", "utf-8", "about:blank" );
		webView.setBackgroundColor( Color.TRANSPARENT );
	} // end init()
	

	/**
	 * Creates the options menu based on the menu resource
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.rss_detail_menu_options, menu);
		return true;
	} // end onCreateOptionsMenu()

	/**
	 * Handles selection of the options menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		int itemId = item.getItemId();
		if (itemId == R.id.menu_external_link_button) {
			// Build the URI
			Uri.Builder uriBuilder = TWUtilities
					.getCyvaRaUriBuilder( "externalhtml" );
			// The item's link opens in the app's external HTML screen under the title "RSS".
			uriBuilder.appendQueryParameter("url", mRssItem.mLink );
			uriBuilder.appendQueryParameter("title", "RSS");
			Intent htmlIntent = TWUtilities.getTWIntentForUri(uriBuilder
					.build());
			
			AnalyticsManager.countEvent( "RSSDetail", "Loading external URL", mRssItem.mLink );
			startActivity( htmlIntent );
		} else {
			processed = super.onOptionsItemSelected( item );
		}
		

		return processed;
	} // end onOptionsItemSelected(MenuItem)

	/**
	 * Prepare the individual menu item visibilities based on this activity
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.findItem( R.id.menu_external_link_button );
		// Hide external link option if there is no link
		if( mRssItem.mLink.length() == 0 ) item.setVisible( false );
		
		return true;
	} // end onPrepareOptionsMenu()
} // end class RssDetailActivity
