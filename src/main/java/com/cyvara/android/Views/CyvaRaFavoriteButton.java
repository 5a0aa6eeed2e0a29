/*
 * Toggle button that shows and changes whether a venue-specific object is a favorite, switching
 * between an on and an off icon and label. The constructor loads both bitmaps, trying a filename
 * lookup before a fixed internal-storage path, then reads the object's current state. Each tap
 * writes the opposite state to the object and keeps the local flag in step.
 */
package com.cyvara.android.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.VenueSpecificObject;

public class CyvaRaFavoriteButton extends CyvaRaObjectLinkButton  {

	private Bitmap mSelectedIcon;
	private Bitmap mUnselectedIcon;
	/**
	 * Mirrors the object's favorite state; the click handler toggles this flag.
	 */
	private boolean mIsSelected = false;
	private VenueSpecificObject mVenueSpecificObject;
	
	public CyvaRaFavoriteButton(Context context, VenueSpecificObject vsObject) {
		super(context, "Add as Favorite", null, "");
		
		mVenueSpecificObject = vsObject;
		
		// One of the two lookups must yield an image, since a null from the fallback would fail on
		// getImageAsBitmap.
		TWImage selectedImage = TWImage.initWithFilename("favorite-on.png", true); // first try by filename
		if (selectedImage == null) {
			// otherwise load it from internal storage
			selectedImage = TWImage.initWithFullInternalStoragePath("favorite-on.png", "CommonFiles/favorite-on.png");
		}
		mSelectedIcon = selectedImage.getImageAsBitmap();

		TWImage unSelectedImage = TWImage.initWithFilename("favorite-off.png", true); // first try by filename
		if (unSelectedImage == null) {
			// otherwise load it from internal storage
			unSelectedImage = TWImage.initWithFullInternalStoragePath("favorite-off.png", "CommonFiles/favorite-off.png");
		}
		mUnselectedIcon = unSelectedImage.getImageAsBitmap();
		
		// Must run after both bitmaps are loaded, because it picks one of them for the icon.
		this.loadIsSelected();
		
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// setIsSelected never updates mIsSelected, so the next line keeps it in step. For
				// example, from false, the object is marked favorite, the on icon and "Favorited.
				// Tap to Remove." are shown, and the flag becomes true.
				CyvaRaFavoriteButton.this.setIsSelected(CyvaRaFavoriteButton.this.mIsSelected ? false : true);
				CyvaRaFavoriteButton.this.mIsSelected = !CyvaRaFavoriteButton.this.mIsSelected;
			}
		});
	}
	
	/**
	 * Reads state from the object without writing it back, unlike setIsSelected.
	 */
	private void loadIsSelected() {
		if (mVenueSpecificObject.isFavorite()) {
			mIcon = mSelectedIcon;
			this.setButtonIcon();
			this.setTextAndPadding("Favorited. Tap to Remove.");
			mIsSelected = true;
		} else {
			mIcon = mUnselectedIcon;
			this.setButtonIcon();
			this.setTextAndPadding("Add as Favorite");
			mIsSelected = false;
		}
	}
	
	private void setIsSelected(boolean isFavorite) {
		mVenueSpecificObject.setIsFavorite(isFavorite);
		if (isFavorite) {
			mIcon = mSelectedIcon;
			this.setButtonIcon();
			this.setTextAndPadding("Favorited. Tap to Remove.");
		} else {
			mIcon = mUnselectedIcon;
			this.setButtonIcon();
			this.setTextAndPadding("Add as Favorite");
		}
	}
}
