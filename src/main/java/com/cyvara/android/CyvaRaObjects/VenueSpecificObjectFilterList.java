/*
 * Combines any number of object filters. A list is narrowed to the objects that every filter
 * accepts, and a URI builder receives each filter's query parameters in the order the filters were
 * added. With no filters, every object passes and no parameters are added.
 */
package com.cyvara.android.CyvaRaObjects;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class VenueSpecificObjectFilterList 
{
	public interface VenueSpecificObjectFilter
	{
		public boolean objectDoesPassFilter(VenueSpecificObject vso);
		public void appendFilterParams(Uri.Builder uriBuilder);
	}

	private List<VenueSpecificObjectFilter> mFilterList = new ArrayList<VenueSpecificObjectFilter>();

	public VenueSpecificObjectFilterList()
	{

	}

	public VenueSpecificObjectFilterList(List<VenueSpecificObjectFilter> filterList)
	{
		// The given list is stored by reference, so later addFilter calls add to the caller's
		// list.
		this.mFilterList = filterList;
	}
	
	public void addFilter(VenueSpecificObjectFilter filter)
	{
		this.mFilterList.add(filter);
	}

	// Keeps only the objects that pass every filter
	public List<? extends VenueSpecificObject> listByFilteringList(List<? extends VenueSpecificObject> listToFilter)
	{
		List<VenueSpecificObject> newList = new ArrayList<VenueSpecificObject>();
		for (VenueSpecificObject vso : listToFilter)
		{ 
			boolean doesVSOPass = true;
			// There is no early exit: each filter is still asked after one has rejected the
			// object, and the result is the AND of all answers.
			for (VenueSpecificObjectFilter filter : this.mFilterList)
			{
				if (!filter.objectDoesPassFilter(vso))
					doesVSOPass = false;
			}
			if (doesVSOPass)
				newList.add(vso);			
		}
		//
		return newList;
	}
	
	public void appendAllFilterParams(Uri.Builder uriBuilder)
	{
		for (VenueSpecificObjectFilter filter : mFilterList)
		{
			filter.appendFilterParams(uriBuilder);
		}
	}
}
