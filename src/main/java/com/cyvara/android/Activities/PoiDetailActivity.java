package com.cyvara.android.Activities;

import android.content.Intent;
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvara.android.ActivityFlipper;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.CalendarEvent;
import com.cyvara.android.CyvaRaObjects.Map;
import com.cyvara.android.CyvaRaObjects.PointOfInterest;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.Views.CyvaRaHeaderImageView;
import com.cyvara.android.Views.CyvaRaObjectLinkButton;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the detail of a POI
 * 
 */
public class PoiDetailActivity extends CyvaRaActivity
{
	// URI stub constants for parsing
	public static final String POI_ID_URI_PARAM = "poiID";
	public static final String MAP_BUTTON_ON_URI_PARAM = "mapButtonOn";
	
	private static final boolean LOCAL_LOG = AppState.LOGGING;
	
	// Class constants
	private String LOG_TAG = "POI_DETAIL_ACTIVITY";
	
	// Intent-based Properties
	private int mPoiOid = 0;
	private String mTitle = "";
	private boolean mMapButtonOn = true;
	private boolean mFlipAnimation = false;
	
	// Private objects
	private PointOfInterest mPointOfInterest;

	/**
	 * Creates the activity 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        
        // Exit before reading the URI when data must be reloaded; the restart path replaces this
        // screen, and nothing below may run without loaded venue data.
        if (AppState.restartCyvaRaIfDataNotLoaded(this)) return;
        
        // Must run before the lookup below, since it sets mPoiOid from the URI path.
        parseQueryOptions(getIntent().getData());
        
        // The id must match a POI; the result is dereferenced with no null check.
        PointOfInterest pointOfInterest = AppState.venue.findPoiById(mPoiOid);
        
        // If this POI is a feature, then we want to bump up to see its parent POI, not this one
        if ( pointOfInterest.mParentUid != 0 ){
        	// A feature redirects to its parent's detail page, keeping the current venue-specific
        	// filters on the new URI.
        	PointOfInterest parentPoi = AppState.venue.findPoiById( pointOfInterest.mParentUid );
        	Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder( "poi" );
        	uriBuilder.appendPath( Integer.toString( parentPoi.oid ) );
        	mVenueSpecificObjectFilterList.appendAllFilterParams( uriBuilder );
        	Intent poiDetailIntent = TWUtilities.getTWIntentForUri( uriBuilder.build() );
        	startActivity( poiDetailIntent );
        	// Finish so Back skips the feature page, and return so none of the setup below runs on
        	// a finishing activity.
        	this.finish();
        	return;
        }
        
    	// Sets mPointOfInterest and may clear mMapButtonOn, so it must come before the calendar
    	// buttons and the menu refresh.
    	reloadActivityData();
    	
    
    	// Make sure the menu reflects any changes
    	invalidateOptionsMenu();
    	 
    	// Log the request
    	logPageViewInAnalytics("POI",pointOfInterest.title);
    	
    	//bring header image into view for the notes over it
    	CyvaRaHeaderImageView iv = (CyvaRaHeaderImageView) findViewById( R.id.detail_header_image );
    	setUpHeaderLinks( pointOfInterest, iv );
    	
    	// add user notes if showing them
    	showUserNotesIfEnabled( pointOfInterest );
    	
    	setUpObjectLinks( pointOfInterest, "" );
    	addRelatedCalendarEventButtons();
    	
    	//show the favorite functionality if allowed in the AppConfig
    	enableFavoritingIfAllowed( pointOfInterest );
    
    	showRelatedActions( (LinearLayout) findViewById( R.id.detail_object_link_container ) );
    } // end onCreate()
	
    /**
     * Adds a schedule section only when the POI has at least one calendar event; with none, no
     * empty header appears.
     */
    private void addRelatedCalendarEventButtons(){
    	List<CyvaRaObjectLinkButton> relatedCalendarButtons = new ArrayList<CyvaRaObjectLinkButton>();
    	List<CalendarEvent> calendarEvents = AppState.venue.findCalendarEventsByPoiId( mPointOfInterest.oid );
    	for ( CalendarEvent event : calendarEvents ){
    		relatedCalendarButtons.add( event.getObjectLinkButton( this ) );
    	}
    	if ( relatedCalendarButtons.size() > 0 )
    		addRelatedActionSection(getString( R.string.poi_detail_schedule_links ), relatedCalendarButtons);

    }
    
    /**
	 * Handle resume requests
	 */    
    @Override
	public void onResume() 
	{
		super.onResume();
		
		// One-shot: cleared so that returning to this screen later does not replay the flip-in.
		if ( mFlipAnimation ){
			mFlipAnimation = false;
			ActivityFlipper.animationIn( findViewById(R.id.detail_content_container), getWindowManager() );
		}
	}
	/**
	 * Set instance variables per the URI 
	 * @param queryUri - The URI containing the query options
	 */
	@Override
	protected void parseQueryOptions(Uri queryUri)
	{
		// Get the POI id from the path
		mPoiOid = Integer.parseInt(queryUri.getPathSegments().get(0));
		if ( LOCAL_LOG ) Log.d(LOG_TAG,"POI Oid: "+mPoiOid);
		
		// Get URI Parameter values
		mTitle = queryUri.getQueryParameter("title");
		// An absent mapButtonOn leaves the default (shown). Any value not a synonym for YES hides
		// the button.
		String mapButtonParam = queryUri.getQueryParameter(MAP_BUTTON_ON_URI_PARAM);
		if ( mapButtonParam != null )
		{
			mMapButtonOn = TWUtilities.isEqualToStringSynonymFor("YES", mapButtonParam);
		}
		// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" leaves the
		// animation off.
		String flipAnimationString = queryUri.getQueryParameter("flipAnimation");
		if ( flipAnimationString != null )
		{
			mFlipAnimation = Boolean.parseBoolean( flipAnimationString );
		}
		
		// The base class parses its shared options after this class's own options.
		super.parseQueryOptions(queryUri);
	} // end parseQueryOptions()
	
    /**
     * Update the appearance from the data
     */
    private void reloadActivityData()
	{
        mPointOfInterest = AppState.venue.findPoiById( mPoiOid );
        
        //a title passed in the URI takes precedence; otherwise fall back to the POI's own title
        if ( mTitle == null || mTitle.equals( "" ) ){
        	mTitle = mPointOfInterest.title;
        }
        setActionBarTitle( mTitle );
		
		if (LOCAL_LOG) Log.d(LOG_TAG,"POI: "+mPointOfInterest.toString());
		TextView tv = (TextView) findViewById(R.id.detail_title);
		tv.setText(mPointOfInterest.title);
		
		if (LOCAL_LOG) Log.d(LOG_TAG,"POI: "+mPointOfInterest.description);
		WebView wv = (WebView) findViewById(R.id.poi_description);
		//first try to show the data marked as styled, if there is none of that, show the out of the box data (description)
		String dataToShow = "";
		// styledDescription must be non-null; an empty string selects the plain description.
		if ( !mPointOfInterest.styledDescription.equals("") ){
			dataToShow = mPointOfInterest.styledDescription;
		}else{
			dataToShow = mPointOfInterest.description;
		}
		// Wraps the HTML in a div carrying the app-wide detail CSS, so both description kinds
		// share one style.
		dataToShow = "<div style=\"" + AppState.cssToApplyToWebViewDetails + "\">" + dataToShow + "</div>";
		//show info
		wv.loadDataWithBaseURL("file:///android_asset/", dataToShow, "text/html", "utf-8", "about:blank");
		// Transparent so the layout background shows behind the text.
		wv.setBackgroundColor(Color.TRANSPARENT);
		ImageView detailIconView = (ImageView) findViewById(R.id.detail_icon);
		
		// When an icon exists but yields no drawable, the view stays visible with its layout
		// default.
		if (mPointOfInterest.getDetailIconImage() != null)
		{
			Drawable imgDrawable = mPointOfInterest.getDetailIconImage().getImageAsDrawable();
			if (imgDrawable!=null) detailIconView.setImageDrawable(imgDrawable);
		}
		else
		{
			detailIconView.setVisibility(View.GONE);
		}
		
		Map poiMap = AppState.venue.findMapById( mPointOfInterest.mMapUid );
		// Overrides the URI flag: with no map, or a point at exactly 0,0 (taken as unplaced), the
		// map button is hidden.
		if ( poiMap == null ||
			 (mPointOfInterest.mMapPoint.mLatitude == 0 && mPointOfInterest.mMapPoint.mLongitude == 0) )
		{
			mMapButtonOn = false;
		}
	} // end reloadActivityData()
	
	/**
	 * Creates the options menu based on the menu resource
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.poi_menu_options, menu);
		return true;
	} // end onCreateOptionsMenu()

	/**
	 * Manages dispatching the self-populating options menus
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		
		int itemId = item.getItemId();
		if ( itemId == R.id.menu_map_button ) {
			// Build the URI
    		Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder( "map" );
        	uriBuilder.appendPath( Integer.toString( mPointOfInterest.mMapUid ) );
        	uriBuilder.appendQueryParameter( POI_ID_URI_PARAM, Integer.toString( mPointOfInterest.oid ) );
        	uriBuilder.appendQueryParameter( "title", mTitle );
        	uriBuilder.appendQueryParameter( "directoryButtonOn", Boolean.toString( true ) );
        	// Asks the map screen to play its flip-in, matching the flip-out started below.
        	uriBuilder.appendQueryParameter( "flipAnimation", Boolean.toString( true ) );
    		Intent mapViewIntent = TWUtilities.getTWIntentForUri( uriBuilder.build() );
    		// This screen finishes as the map opens, so Back from the map does not return here.
    		ActivityFlipper.animatedStartActivityThenFinish( this, mapViewIntent, R.id.detail_content_container );
		} else {
			processed = super.onOptionsItemSelected( item );
		}
		
		return processed;
	} // end onOptionsItemSelected(MenuItem)
	
	/**
	 * Prepare the individual menu item visibilities based on this activity
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		
		item = menu.findItem(R.id.menu_map_button);
		// Only ever hides the item; it stays as inflated when the map button is on.
		if (!mMapButtonOn) item.setVisible(false);
		
		return true;
	} // end onPrepareOptionsMenu()
} // end class PoiDetailActivity
