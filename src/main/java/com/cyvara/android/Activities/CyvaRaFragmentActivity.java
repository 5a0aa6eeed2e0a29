package com.cyvara.android.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaObjects.ObjectLink;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.CyvaRaObjects.CyvaRaAudioPlayer;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObject;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectFavoritesFilter;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectFilterList;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectHierarchyFilter;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectTagFilter;
import com.cyvara.android.Views.CyvaRaActionLinkList;
import com.cyvara.android.Views.CyvaRaHeaderImageView;
import com.cyvara.android.Views.CyvaRaObjectLinkAudioButton;
import com.cyvara.android.Views.CyvaRaObjectLinkButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base CyvaRa screen for FragmentActivities instead of regular Activities
 * 
 */
public class CyvaRaFragmentActivity extends SherlockFragmentActivity {
	
	private static final String LOG_TAG = "CyvaRaActivity";
	
	protected VenueSpecificObjectFilterList mVenueSpecificObjectFilterList; 
	private List<String> relatedActionSectionList = new ArrayList<String>();
	private List<List<CyvaRaObjectLinkButton>> relatedActionListofListofButtons = new ArrayList<List<CyvaRaObjectLinkButton>>();	
	/**
	 * Shared by all instances in the process. It holds the last header link index shown by
	 * setUpHeaderLinks.
	 */
	private static int headerImageCounter = 0;

	/**
	 * Created empty here so parseQueryOptions and subclasses can add filters to it.
	 */
	public CyvaRaFragmentActivity() {
		//We may modify this later, so go ahead and initialize it
		mVenueSpecificObjectFilterList = new VenueSpecificObjectFilterList(new ArrayList<>());
	}
	
	/**
	 * Parses query options
	 */
	protected void parseQueryOptions(Uri uri) {
		
		boolean filterHideChildren = false;
		boolean filterHideOrphans = false;
		boolean filterHideParents = false;
		boolean filterHideChildless = false;
		
		String hideChildrenString = uri.getQueryParameter("hideChildren");
		if (hideChildrenString != null)
			filterHideChildren = TWUtilities.isEqualToStringSynonymFor("YES", hideChildrenString);
		
		String hideParentsString =	uri.getQueryParameter("hideParents");
		if (hideParentsString != null)
			filterHideParents = TWUtilities.isEqualToStringSynonymFor("YES", hideParentsString);
		
		String hideOrphansString =	uri.getQueryParameter("hideOrphans");
		if (hideOrphansString != null)
			filterHideOrphans = TWUtilities.isEqualToStringSynonymFor("YES", hideOrphansString);
		
		String hideChildlessString = uri.getQueryParameter("hideChildless");
		if (hideChildlessString != null)
			filterHideChildless = TWUtilities.isEqualToStringSynonymFor("YES", hideChildlessString);
		
		// The hierarchy filter is always added, with every flag false when none of the four
		// parameters are present.
		mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectHierarchyFilter(filterHideChildren, filterHideOrphans, filterHideParents, filterHideChildless));
		
		//Check to see if we got a tag filter parameter
		if (uri != null && uri.getQueryParameter("filterTags") != null) {
			
			List<String> filterTagList = new ArrayList<String>();
			String filterTagsString = uri.getQueryParameter("filterTags");
			
			VenueSpecificObject.FilterTagListOperator filterTagListOperator;
			
			//Can't have both + and , mixed together in the tags querystring arg,
			//but you can have just one.
			if (filterTagsString.contains("+") && filterTagsString.contains(",")) {
				if (AppState.LOGGING)
					Log.e(LOG_TAG, "filterTags argument must be all ORs or all ANDs: " + filterTagsString);
				// A mix such as "a+b,c" adds no tag filter. The hierarchy filter added above and
				// the favorites filter below still apply.
				filterTagListOperator = null; // no tag filter, the other options still apply
			} else if (filterTagsString.contains("+")) {
				filterTagListOperator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_AND;
				// "a+b" becomes the tags [a, b], which must all match.
				filterTagList = Arrays.asList(filterTagsString.split("\\+"));
			} else if 	(filterTagsString.contains(",")) {
				filterTagListOperator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_OR;
				filterTagList = Arrays.asList(filterTagsString.split(","));
			} else {
				// A single tag with no separator is an AND over a one-element list. This branch
				// adds to the mutable ArrayList; the lists from Arrays.asList in the other
				// branches are fixed-size.
				filterTagListOperator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_AND;
				filterTagList.add(filterTagsString);
			}
			if (filterTagListOperator != null) mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectTagFilter(filterTagList, filterTagListOperator, filterTagsString));
		}
		
		String filterString = uri.getQueryParameter("filter");
		// Only the exact, case-sensitive value "favorites" adds the favorites filter.
		if (filterString != null && (filterString.equals("favorites"))) {
			mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectFavoritesFilter());
		}
	}
	
	/**
	 * Set up header links
	 */
	protected void setUpHeaderLinks(VenueSpecificObject venueSpecificObject, CyvaRaHeaderImageView headerImageView) {

		/* 
		 * Header links can hold audio and images.
		 * 
		 * 1) The first audio link in mHeaderDisplayLinkArray is played automatically.
		 * 
		 * 2) An image link is displayed at the top of the object.  With more than one
		 * 		image in mHeaderDisplayLinkArray, each call moves on to the next image.
		 * 			
		 */
		
		//Do the audio stuff first...
		if (venueSpecificObject.hasAudioHeaderLinks()) {
			//Find the first audio link
			ObjectLink audioObjectLink = null;
			// Only the first audio link is played; any later ones are ignored.
			for (ObjectLink o : venueSpecificObject.mHeaderDisplayLinkArray) {
				if (o.linkedObjectIsAudio()) {
					audioObjectLink = o;
					break;
				}
			}
			if (audioObjectLink != null) {
				if (AppState.LOGGING) Log.i(LOG_TAG, "Playing audio: " + audioObjectLink.getLinkedObjectAsString());
				// A playback failure is only logged, and image setup still runs.
				if (CyvaRaAudioPlayer.getInstance().playObjectLink(audioObjectLink) == false) {
					if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to play audio header link: " + audioObjectLink.getLinkedObjectAsString());
				}
			} else {
				if (AppState.LOGGING) Log.e(LOG_TAG, "The POI, " + venueSpecificObject.title + ", has an unplayable audio header link.");
			}
		}
		
		// Now lets load some images
		if (venueSpecificObject.hasImageHeaderLinks()) {
			int indexOfCurrentImage = 0;
			// This is the point at which we need to decide what image to display, considering
			// that we may have more than one to choose from.
			do {
				// The loop ends only when it lands on an image link. Audio and other link types in
				// the same array are stepped over.
				headerImageCounter++;
				// The counter is static, so the rotation carries across every screen built on this
				// class. The first call shows index 1, not 0. With 3 header links and a counter of
				// 2, the next index is 3 % 3 = 0.
				headerImageCounter = headerImageCounter % venueSpecificObject.mHeaderDisplayLinkArray.size();
				indexOfCurrentImage = headerImageCounter;
				ObjectLink imageObjectLink = venueSpecificObject.mHeaderDisplayLinkArray.get(indexOfCurrentImage);
				if (imageObjectLink.linkedObjectIsImage()) {
					//We handle it differently depending on what kind of link it is.
					String imageURLString = "";
					TWImage headerImage = null;
					
					if (imageObjectLink.mObjectLinkType == ObjectLink.ObjectLinkType.ObjectLinkType_Url) { //We're looking at a web image
						imageURLString = imageObjectLink.getLinkedObjectAsString();
						
					} else if (imageObjectLink.mObjectLinkType == ObjectLink.ObjectLinkType.ObjectLinkType_File) { //We're looking at a file image
						headerImage = imageObjectLink.getLinkedObjectAsImage();
					} else {
						if (AppState.LOGGING)
							Log.e(LOG_TAG, "Invalid header object link found. We only support header IMAGES and mp3 for now");
					}
					
					if (headerImage != null) { //Draw it
						headerImageView.setImageDrawable(headerImage.getImageAsDrawable());
						headerImageView.setVisibility(View.VISIBLE);
					} else {
						if (!imageURLString.equals("")) {
							headerImageView.setImageFromURLAsyncAndSetVisible(imageURLString);//view should become visible automatically after image loads
							
						}
					}
					break;
				}
			} while (true);
		}
	}
	
	/**
	 * Set up object links 
	 */
	public void setUpObjectLinks(VenueSpecificObject venueSpecificObject, String objectLinkListTitle) {
		
		List<CyvaRaObjectLinkButton> objectLinkButtonList = new ArrayList<CyvaRaObjectLinkButton>();  			
		for (ObjectLink currentObjectLink : venueSpecificObject.mObjectLinkArray) {

			CyvaRaObjectLinkButton button = null;
			
			// Matched case-insensitively. Such links get no button and never redirect.
			if (currentObjectLink.mTitle.equalsIgnoreCase("#header")) { //Header image links are skipped here
				if (AppState.LOGGING)
					Log.w(LOG_TAG, String.format("Ignoring link that is header image: %s (WARNING: THIS TYPE OF HEADER LINK IS DEPRECATED)",
							currentObjectLink.getLinkedObjectAsString()));
				continue;
			}
			String URLString = "";
			switch (currentObjectLink.mObjectLinkType) {
			case ObjectLinkType_CyvaRaObject:
				//If the link has a title then don't muck with it, otherwise append the title to the URLString
				URLString = currentObjectLink.getLinkedObjectAsString();
				// Any occurrence of the text "title=" counts as already titled. Otherwise the link
				// title is appended as a query parameter.
				if (!URLString.contains("title=")) {
					URLString = Uri.parse(URLString).buildUpon().appendQueryParameter("title", currentObjectLink.mTitle).toString();
				}
				break;
			case ObjectLinkType_Url:
				//If this is a cyvara: type url then force the title that they set
				if (currentObjectLink.getLinkedObjectAsString().startsWith("cyvara://")) {
					if (currentObjectLink.getLinkedObjectAsString().contains("title=")) {
						//They've explicitly set the title, so use that
						URLString = currentObjectLink.getLinkedObjectAsString();
					} else
						URLString = Uri.parse(currentObjectLink.getLinkedObjectAsString()).buildUpon().appendQueryParameter("title", currentObjectLink.mTitle).toString();
				} else {
					if (currentObjectLink.mObjectLinkViewer == ObjectLink.ObjectLinkViewer.ObjectLinkViewer_CyvaRa) {
						//We want to show it in a CyvaRa page
						URLString = String.format("tapwalk://html?url=%s&title=%s", Uri.encode(currentObjectLink.getLinkedObjectAsString()), Uri.encode(currentObjectLink.mTitle));
					} else {
						//Show it in an external app
						URLString = currentObjectLink.getLinkedObjectAsString();
					}
				}
				break;
			case ObjectLinkType_File:
				if (currentObjectLink.linkedObjectIsImage()) {
					//If we have an image file then convert it to a URL
					URLString = String.format("cyvara://image?file=%s&title=%s", 
							Uri.encode(currentObjectLink.getLinkedObjectAsString()), 
							Uri.encode(currentObjectLink.mTitle));
					if (AppState.LOGGING) //Special case hack for files that are images
						Log.w(LOG_TAG, String.format("Special case hack for files that are images.  Object '%s' becoming '%s'",
								currentObjectLink.getLinkedObjectAsString(),
								URLString));
				} else if (currentObjectLink.linkedObjectIsAudio()) {
					//Do an audio button
					URLString = currentObjectLink.getLinkedObjectAsString();
					// Setting the button here keeps the generic button below from replacing the
					// audio button.
					button = new CyvaRaObjectLinkAudioButton(this, currentObjectLink);
				} else if (currentObjectLink.linkedObjectisLocalHTML()) {
					//If we have an html file then convert it to a URL
					URLString = String.format("cyvara://html?file=%s&title=%s", 
							Uri.encode(currentObjectLink.getLinkedObjectAsString()),
							Uri.encode(currentObjectLink.mTitle));
				} else {
					if (AppState.LOGGING)
						Log.e(LOG_TAG, "We don't yet support linking to other kinds of files: " + currentObjectLink.getLinkedObjectAsString());
				}
				break;
			case ObjectLinkType_CyvaRaScreen:
			case ObjectLinkType_Address:
			case ObjectLinkType_PhoneNumber:
				URLString = currentObjectLink.getLinkedObjectAsString();
				break;
			default:
					if (AppState.LOGGING)
						Log.w(LOG_TAG, "Unexpected object link type: " + currentObjectLink.getLinkedObjectAsString());
				
				break;
			}

			//If the link redirects immediately then process it now
			if (currentObjectLink.mImmediateRedirect && !isFinishing() && !URLString.equals("")) {
				Uri uri = Uri.parse(URLString);
				Intent intent = TWUtilities.getTWIntentForUri(uri);
				startActivity(intent);
				finish();
			}
			
			//If we make it through the logic above without having made a button, go ahead and make one
			if (button == null) {
				// Links that produced no URL, such as unsupported file types, still get a button,
				// with an empty URL.
				button = new CyvaRaObjectLinkButton(this, currentObjectLink.mTitle, currentObjectLink.mIcon, URLString);	
			} //else we must have made a button, above
				
			objectLinkButtonList.add(button);

		}
		//Add a section to the list, and build this list of buttons into the relatedActionListofListofButtons
		relatedActionSectionList.add(objectLinkListTitle); 
		relatedActionListofListofButtons.add(objectLinkButtonList);
		
	}

	protected void showRelatedActions(LinearLayout container) {
		CyvaRaActionLinkList objectLinkListView = new CyvaRaActionLinkList(this);
		// Shows only the sections added before this call.
		objectLinkListView.setUpSectionsAndButtons(relatedActionSectionList, relatedActionListofListofButtons);
		container.addView(objectLinkListView);
	}

	protected void addRelatedActionSection(String sectionTitle, List<CyvaRaObjectLinkButton> listOfButtons) {
		// Keeps the section titles and button lists aligned, as setUpObjectLinks does.
		relatedActionSectionList.add(sectionTitle);
		relatedActionListofListofButtons.add(listOfButtons);
	}

	/** Helper for ActionBarSherlock */
	protected void setActionBarTitle(String title){
		getSupportActionBar().setTitle(title);
	}

	/** Appropriate actions for selected menu items */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent homeIntent = new Intent(this, MenuListActivity.class);
			// If MenuListActivity is already in the task, the activities above it are cleared
			// instead of a new copy being stacked.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
		}
		// The home case still falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	
	public void logPageViewInAnalytics(String parameterName, String value) {
			// Log analytics screen view
			String path = getClass().getSimpleName().replace("Activity", "");

			AnalyticsManager.countEvent(path, parameterName, value);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Log analytics screen view 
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
	   AnalyticsManager.resumeSession();
	}
	 
	@Override
	public void onPause() {
	   // The analytics session is paused before the framework pause, the reverse of onResume,
	   // which resumes it after super.
	   AnalyticsManager.pauseSession();
	   super.onPause();
	}
	
}
