/*
 * Keeps only objects whose GUID AppState reports as a favorite, and adds filter=favorites to a
 * request URI being built.
 */
package com.cyvara.android.CyvaRaObjects;

import android.net.Uri;

import com.cyvara.android.AppState;

public class VenueSpecificObjectFavoritesFilter implements VenueSpecificObjectFilterList.VenueSpecificObjectFilter 
{
	private String FAVORITES_URI_QUERY_PARAMETER_STRING = "favorites";

	public boolean objectDoesPassFilter(VenueSpecificObject vso) 
	{
		return AppState.isFavoriteObject(vso.getGuid());
	}
	

	public void appendFilterParams(Uri.Builder uriBuilder) 
	{
		uriBuilder.appendQueryParameter("filter", FAVORITES_URI_QUERY_PARAMETER_STRING);
	}
}
