/*
 * Shows the configured menu options as an icon list and launches an option's URI when it is
 * tapped. onCreate first filters the configured options: it rewrites twitter links into an HTML
 * page URL and drops any option that no installed activity can handle. The remaining options go to
 * MenuListAdapter, which inflates a row per position and loads icons from assets through
 * mListImageCache, keyed by file name. If building or starting the intent for a tapped item
 * throws, the user sees a dialog instead of a crash.
 */
package com.cyvara.android.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.MenuOption;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuListActivity extends CyvaRaListActivity {

	private static final String LOG_TAG = "MENU_LIST_ACTIVITY";
	private static final boolean LOCAL_LOG = AppState.LOGGING;
	/**
	 * Asset folder prefix that getView joins with each option's iconFilename.
	 */
	public static final String PATH_TO_MENU_ICONS = "CommonFiles/tab_icons/";

/* Activity Methods */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	if(LOCAL_LOG) Log.d(LOG_TAG, "MenuListActivity Started!");

    	setContentView(R.layout.menu_list);
        if(LOCAL_LOG) Log.d(LOG_TAG, "Venue was accessed!");

    	// The list is built only when data is loaded, since both the title logging and the options
    	// read from AppState.
    	if (!AppState.restartCyvaRaIfDataNotLoaded(this)) {
	    	mBackgroundImageView = (ImageView)findViewById(R.id.list_background_image_view);
	    	final ListView listView = getListView();
	    	setActionBarTitle(getResources().getString(R.string.app_name));
	    	logPageViewInAnalytics("Venue", AppState.venue.title);

	        // Filtering runs once, here, so the adapter only ever holds launchable or rewritten
	        // options.
	        final List<MenuOption> menuOptionList = filterUnimplementedOptions(Arrays.asList(AppState.appConfig.menu.menuOptions));
	        setListAdapter(new MenuListAdapter(this, R.layout.menu_list_item, new ArrayList<MenuOption>(menuOptionList)));

	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                MenuOption itemClicked = (MenuOption)listView.getItemAtPosition(position);
	                Intent intentForMenuItem;
	                try {
						// Parsing, intent creation and startActivity all sit inside the try, so
						// any exception from them, such as no activity matching the URI, leads to
						// the dialog below.
						intentForMenuItem = TWUtilities.getTWIntentForUri(Uri.parse(itemClicked.url));
		                // The option's title travels as an intent extra, separate from the URI.
		                intentForMenuItem.putExtra("title", itemClicked.title);
		                Log.d(LOG_TAG, "Starting activity with URI: " + Uri.parse(itemClicked.url).toString());
		                startActivity(intentForMenuItem);
	                } catch (Exception e) {
	                    /* Create and show dialog for unsupported menu items. */
	                	final AlertDialog alertDialog = new AlertDialog.Builder(MenuListActivity.this).create();
	                	alertDialog.setTitle("Sorry...");
	                	alertDialog.setMessage("The Menu Option you clicked probably isn't implemented yet, but will be soon!");
	                	alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
	                		@Override
	                		public void onClick(DialogInterface dialog, int which) {
	                			alertDialog.dismiss();
	                			return;
	                		}
	                	});
	                	alertDialog.show();
	                	Log.d("MenuListActivity", "Menu Option clicked threw error: " + e.getMessage());
	                }
	              }
	         });
    	}
    }
    
/* Class Methods */
    private List<MenuOption> filterUnimplementedOptions(List<MenuOption> options) {
    	List<MenuOption> returnList = new ArrayList<MenuOption>();
    	PackageManager manager = getPackageManager();
    	Intent i;
    	for (MenuOption currentOption : options) {
    		// Twitter options skip the resolvability check because their URL is rewritten into an
    		// HTML page link, which the app opens itself.
    		if (currentOption.url.contains("cyvara://twitter")) {
    			String inboundFilter = Uri.parse(currentOption.url).getQueryParameter("inboundfilter");
    			// The inboundfilter value goes into a mobile Twitter search path, which is
    			// percent-encoded as the url parameter. The MenuOption is changed in place, so the
    			// configured option keeps the rewritten URL afterwards.
    			currentOption.url = "cyvara://html?url=" + Uri.encode("http://mobile.twitter.com/search/" + inboundFilter + "/") + "&title=Twitter";
    			returnList.add(currentOption);
    		} else {
	   			i = TWUtilities.getTWIntentForUri(Uri.parse(currentOption.url));
	        	// An option is kept only if at least one activity resolves the intent with
	        	// MATCH_DEFAULT_ONLY, meaning it can be started as an implicit intent.
	        	if (manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) returnList.add(currentOption);
    		}
    	}
    	return returnList;
    }

/* Views Declarations, Definitions, and Other Utility Functions*/
    private class MenuListAdapter extends ArrayAdapter<MenuOption> {
        int mLayoutResourceId;
        Context mContext;
        ArrayList<MenuOption> mMenuOptions = null;
        
        public MenuListAdapter(Context context, int layoutResourceId, ArrayList<MenuOption> menuOptions) {
            super(context, layoutResourceId, menuOptions);
            this.mLayoutResourceId = layoutResourceId;
            this.mContext = context;
            this.mMenuOptions = menuOptions;            
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            TextView listText;
            ImageView rowIcon;

            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            // A new row is inflated on every call and convertView is not reused.
            row = inflater.inflate(mLayoutResourceId, parent, false);

            listText = (TextView) row.findViewById(R.id.list_item_text);
            rowIcon = (ImageView) row.findViewById(R.id.list_item_icon);

            MenuOption menuOption = mMenuOptions.get(position);
            listText.setText(menuOption.title);

            try {
            	// Bitmaps are cached by icon file name, so options that share an icon decode it
            	// once and later rows reuse it.
            	Bitmap icon = mListImageCache.get(menuOption.iconFilename);
            	if(icon==null) {
                    InputStream iconStream = mContext.getAssets().open(PATH_TO_MENU_ICONS + menuOption.iconFilename);
                    icon = BitmapFactory.decodeStream(iconStream);
                    iconStream.close();
                    mListImageCache.put(menuOption.iconFilename,  icon);
            	}
            	// decodeStream returns null for data it cannot decode. In that case the row keeps
            	// its default image.
            	if(icon!=null) rowIcon.setImageBitmap(icon);
            }
            catch(IOException e) {
            	// A missing icon asset is only logged, and the row is still returned with its
            	// text.
            	Log.w(LOG_TAG, "No icon found for list item. " + e.getLocalizedMessage());
            }

            return row;
        }
    }

}
