/*
 * Serves as a base list screen that turns a launch Uri into filters and options, sizes a bitmap
 * cache from the device memory class, and shows a background image that rotates on a timer.
 * parseQueryOptions reads the Uri path and query and appends hierarchy, tag and favorites filters
 * to mVenueSpecificObjectFilterList. onResume either reuses the background drawable kept in static
 * fields shared across instances or loads the next numbered image. Each image shown posts a
 * delayed message whose handler calls rotateBackground again, forming a loop that onPause stops by
 * removing pending messages. The lifecycle callbacks also start, resume, pause and stop analytics
 * sessions.
 */
package com.cyvara.android.Activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Display;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObject;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectFavoritesFilter;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectFilterList;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectHierarchyFilter;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObjectTagFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CyvaRaListActivity extends SherlockListActivity
{

	private static final String LOG_TAG = "CyvaRaListActivity";
	public static final String HIDE_CHILDREN_URI_PARAM = "hideChildren";
	public static final String HIDE_PARENTS_URI_PARAM = "hideParents";
	public static final String HIDE_ORPHANS_URI_PARAM = "hideOrphans";
	public static final String HIDE_CHILDLESS_URI_PARAM = "hideChildless";
	public static final String SEARCH_ON_URI_PARAM = "searchEnabled";

	/**
	 * parseQueryOptions adds to this list through addFilter and never clears it.
	 */
	protected VenueSpecificObjectFilterList mVenueSpecificObjectFilterList = new VenueSpecificObjectFilterList(new ArrayList());
	protected ListImageCache mListImageCache;

	protected ImageView mBackgroundImageView;
	/**
	 * Both fields are static, so a newly resumed screen can show the last image at once and the
	 * numbering carries on across screens; the counter starts at 1 and goes back to 1 when a
	 * numbered image is missing.
	 */
	private static Drawable sCurrentBackground;
	private static int sCurrentRotatingBackgroundImageNumber = 1;
	/**
	 * Any message delivered here advances the background; the only messages sent use what 0, which
	 * is also the code onPause removes.
	 */
	private Handler mRotatingImageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			rotateBackground(); 
		}
	};
	/**
	 * Set from a path of the form category/<number>, and stays 0 when the first path segment is
	 * not category.
	 */
	protected int mCategoryOid = 0;

	protected boolean mSearchEnabled = true;

	/**
	 * Example: path segments [category, 12] with query hideChildren=YES&filterTags=a,b set
	 * mCategoryOid to 12, add a hierarchy filter that hides children, and add an OR tag filter
	 * over [a, b].
	 */
	protected void parseQueryOptions(Uri uri)
	{
		List<String> uriPathSegments = uri.getPathSegments();
		if(uriPathSegments.size() > 0)
		{
			String firstPath = uriPathSegments.get(0);
			if(firstPath.equals("category"))
			{
				// The segment after category is parsed as an integer.
				mCategoryOid = Integer.parseInt(uriPathSegments.get(1));
			}
		}
		//parse query parameters
		boolean hideChildren = false;
		boolean hideOrphans = false;
		boolean hideParents = false;
		boolean hideChildless = false;
		String hideChildrenString = uri.getQueryParameter(HIDE_CHILDREN_URI_PARAM);
		if(hideChildrenString != null)
		{
			// Each flag stays false when its parameter is absent; otherwise it takes the result of
			// comparing the value against YES through TWUtilities.
			hideChildren = TWUtilities.isEqualToStringSynonymFor("YES", hideChildrenString);
		}
		String hideParentsString = uri.getQueryParameter(HIDE_PARENTS_URI_PARAM);
		if(hideParentsString != null)
		{
			hideParents = TWUtilities.isEqualToStringSynonymFor("YES", hideParentsString);
		}
		String hideOrphansString = uri.getQueryParameter(HIDE_ORPHANS_URI_PARAM);
		if(hideOrphansString != null)
		{
			hideOrphans = TWUtilities.isEqualToStringSynonymFor("YES", hideOrphansString);
		}
		String hideChildlessString = uri.getQueryParameter(HIDE_CHILDLESS_URI_PARAM);
		if(hideChildlessString != null)
		{
			hideChildless = TWUtilities.isEqualToStringSynonymFor("YES", hideChildlessString);
		}
		//add filter for hierarchy constraints
		mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectHierarchyFilter(hideChildren, hideOrphans, hideParents, hideChildless));

		//add filter for filterTags
		if(uri != null)
		{
			if(uri.getQueryParameter("filterTags") != null)
			{
				List<String> filterTagList = new ArrayList<String>();

				VenueSpecificObject.FilterTagListOperator operator;
				String filterTagsString = uri.getQueryParameter("filterTags");
				//Testing all ANDs and/or all ORs, NOT using parantheses w/ both yet
				if ((filterTagsString.contains("+")) && (filterTagsString.contains(","))) {
					if(AppState.LOGGING)
						Log.e(LOG_TAG, "filterTags argument must be all ORs or all ANDs: " + filterTagsString);
					operator = null; // no tag filter, the other options still apply
				}
				else if (filterTagsString.contains("+")) {
					operator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_AND;
					// split takes a regular expression, so the plus sign has to be escaped.
					filterTagList = Arrays.asList(filterTagsString.split("\\+"));
				}
				else if (filterTagsString.contains(",")) {
					operator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_OR;
					filterTagList = Arrays.asList(filterTagsString.split(","));

				}
				else {
					// A single tag with no separator becomes a one-element AND list.
					operator = VenueSpecificObject.FilterTagListOperator.FilterTagListOperator_AND;
					filterTagList.add(filterTagsString);
				}

				if (operator != null) mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectTagFilter(filterTagList,operator,filterTagsString));
			}
		}
		String searchEnabledString = uri.getQueryParameter(SEARCH_ON_URI_PARAM);
		if(searchEnabledString != null)
		{
			// mSearchEnabled defaults to true and changes only when searchEnabled is present.
			mSearchEnabled = TWUtilities.isEqualToStringSynonymFor("YES", searchEnabledString);
		}

		//add filter for 'filter=favorites'
		String filterString = uri.getQueryParameter("filter");
		if(filterString != null)
		{
			// Only the exact value favorites adds a filter; any other filter value is ignored.
			if(filterString.equals("favorites"))
			{
				mVenueSpecificObjectFilterList.addFilter(new VenueSpecificObjectFavoritesFilter());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		AnalyticsManager.countPageView();
		
	    // Get memory class of this device, exceeding this amount will throw an
	    // OutOfMemory exception.
		final int memClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

	    // Use 1/6th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 6;
		// The memory class is in megabytes, so the budget is in bytes: a memory class of 48 gives
		// 1024*1024*48/6 = 8388608 bytes.
		mListImageCache = new ListImageCache(cacheSize);
    }

	/**
	 * Reuses the shared drawable without advancing the counter and waits one full period before
	 * the next image; only when no drawable has been loaded yet does it load one at once.
	 */
	protected void useExistingBackgroundOrRotate()
	{
		if (mBackgroundImageView != null){
			//if there is already a drawable current
			if(sCurrentBackground != null) {
				mBackgroundImageView.setImageDrawable(sCurrentBackground);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
				mBackgroundImageView.startAnimation(fadeInAnimation);
				//then set up rotation
				Message message = new Message();
				message.what = 0;
				//7 seconds per rotation
				mRotatingImageHandler.sendMessageDelayed(message, 7000);
			}
			else
			{
				rotateBackground();
			}
		}

	}
	protected void rotateBackground()
	{
		if(mBackgroundImageView != null)
		{
			// The name is built from the counter plus a density suffix, e.g. counter 3 gives
			// 3--screenBackgroundImage_Menu followed by the suffix.
			String filename = Integer.toString(sCurrentRotatingBackgroundImageNumber) + "--screenBackgroundImage_Menu" + AppState.getScreenDensityFileSuffix(this);
			TWImage image = TWImage.initWithExtensionlessFilename(filename);
			if(image != null)
			{
		        Display display = this.getWindowManager().getDefaultDisplay(); 
		        Point screenSize = AppState.getDisplaySize(display);
				sCurrentBackground = image.getImageAsDrawableOfSize(screenSize.x, screenSize.y, getApplicationContext());
				mBackgroundImageView.setImageDrawable(sCurrentBackground);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				mBackgroundImageView.startAnimation(fadeInAnimation);
				// The counter advances only after a successful load, so the next tick tries the
				// next number.
				sCurrentRotatingBackgroundImageNumber += 1;
				Message message = new Message();
				message.what = 0;
				//7 seconds per rotation
				mRotatingImageHandler.sendMessageDelayed(message, 7000);
			}
			else if (sCurrentRotatingBackgroundImageNumber != 1) {
				sCurrentRotatingBackgroundImageNumber = 1;
				rotateBackground(); //rotate to the first image
			}
		}
	}

	public void logPageViewInAnalytics(String parameterName, String value)
	{
		// The event category is the simple class name with Activity removed, e.g.
		// CyvaRaListActivity becomes CyvaRaList.
		AnalyticsManager.countEvent(this.getClass().getSimpleName().replace("Activity", ""), parameterName, value);
	}

	protected void setActionBarTitle(String title)
	{
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home button brings MenuListActivity forward, clearing activities above it on the
		// back stack, and the item is still passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, MenuListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() 
	{ 
		super.onStart();
		AnalyticsManager.startSessionWithLocation(this);
	} 

	@Override
	public void onStop() 
	{ 
		super.onStop(); 
		AnalyticsManager.stopSession(this); 
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AnalyticsManager.resumeSession();
		useExistingBackgroundOrRotate();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		AnalyticsManager.pauseSession();
		// Removing pending rotation messages stops the loop while the screen is not visible;
		// onResume restarts it.
		mRotatingImageHandler.removeMessages(0);
	}

	/**
	 * An LRU cache measured in bytes rather than in entries, matching the byte budget computed in
	 * onCreate.
	 */
	public class ListImageCache extends LruCache<String, Bitmap> {

		public ListImageCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {

			// Row bytes times height gives the pixel storage in bytes, e.g. a 100x50 ARGB_8888
			// bitmap counts 400*50 = 20000.
			return  bitmap.getRowBytes() * bitmap.getHeight();
		}

		public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
			// An existing entry is kept and only marked recently used; a later bitmap under the
			// same key is dropped rather than replacing it.
			if (getBitmapFromMemCache(key) == null) {
				put(key, bitmap);
			}
		}

		public Bitmap getBitmapFromMemCache(String key) {
			return get(key);
		}
	}
}
