/*
 * Hides objects by their place in the parent/child tree using four independent flags; an object
 * passes only if no enabled flag matches it. The same four flags are sent as true/false query
 * parameters.
 */
package com.cyvara.android.CyvaRaObjects;

import android.net.Uri;

public class VenueSpecificObjectHierarchyFilter implements VenueSpecificObjectFilterList.VenueSpecificObjectFilter 
{
	private boolean mFilterHideChildren = false;
	private boolean mFilterHideOrphans = false;
	private boolean mFilterHideParents = false;
	private boolean mFilterHideChildless = false;
	
	public VenueSpecificObjectHierarchyFilter(boolean hideChildren, boolean hideOrphans, boolean hideParents, boolean hideChildless)
	{
		this.mFilterHideChildren = hideChildren;
		this.mFilterHideOrphans = hideOrphans;
		this.mFilterHideParents = hideParents;
		this.mFilterHideChildless = hideChildless;
	}
	
    public boolean objectDoesPassFilter(VenueSpecificObject vso) 
    {
    	// A null children array counts as childless. Setting hideParents with hideChildless, or
    	// hideChildren with hideOrphans, rejects every object. Example: with only hideChildren and
    	// hideChildless set, a leaf that has a parent fails, while a root with two children
    	// passes.
    	return  (!(this.mFilterHideChildren && (vso.mParent != null))) && 
    		    (!(this.mFilterHideParents && ((vso.mChildrenArray != null) && (vso.mChildrenArray.size() >= 1)))) &&
    		    (!(this.mFilterHideOrphans && (vso.mParent == null))) &&
		    	(!(this.mFilterHideChildless && ((vso.mChildrenArray == null) || (vso.mChildrenArray.size() <= 0))));

    }

	public void appendFilterParams(Uri.Builder uriBuilder) 
	{
		// All four parameters are appended each time, including those that are false.
		uriBuilder.appendQueryParameter("hideChildren", Boolean.toString(this.mFilterHideChildren));
		uriBuilder.appendQueryParameter("hideOrphans", Boolean.toString(this.mFilterHideOrphans));
		uriBuilder.appendQueryParameter("hideParents", Boolean.toString(this.mFilterHideParents));
		uriBuilder.appendQueryParameter("hideChildless", Boolean.toString(this.mFilterHideChildless));		
	}
}
