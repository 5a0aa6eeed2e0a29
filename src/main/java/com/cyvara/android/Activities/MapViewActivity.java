/*
 * Resolves a map from the incoming URI and immediately forwards to the map display, so this
 * activity acts as a redirect and shows nothing itself. onCreate first makes sure app data is
 * loaded. parseQueryOptions then reads the map oid from the first path segment and copies the
 * optional display flags into fields. getIntentToMapActivity writes those fields back onto the
 * map's own URI, together with the active object filters. If no map matches the oid, a
 * file-not-found dialog is shown instead and the activity stays open.
 */
package com.cyvara.android.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.PreloadedFile;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.Map;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.util.List;

public class MapViewActivity extends CyvaRaActivity {
    private static final boolean LOCAL_LOG = AppState.LOGGING;
    /**
     * Query keys that parseQueryOptions reads and getIntentToMapActivity writes again, so the
     * forwarded URI uses the same names.
     */
    public static final String DIRECTORY_BUTTON_ON_URI_PARAM = "directoryButtonOn";
    public static final String FLIP_ANIMATION_URI_PARAM = "flipAnimation";

    private final String LOG_TAG = "MAP VIEW ACTIVITY";
    private Map mMap;

    /**
     * These defaults hold whenever the matching query parameter is absent. The empty strings and
     * the zero id mean "not set", and in that case getIntentToMapActivity leaves the parameter
     * out.
     */
    private boolean mDirectoryButtonOn = true;
    private boolean mListSortButtonOn = true;
    private String mListSortOrder = "";
    private String mListSortOptions = "";
    private boolean mFlipAnimation = false;
    private boolean mSearchEnabled = true;
    private int mMapOid = 0;
    private int mPoiId = 0;
    private String mTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_view_activity);

        // Parsing and forwarding run only when no restart was triggered, because the map lookup
        // needs AppState.venue.
        if (!AppState.restartCyvaRaIfDataNotLoaded(this)) {
            parseQueryOptions(getIntent().getData());

            mMap = AppState.venue.findMapById(mMapOid);
            if (mMap == null) {
                PreloadedFile.showFileNotFoundDialog(this);
            } else {
                logPageViewInAnalytics("Map", "Oid: " + Integer.toString(mMapOid));
                startActivity(getIntentToMapActivity());
                // Finishing right after startActivity removes this redirect from the back stack,
                // so Back does not land on an empty screen.
                finish();
            }
        }
    }

    @Override
    protected void parseQueryOptions(Uri uri) {
        super.parseQueryOptions(uri);

        if (uri != null) {
            List<String> uriPathSegments = uri.getPathSegments();
            // The first path segment must be a numeric oid: an empty path or a non-numeric segment
            // throws here.
            mMapOid = Integer.parseInt(uriPathSegments.get(0));
            // Only a value that counts as a "NO" synonym turns the directory button off. Any other
            // value keeps the default true.
            if (uri.getQueryParameter(DIRECTORY_BUTTON_ON_URI_PARAM) != null && TWUtilities.isEqualToStringSynonymFor("NO", uri.getQueryParameter(DIRECTORY_BUTTON_ON_URI_PARAM))) {
                mDirectoryButtonOn = false;
            }
            if (uri.getQueryParameter(FLIP_ANIMATION_URI_PARAM) != null) {
                // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" gives
                // false.
                mFlipAnimation = Boolean.parseBoolean(uri.getQueryParameter(FLIP_ANIMATION_URI_PARAM));
            }
            if (uri.getQueryParameter("title") != null) {
                mTitle = uri.getQueryParameter("title");
            }
            if (uri.getQueryParameter("poiID") != null) {
                mPoiId = Integer.parseInt(uri.getQueryParameter("poiID"));
            }
            if (uri.getQueryParameter("sortOrderButtonOn") != null ) {
                mListSortButtonOn = Boolean.parseBoolean(uri.getQueryParameter("sortOrderButtonOn"));
            }
            if (uri.getQueryParameter("sortOrderOptions") != null) {
                mListSortOptions = uri.getQueryParameter("sortOrderOptions");
            }
            if (uri.getQueryParameter("sortOrder") != null) {
                mListSortOrder = uri.getQueryParameter("sortOrder");
            }
            String searchEnabledString = uri.getQueryParameter("searchEnabled");
            if (searchEnabledString != null) {
                // Unlike the directory flag, any value that is not a "YES" synonym turns search
                // off.
                mSearchEnabled = TWUtilities.isEqualToStringSynonymFor("YES", searchEnabledString);
            }
        }
    }

    private Intent getIntentToMapActivity() {
        Uri.Builder uriBuilder = mMap.getUriToMapActivity(mTitle);

        // The boolean flags are always written, even when they hold their defaults. Sort options,
        // sort order and POI id are written only when set.
        uriBuilder.appendQueryParameter(MapViewActivity.FLIP_ANIMATION_URI_PARAM, Boolean.toString(mFlipAnimation));
        uriBuilder.appendQueryParameter(MapViewActivity.DIRECTORY_BUTTON_ON_URI_PARAM, Boolean.toString(mDirectoryButtonOn));
        uriBuilder.appendQueryParameter("sortOrderButtonOn", Boolean.toString(mListSortButtonOn));
        if(!mListSortOptions.equals("")) {
            uriBuilder.appendQueryParameter("sortOrderOptions", mListSortOptions);
        }
        if (!mListSortOrder.equals("")) {
            uriBuilder.appendQueryParameter("sortOrder", mListSortOrder);
        }
        if (mPoiId != 0) {
            uriBuilder.appendQueryParameter("poiID", Integer.toString(mPoiId));
        }
        uriBuilder.appendQueryParameter("searchEnabled", Boolean.toString(mSearchEnabled));

        // Appends the current object filters so the map screen applies the same filtering as this
        // request.
        mVenueSpecificObjectFilterList.appendAllFilterParams(uriBuilder);

        return TWUtilities.getTWIntentForUri(uriBuilder.build());
    }

}
