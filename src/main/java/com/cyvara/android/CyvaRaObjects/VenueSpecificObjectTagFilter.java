/*
 * Accepts objects whose tags match the configured list under the given operator, and leaves the
 * matching itself to VenueSpecificObject.hasTagsInList. The URI parameter value is the
 * caller-supplied string, not something built from the tag list.
 */
package com.cyvara.android.CyvaRaObjects;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class VenueSpecificObjectTagFilter implements VenueSpecificObjectFilterList.VenueSpecificObjectFilter 
{
	private List<String> mFilterTagList = new ArrayList<String>();
	private VenueSpecificObject.FilterTagListOperator mFilterTagListOperator;
	private String mQueryParameterString = "";

	public VenueSpecificObjectTagFilter(List<String> filterTagList, VenueSpecificObject.FilterTagListOperator filterTagListOperator, String queryString)
	{
		this.mFilterTagList = filterTagList;
		this.mFilterTagListOperator = filterTagListOperator;
		this.mQueryParameterString = queryString;
	}
	
	public boolean objectDoesPassFilter(VenueSpecificObject vso) 
	{
		return vso.hasTagsInList(this.mFilterTagList, this.mFilterTagListOperator);
	}

	public void appendFilterParams(Uri.Builder uriBuilder) 
	{
		uriBuilder.appendQueryParameter("filterTags", this.mQueryParameterString);
	}
}
