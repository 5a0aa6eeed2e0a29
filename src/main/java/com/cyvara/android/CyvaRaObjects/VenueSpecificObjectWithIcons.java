/*
 * Holds five icon images read from JSON and resolves each one through fallbacks. The order is the
 * object's own image, then for some kinds the base icon, then the same getter on the parent from
 * getIconHierarchyParent, which subclasses define. Each lookup recurses up that parent chain until
 * an image is found or no parent remains.
 */
package com.cyvara.android.CyvaRaObjects;

import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import org.json.JSONObject;

public abstract class VenueSpecificObjectWithIcons extends VenueSpecificObject
{
	private static final String DEFAULT_MAP_PIN_IMAGE_FILENAME = "Default_MapIcon.png";
	
	protected TWImage mListIconImage;
	protected TWImage mMapPinImage;
	protected TWImage mIconImage;
	protected TWImage mDetailIconImage;
	protected TWImage mSoloMapIcon;


	protected VenueSpecificObjectWithIcons()
	{
		
	}
	
	public VenueSpecificObjectWithIcons(JSONObject jsonObject)
	{
		super(jsonObject);
		CyvaRaJSONObject twJSON = new CyvaRaJSONObject(jsonObject);
	    // The getters below treat any of these fields that is null as unset and fall back.
	    mListIconImage = TWImage.initWithFilename(twJSON.getString("list_icon"), true);
	    mMapPinImage = TWImage.initWithFilename(twJSON.getString("map_icon"), true);
	    mIconImage = TWImage.initWithFilename(twJSON.getString("base_icon"), true);
	    mDetailIconImage = TWImage.initWithFilename(twJSON.getString("detail_icon"), true);
	    mSoloMapIcon = TWImage.initWithFilename(twJSON.getString("solo_map_icon"), true);
	}
	
	public TWImage getIconImage()
	{
		// Uses only the base icon, searching up the parents, and returns null if no object in the
		// chain has one.
		TWImage toRet = null;
		if (this.mIconImage != null)
			toRet = this.mIconImage;
		else
		{
			if (this.getIconHierarchyParent() != null)
			{
				toRet = this.getIconHierarchyParent().getIconImage();
			}
			else
			{
				toRet = null;
			}
		}
		return toRet;
	}
	
	public TWImage getMapPinImage()
	{
		// The order is map_icon, base_icon, the parent's map pin, then a default pin from
		// CommonFiles. Because the parent applies the same order, a parent's base icon outranks
		// the default. The default is used only when no object in the chain has either image.
		TWImage toRet = null;
		if (this.mMapPinImage != null)
		{
			toRet = this.mMapPinImage;
		}
		// *** Ones below are fallbacks.
		else if (this.mIconImage != null)
		{
			// Fall back on mIconImage.
			toRet = this.mIconImage;
		}
		else if (this.getIconHierarchyParent() != null)
		{
			// If we don't have anything specified explicitly, the parent object will.
			toRet = this.getIconHierarchyParent().getMapPinImage();
		}
		else 
		{
			// Default, no custom map icon set.
			toRet = TWImage.initWithFullInternalStoragePath(DEFAULT_MAP_PIN_IMAGE_FILENAME, "CommonFiles/" + DEFAULT_MAP_PIN_IMAGE_FILENAME);
		}
		return toRet;
	}
	
	public TWImage getListIconImage()
	{
		// Same order as the map pin but with no default: this returns null when nothing in the
		// chain has a list icon or a base icon.
		TWImage toRet = null;
		if (this.mListIconImage != null)
		{
			toRet = this.mListIconImage;
		}
		else if (this.mIconImage != null)
		{
			toRet = this.mIconImage;
		}
		else if (this.getIconHierarchyParent() != null)
		{
			toRet = this.getIconHierarchyParent().getListIconImage();
		}
		return toRet;
	}
	
	public TWImage getDetailIconImage()
	{
		// Resolved like the list icon, with detail_icon first and null as the result when the
		// chain has nothing.
		TWImage toRet = null;
		if (this.mDetailIconImage != null)
		{
			toRet = this.mDetailIconImage;
		}
		else if (this.mIconImage != null)
		{
			toRet = this.mIconImage;
		}
		else if (this.getIconHierarchyParent() != null)
		{
			toRet = this.getIconHierarchyParent().getDetailIconImage();
		}
		return toRet;
	}
	
	public TWImage getSoloMapIconImage()
	{
		// Never falls back on the base icon; only solo_map_icon values along the parent chain
		// count.
		TWImage toRet = null;
		if (this.mSoloMapIcon != null)
		{
			toRet = this.mSoloMapIcon;
		}
		else if (this.getIconHierarchyParent() != null)
		{
			toRet = this.getIconHierarchyParent().getSoloMapIconImage();
		}
		return toRet;
	}
	
	/**
	 * Returning null ends every fallback chain. A parent chain that loops back on itself would
	 * make the getters recurse until the stack overflows.
	 */
	public abstract VenueSpecificObjectWithIcons getIconHierarchyParent(); 
}
