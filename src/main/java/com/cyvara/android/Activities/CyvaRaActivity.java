package com.cyvara.android.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.ObjectLink;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.CyvaRaObjects.CyvaRaAudioPlayer;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObject;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectFavoritesFilter;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectFilterList;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectHierarchyFilter;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectTagFilter;
import com.cyvara.android.Views.HeaderImagesScrollingView;
import com.cyvara.android.Views.CyvaRaActionLinkList;
import com.cyvara.android.Views.CyvaRaFavoriteButton;
import com.cyvara.android.Views.CyvaRaHeaderImageView;
import com.cyvara.android.Views.CyvaRaObjectLinkAudioButton;
import com.cyvara.android.Views.CyvaRaObjectLinkButton;
import com.cyvara.android.Views.CyvaRaRatingAndNotesButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CyvaRaActivity  extends SherlockActivity {
	private static final String LOG_TAG = "CyvaRaActivity";
	
	// HEADS-UP: You'll RARELY want to change the enableUserRating/Notes negotiation using this argument... be careful
	public static final String ENABLE_USER_NOTES_QUERY_PARAMETER = "enableUserNotes";
	public static final String ENABLE_USER_RATING_QUERY_PARAMETER = "enableUserRating";
	public static final String SUBMIT_USER_RATING_AND_NOTES_QUERY_PARAMETER = "submitUserRatingAndNotes";
	
	// Information on related actions (any object link array items for the VSO, basic actions like rating, favoriting, phone notes)
	// Each list in the list represents a sub-section with a header
	private List<String> mRelatedActionSectionList = new ArrayList<String>();
	/**
	 * Kept parallel to mRelatedActionSectionList: the title at index i heads the button list at
	 * index i. Every add goes to both lists at the same position.
	 */
	private List<List<CyvaRaObjectLinkButton>> mRelatedActionListofListofButtons = new ArrayList<List<CyvaRaObjectLinkButton>>(); 
	private List<CyvaRaObjectLinkButton> mBasicActionButtons = new ArrayList<CyvaRaObjectLinkButton>();
    
	protected CyvaRaRatingAndNotesButton mRatingAndNotesButton;
	
    protected VenueSpecificObjectFilterList mVenueSpecificObjectFilterList = new VenueSpecificObjectFilterList(new ArrayList());

	
	// User rating/notes are in addition to the favoriting option, 
	// which is enabled (or not) from the view controllers code-side.
	protected boolean mEnableUserNotes = false;
	protected boolean mEnableUserRating = false;
	protected boolean mSubmitUserRatingAndNotes = false;
	
	
	
	/**
	 * Reads the hierarchy, tag and favorites filters and the rating/notes flags from the Uri. A
	 * hide flag left out of the query stays false. The three rating/notes flags start from the
	 * AppState defaults and change only when their parameter is present.
	 */
	protected void parseQueryOptions(Uri uri) {
		// Filters
		
		// Hide children
		boolean filterHideChildren = false;
		String hideChildrenString = uri.getQueryParameter("hideChildren");
		if (hideChildrenString != null) {
			filterHideChildren = TWUtilities.isEqualToStringSynonymFor("YES", hideChildrenString);
		}
		
		// Hide parents
		boolean filterHideParents = false;
		String hideParentsString = uri.getQueryParameter("hideParents");
		if (hideParentsString != null) {
			filterHideParents = TWUtilities.isEqualToStringSynonymFor("YES", hideParentsString);
		}
		
		// Hide orphans
		boolean filterHideOrphans = false;
		String hideOrphansString = uri.getQueryParameter("hideOrphans");
		if (hideOrphansString != null) {
			filterHideOrphans = TWUtilities.isEqualToStringSynonymFor("YES", hideOrphansString);
		}
		
		// Hide childless
		boolean filterHideChildless = false;
		String hideChildlessString = uri.getQueryParameter("hideChildless");
		if (hideChildlessString != null) {
			filterHideChildless = TWUtilities.isEqualToStringSynonymFor("YES", hideChildlessString);
		}
		mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectHierarchyFilter(filterHideChildren, filterHideOrphans, filterHideParents, filterHideChildless));
		
		// Tags
		if (uri != null && uri.getQueryParameter("filterTags") != null) {
			List<String> filterTagList = new ArrayList<String>();
			VenueSpecificObject.FilterTagListOperator filterTagListOperator;
			String filterTagsString = uri.getQueryParameter("filterTags");
			// Tag syntax: "a+b" filters with AND on [a, b], and "a,b" filters with OR. A single
			// tag "a" is an AND on [a]. Mixing '+' and ',' is logged and adds no tag filter, while
			// the hierarchy and favorites filters still apply.
			if (filterTagsString.contains("+") && filterTagsString.contains(",")) {
				if (AppState.LOGGING) Log.e(LOG_TAG,"filterTags argument must be all ORs or all ANDs: " + filterTagsString);
				filterTagListOperator = null; // no tag filter, the other options still apply
			} else if (filterTagsString.contains("+")) {
				filterTagListOperator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_AND;
				// Arrays.asList gives a fixed-size list. Only the single-tag branch below adds to
				// the ArrayList it started with.
				filterTagList = Arrays.asList(filterTagsString.split("\\+"));
			} else if (filterTagsString.contains(",")) {
				filterTagListOperator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_OR;
				filterTagList = Arrays.asList(filterTagsString.split(","));
			} else {
				filterTagListOperator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_AND;
				filterTagList.add(filterTagsString);
			}
			
			if (filterTagListOperator != null) mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectTagFilter(filterTagList, filterTagListOperator, filterTagsString));
		}
		
		
		// User-specific filters (e.g. filter=favorites)
		
		String filterString = uri.getQueryParameter("filter");
		if (filterString != null && filterString.equals("favorites")) {
			mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectFavoritesFilter());
		}
		
		
		// Note and Rating options

		// Enabling Notes

		// Initialize options from default configuration
		mEnableUserNotes = AppState.enableUserNotes;
		// Override with any specified Uri parameters
		String enableUserNotesString = uri.getQueryParameter(ENABLE_USER_NOTES_QUERY_PARAMETER);
		if (enableUserNotesString != null) {
			mEnableUserNotes = TWUtilities.isEqualToStringSynonymFor("YES", enableUserNotesString);
		}
		
		// Enabling Rating
		
		// Initialize options from default configuration
		mEnableUserRating = AppState.enableUserRating;
		// Override with any specified Uri parameters
		String enableUserRatingString = uri.getQueryParameter(ENABLE_USER_RATING_QUERY_PARAMETER);
		if (enableUserRatingString != null) {
			mEnableUserRating = TWUtilities.isEqualToStringSynonymFor("YES", enableUserRatingString);
		}
		
		// Submitting Ratings/Notes
		
		// Initialize options from default configuration
		mSubmitUserRatingAndNotes = AppState.submitUserRatingAndNotes;
		// Override with any specified Uri parameters
		String submitUserRatingAndNotesString = uri.getQueryParameter(SUBMIT_USER_RATING_AND_NOTES_QUERY_PARAMETER);
		if (submitUserRatingAndNotesString != null) {
			mSubmitUserRatingAndNotes = TWUtilities.isEqualToStringSynonymFor("YES", submitUserRatingAndNotesString);
		}
		
		// Sanity checking
		if (mEnableUserRating && !mEnableUserNotes) { // Rating requires notes to be enabled
			Log.w(LOG_TAG,"User rating enabled but user notes NOT enabled... we don't support that... enabling notes");
			mEnableUserNotes = true;
		}
		if (mSubmitUserRatingAndNotes && (!mEnableUserNotes || !mEnableUserRating)) {
			mEnableUserNotes = true;
			mEnableUserRating = true;
		}
	}
	/**
	 * Only true flags are written, each as "true". A false flag is left out, so the next screen
	 * falls back to its own AppState defaults for it and never gets an explicit "off".
	 */
	protected void addUserRatingQueryParametersToURIBuilder(Uri.Builder ub) {
		// Pass on the enabled rating/notes options as explicit query parameters
		if (mEnableUserNotes) {
			ub.appendQueryParameter(ENABLE_USER_NOTES_QUERY_PARAMETER, Boolean.toString(true));
		}
		if (mEnableUserRating) {
			ub.appendQueryParameter(ENABLE_USER_RATING_QUERY_PARAMETER, Boolean.toString(true));
		}
		if (mSubmitUserRatingAndNotes) {
			ub.appendQueryParameter(SUBMIT_USER_RATING_AND_NOTES_QUERY_PARAMETER, Boolean.toString(true));
		}
	}
	
	/**
	 * Plays only the first audio header link, through the shared player. Images: exactly one link
	 * goes to the header image view, either decoded from a file or loaded from a URL. Two or more
	 * go to the scrolling view. With zero image links nothing is shown.
	 */
	protected void setUpHeaderLinks(VenueSpecificObject venueSpecificObject, CyvaRaHeaderImageView headerImageView) {

		// Play any header audio links
		if (venueSpecificObject.hasAudioHeaderLinks()) {
			// First, find the audio link object link
			ObjectLink audioObjectLink = null;
			for (ObjectLink o : venueSpecificObject.mHeaderDisplayLinkArray) {
				if (o.linkedObjectIsAudio()) {
					audioObjectLink = o;
					break;
				}
			}
			if (audioObjectLink != null) {
				if (AppState.LOGGING) Log.i(LOG_TAG,"Playing audio: " + audioObjectLink.getLinkedObjectAsString());
				CyvaRaAudioPlayer singleAudioPlayer = CyvaRaAudioPlayer.getInstance();
				if (!singleAudioPlayer.playObjectLink(audioObjectLink)) {
					if (AppState.LOGGING) Log.e(LOG_TAG,"Unable to play audio header link: " + audioObjectLink.getLinkedObjectAsString());
				}
			} else {
				if (AppState.LOGGING) Log.e(LOG_TAG, "The POI, " + venueSpecificObject.title + ", has an unplayable audio header link.");
			}
		}
		
		// Show header images, and handle any multiple images with a rotating view
		
		// Find all image link types in the object
		String imageURLString = "";
		TWImage headerImage = null;
		if( venueSpecificObject.hasImageHeaderLinks() ){
			ArrayList<ObjectLink> imageLinks = new ArrayList<ObjectLink>();
			for (ObjectLink l : venueSpecificObject.mHeaderDisplayLinkArray) {
				if (l.linkedObjectIsImage()) {
					imageLinks.add(l);
				}
			}
			
			if (imageLinks.size() == 1) {
				// If there's only one, just show it
				ObjectLink imageObjectLink = imageLinks.get(0);
				if (imageObjectLink.mObjectLinkType == ObjectLink.ObjectLinkType.ObjectLinkType_Url) {
					// a URL
					imageURLString = imageObjectLink.getLinkedObjectAsString().trim();
					
				}
				else if(imageObjectLink.mObjectLinkType == ObjectLink.ObjectLinkType.ObjectLinkType_File) {
					headerImage = imageObjectLink.getLinkedObjectAsImage();
				}
				else{
					if (AppState.LOGGING) Log.e(LOG_TAG,"Invalid header object link found. We only support header IMAGES and mp3 for now");
				}	
				
				// A file image takes this path. A URL string is only non-empty when the single
				// link is a URL.
				if (headerImage != null) {
					headerImageView.setImageBitmap(getHeaderImageBitmapScaled(headerImage));
					headerImageView.setVisibility(View.VISIBLE);
				} else if (!imageURLString.equals("")) {
					// The header view loads the image from the URL itself
					headerImageView.setImageFromURLAsyncAndSetVisible(imageURLString);
				}
			} else if (imageLinks.size() > 1 ) {
				// If there's more than one, show a rotating view
				HeaderImagesScrollingView scrollingView = (HeaderImagesScrollingView)findViewById(R.id.detail_header_image_scroll);
				scrollingView.setImages(imageLinks);
				scrollingView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // Unbind all drawables here
	    View scrollingView = findViewById(R.id.detail_header_image_scroll);
    	// findViewById returns null when the current layout has no scrolling header, so screens
    	// without one are skipped.
    	if (scrollingView != null) {
    		HeaderImagesScrollingView headerScrollingView = (HeaderImagesScrollingView)scrollingView;
	    	headerScrollingView.unbindDrawables();
    	}
	}

	@SuppressWarnings("deprecation") // getDefaultDisplay
	private Bitmap getHeaderImageBitmapScaled(TWImage image) {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth(); 
		
		// Scale the image to the screen width, keeping the aspect ratio of the original image
		BitmapFactory.Options originalImageSize = image.getImageSizeForBitmap();
		// Width is fitted to the screen and the aspect ratio is kept. For example, on a 1080 px
		// screen a 540x300 image gives a scale of 2.0 and a height of 600.
		float scale = (float) screenWidth / originalImageSize.outWidth;
		int newHeight =  (int)(originalImageSize.outHeight * scale);
		
		final BitmapFactory.Options newSize = new BitmapFactory.Options();
		newSize.outWidth = screenWidth;
		newSize.outHeight = newHeight;
		return image.getImageAsBitmapWithOptions(newSize);	
	}  	
	
	public void setUpObjectLinks(VenueSpecificObject venueSpecificObject, String objectLinkListTitle) {
		String URLString;
		CyvaRaObjectLinkButton objectLinkButton;
		List<CyvaRaObjectLinkButton> objectLinkButtonList = new ArrayList<CyvaRaObjectLinkButton>();
	    
        // Show all related object links
	    for (ObjectLink currentObjectLink : venueSpecificObject.mObjectLinkArray) {
	    	objectLinkButton = null;
	    	
	    	//  Don't work with any deprecated object link types
	    	
	    	if (currentObjectLink.mTitle.equalsIgnoreCase("#header")) {
	    		if (AppState.LOGGING) Log.w(LOG_TAG, String.format("Ignoring link that is header image: %s (WARNING: THIS TYPE OF HEADER LINK IS DEPRECATED)", currentObjectLink.getLinkedObjectAsString()));
	    		continue;
	    	}
	    	
	    	// For things that don't launch webviews, if the object link doesn't have a title, put it in
	    	
	    	URLString = "";
	    	// URLString stays "" for unsupported file types and unknown link types. The button
	    	// below is still built, but with an empty target.
	    	switch (currentObjectLink.mObjectLinkType) {
	    		case ObjectLinkType_CyvaRaObject:
	    			URLString = currentObjectLink.getLinkedObjectAsString();
		    		// An existing "title=" anywhere in the string is left alone. Otherwise the
		    		// link's own title is appended, so the target screen has a caption.
		    		if (!URLString.contains("title=")) {
		    			URLString = Uri.parse(URLString).buildUpon().appendQueryParameter("title", currentObjectLink.mTitle).toString();
		    		}
		    		break;
	    		case ObjectLinkType_Url:
	    			if (currentObjectLink.getLinkedObjectAsString().startsWith("cyvara://")) {
	    				// If it's pre-encoded, keep it that way, ignore the object link viewer
	    				if (currentObjectLink.getLinkedObjectAsString().contains("title=")) {
	    					URLString = currentObjectLink.getLinkedObjectAsString();
	    				} else {
	    					URLString = Uri.parse(currentObjectLink.getLinkedObjectAsString()).buildUpon().appendQueryParameter("title", currentObjectLink.mTitle).toString();
	    				}
	    				
	    			} else {
		    			if (currentObjectLink.mObjectLinkViewer == ObjectLink.ObjectLinkViewer.ObjectLinkViewer_CyvaRa) {
		    				// Both the target URL and the title are Uri-encoded, so '&' or '='
		    				// inside them cannot break the outer query.
		    				URLString = String.format("tapwalk://html?url=%s&title=%s", Uri.encode(currentObjectLink.getLinkedObjectAsString()), Uri.encode(currentObjectLink.mTitle));
		    			} else {
		    				URLString = currentObjectLink.getLinkedObjectAsString();
		    			}
	    			}
	    			break;
	    		case ObjectLinkType_CyvaRaScreen:
	    			URLString = currentObjectLink.getLinkedObjectAsString();
	    			break;
	    		case ObjectLinkType_File:
	        		if (currentObjectLink.linkedObjectIsImage()) {
	        			// Special case: image files are opened in the image view
	        			URLString = String.format("cyvara://image?file=%s&title=%s", Uri.encode(currentObjectLink.getLinkedObjectAsString()), Uri.encode(currentObjectLink.mTitle));
	        			if (AppState.LOGGING) Log.w(LOG_TAG, String.format("Special case hack for files that are images.  Object '%s' becoming '%s'", currentObjectLink.getLinkedObjectAsString(), URLString));
	        		} else if (currentObjectLink.linkedObjectIsAudio()) {
	        			// Audio button handles it's own onClick audio
	        			URLString = currentObjectLink.getLinkedObjectAsString(); // Not used really
	        			// This is the only case where the button is created here. Every other case
	        			// falls through to the generic button below, which uses URLString.
	        			objectLinkButton = new CyvaRaObjectLinkAudioButton(this, currentObjectLink);
	        		}else { // Right now, there should only be local HTML files
	    				if (currentObjectLink.linkedObjectisLocalHTML()) {
	    					URLString = String.format("cyvara://html?file=%s&title=%s", Uri.encode(currentObjectLink.getLinkedObjectAsString()), Uri.encode(currentObjectLink.mTitle));
	    				} else {
	    					if (AppState.LOGGING) Log.e(LOG_TAG, "We don't yet support linking to other kinds of files: " + currentObjectLink.getLinkedObjectAsString());
	    				}
	    			}
	    			break;
	    		case ObjectLinkType_PhoneNumber:
	    			URLString = currentObjectLink.getLinkedObjectAsString();
	    			break;
	    		case ObjectLinkType_Address:
	    			URLString = currentObjectLink.getLinkedObjectAsString();
	    			break;
	    		default:
	    			if (AppState.LOGGING) Log.w(LOG_TAG,"Unexpected object link type: " + currentObjectLink.getLinkedObjectAsString());
	    	}
	    	

    		// Pre-handle any immediate redirects in the objectlink
	    	if (currentObjectLink.mImmediateRedirect && !isFinishing() && !URLString.equals("")) {
    			Uri uri = Uri.parse(URLString);
		    	Intent intent = TWUtilities.getTWIntentForUri(uri);
		    	startActivity(intent);
		    	finish();
	    	}
			
	    	if (objectLinkButton == null) {
	    		objectLinkButton = new CyvaRaObjectLinkButton(this, currentObjectLink.mTitle, currentObjectLink.mIcon, URLString);
	    	}
	    	objectLinkButtonList.add(objectLinkButton);
	    }
	    // A list where every link was skipped adds no section, so no empty header appears.
	    if (objectLinkButtonList.size() > 0) {
	    	mRelatedActionSectionList.add(objectLinkListTitle);
	    	mRelatedActionListofListofButtons.add(objectLinkButtonList);
	    }
	}
	
	/**
	 * Basic actions (favorite, rating/notes) are put at index 0 with an empty title, so they show
	 * first and without a header. The list view is built from whatever sections exist when this
	 * runs.
	 */
	protected void showRelatedActions(LinearLayout container) {
		// Show basic actions like favorites, rating 
	    if (mBasicActionButtons.size() > 0) {
	    	// Insert them into the beginning of the list to show them first
	    	mRelatedActionSectionList.add(0, ""); // No header shown in order to treat basics as part of related actions
	    	mRelatedActionListofListofButtons.add(0, mBasicActionButtons);
	    }
	    
	    // Show related actions
    	CyvaRaActionLinkList objectLinkListView = new CyvaRaActionLinkList(this);
		objectLinkListView.setUpSectionsAndButtons(mRelatedActionSectionList, mRelatedActionListofListofButtons);
		container.addView(objectLinkListView);
	}
	protected void addRelatedActionSection(String sectionTitle, List<CyvaRaObjectLinkButton> listOfButtons) {
		mRelatedActionSectionList.add(sectionTitle);
		mRelatedActionListofListofButtons.add(listOfButtons);
	}
	protected void addBasicAction(CyvaRaObjectLinkButton button) {
		mBasicActionButtons.add(button);
	}
	
	/*
	 *
	 * Advanced actions:
	 * 
	 */
	
	protected void enableFavoritingIfAllowed(VenueSpecificObject vso) {
		// Favoriting is allowed per object class, looked up by the simple class name of the
		// object.
		if (AppState.appConfig.favoritesEnabledForObjectType(vso.getClass().getSimpleName())) {
			CyvaRaFavoriteButton button = new CyvaRaFavoriteButton(this, vso);
			addBasicAction(button);
		}
	}
	
	/**
	 * Tags on the object override both the Uri and the defaults. If an object carries both the
	 * enable and the disable tag, enable wins. The same dependency rules as in parseQueryOptions
	 * are then applied again, and the button is created only when notes end up enabled.
	 */
	protected void showUserNotesIfEnabled(VenueSpecificObject vso) {
		
		// Check for explicit user rating/notes requests in the VSO overriding the defaults (ideally these should come from the URL, not the VSO.)
		if (vso.hasTag("#EnableUserNotes#")) {
			mEnableUserNotes = true;
		} else if (vso.hasTag("#DisableUserNotes#")) {
			mEnableUserNotes = false;
		}
		
		if (vso.hasTag("#EnableUserRating#")) {
			mEnableUserRating = true;
		} else if (vso.hasTag("#DisableUserRating#")) {
			mEnableUserRating = false;
		}
		
		if (vso.hasTag("#SubmitUserRatingAndNotes#")) {
			mSubmitUserRatingAndNotes = true;
		} else if (vso.hasTag("#DoNotSubmitUserRatingAndNotes#")) {
			mSubmitUserRatingAndNotes = false;
		}
		
		// Sanity check
		if (mEnableUserRating && !mEnableUserNotes) { // Rating requires notes to be enabled
			Log.w(LOG_TAG,"User rating enabled but user notes NOT enabled... we don't support that... enabling notes");
			mEnableUserNotes = true;
		}
		if (mSubmitUserRatingAndNotes && (!mEnableUserNotes || !mEnableUserRating)) {
			mEnableUserNotes = true;
			mEnableUserRating = true;
		}
		
		if (mEnableUserNotes) {
			// Kept in a field so onResume can refresh its icon.
			mRatingAndNotesButton = new CyvaRaRatingAndNotesButton(this, vso, mEnableUserRating, mSubmitUserRatingAndNotes);
			addBasicAction(mRatingAndNotesButton);
		}
	}
	
	/*
	 * 
	 * Utility
	 * 
	 */
	
	// If the TW activity uses the actionbar, this makes it easy for other code to set the title of the activity
	protected void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}
	

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			// Clear the stack, since this is "launching home" 
			// (if they want it, by clicking the icon, we don't want a third or more item on the stack)
			Intent homeIntent = new Intent(this, MenuListActivity.class);
			// CLEAR_TOP removes the activities above an existing MenuListActivity, instead of
			// stacking another copy on top of them.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
		} 
		
		// Also reached for home, so the superclass still sees every item.
		return super.onOptionsItemSelected(item);
    }
	
	public void logPageViewInAnalytics(String parameterName, String value) {
		// The event category is the class name with "Activity" removed. For example,
		// "CyvaRaActivity" becomes "CyvaRa". replace removes every occurrence, not just a trailing
		// one.
		AnalyticsManager.countEvent(this.getClass().getSimpleName().replace("Activity", ""), parameterName, value);
	}
	
	/*
	 * 
	 *  Activity Analytics
	 * 
	 */
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        AnalyticsManager.countPageView(); 
	}

    @Override
	public void onStart() {
		super.onStart();
		AnalyticsManager.startSessionWithLocation(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsManager.stopSession(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Update any button state for specific buttons that may have changed (e.g. rating/notes), or be stale otherwise.
		if( mRatingAndNotesButton != null){
			// The notes and rating may have been changed on another screen while this one was in
			// the background.
			mRatingAndNotesButton.updateButtonIcon(); 
		}
		
		
		
		AnalyticsManager.resumeSession();
	}
	
	@Override
	public void onPause() {
		// The analytics session is paused before the superclass pause. This mirrors onResume,
		// which resumes it after super.
		AnalyticsManager.pauseSession();
		super.onPause();
	}
    
}
