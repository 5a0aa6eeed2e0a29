/*
 * Horizontally scrolling strip of thumbnails, inflated from a layout and filled by setImages from
 * a list of object links. Each image file link becomes a fixed-width ImageView holding a
 * subsampled bitmap, which can be clickable to open the full image through an app URI intent.
 * setImages sums the pixel width the thumbnails take, and onSizeChanged uses that sum to center
 * the row when it is narrower than the view. unbindDrawables recycles the thumbnail bitmaps, so
 * call it only once the strip will no longer be drawn.
 */
package com.cyvara.android.Views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.ObjectLink;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.util.List;

public class HeaderImagesScrollingView extends HorizontalScrollView {

	private static String LOG_TAG = "HeaderImagesScrollingView";
	
	/**
	 * Pixel width of the added thumbnails including their left and right margins; compared with
	 * the view width in onSizeChanged.
	 */
	private int mTotalImageWidth;
	
	public HeaderImagesScrollingView(Context context, AttributeSet attr) {
		super(context, attr);
		
		mTotalImageWidth = 0;
		
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Inflates into this view itself, so the linear layout found later by id lives inside this
		// scroll view.
		if (li != null) {
			li.inflate(R.layout.header_images_scrolling_view, this); 
		}
	}	
	
	/**
	 * Only file links whose object is an image are shown; other links are skipped and add no
	 * width. New views are appended to the layout's existing children while the width total
	 * restarts at zero.
	 */
	public void setImages(List<ObjectLink> imageObjectLinks) {
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.horizontal_scroll_view_linear_layout);
		
		mTotalImageWidth = 0;
		
        for (final ObjectLink imageLink : imageObjectLinks) {
        	
        	// process the object links that are images. They must be TWFile, and the linkedObject must be an Image
        	if (imageLink.linkedObjectIsImage() && (imageLink.mObjectLinkType == ObjectLink.ObjectLinkType.ObjectLinkType_File)) {
        		Bitmap image = this.getThumbnailImageAsBitmapFromObjectLink(imageLink);
        		
        		// Converts dp to pixels: at a density of 2.0, the 75 dp width becomes 150 px, the
        		// 10 dp side margins 20 px, and the 5 dp top and bottom margins 10 px.
        		int imageWidth = (int)TypedValue.applyDimension(
        				TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()
        				);
        		int lrPadding = (int)TypedValue.applyDimension(
        				TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()
        				);
        		int tbPadding = (int)TypedValue.applyDimension(
        				TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()
        				);
        		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth,FrameLayout.LayoutParams.MATCH_PARENT);
				imageParams.setMargins(lrPadding, tbPadding, lrPadding, tbPadding);
				
				ImageView imageView = new ImageView(this.getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setLayoutParams(imageParams);
				imageView.setImageBitmap(image);
				linearLayout.addView(imageView);
				
				// set the listener to view the image:
				if (this.objectLinkCanBeClicked(imageLink)) {
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Both values are percent-encoded so a name or title containing spaces
							// or '&' cannot break the query; for example, a title of A&B becomes
							// A%26B.
							String urlString = "cyvara://image?file="+Uri.encode(imageLink.mLinkedObject)+"&title="+Uri.encode(imageLink.mTitle);
							Uri url = Uri.parse(urlString);
							Intent twImageIntent = TWUtilities.getTWIntentForUri(url);
							getContext().startActivity(twImageIntent);
						}
					});
				}
				// add the size so far, with left/right margins:
				mTotalImageWidth += (imageWidth + 2*lrPadding);
        	}
        }
	}
	
	/**
	 * Clickable when the link is meant for the app's own viewer or is flagged clickable.
	 */
	private boolean objectLinkCanBeClicked(ObjectLink objectLink) {
		return ((objectLink.mObjectLinkViewer == ObjectLink.ObjectLinkViewer.ObjectLinkViewer_CyvaRa) || objectLink.mClickable);
	}
	
	/**
	 * Returns null when the link is not a file or has no image; the ImageView then shows nothing
	 * but still takes its width.
	 */
	private Bitmap getThumbnailImageAsBitmapFromObjectLink(ObjectLink objectLink) {
		Bitmap theImage = null;
		
		// get the image
		if (objectLink.mObjectLinkType == ObjectLink.ObjectLinkType.ObjectLinkType_File) {
			TWImage currentImage = objectLink.getLinkedObjectAsImage();
			if (currentImage != null) {
				// we will get lower resolution for thumbnails:
				BitmapFactory.Options newSize = new BitmapFactory.Options();
				// Asks the decoder for a subsampled bitmap instead of full resolution, cutting
				// memory use for small thumbnails.
				newSize.inSampleSize = 6;
				
				// now get the image with those options (which .getImageAsBitmapWithOptions does for us)
				theImage = currentImage.getImageAsBitmapWithOptions(newSize);
			}
		}
		return theImage;
	}
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
      super.onSizeChanged(w, h, oldw, oldh);
      
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.horizontal_scroll_view_linear_layout);
      
      
      // if the images do not fill the entire horizontal scroll view, then view should be centered:
      int scrollViewWidth = this.getWidth();
      // For example, 570 px of thumbnails in a 1080 px wide view get centered, while 1200 px keep
      // the layout's gravity and scroll.
      if (scrollViewWidth > mTotalImageWidth) {
    	  // The cast holds because the layout's parent is this HorizontalScrollView, which is a
    	  // FrameLayout.
    	  FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
		  layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		  linearLayout.setLayoutParams(layoutParams);
      }
    }
    
    public void unbindDrawables() {
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.horizontal_scroll_view_linear_layout);

		// unbind the background drawable, if it exists:
		if (linearLayout.getBackground() != null) {
			linearLayout.getBackground().setCallback(null);
		}

		// now unbind all the image views:
		for (int i = 0; i < linearLayout.getChildCount(); ++i) {
			// The cast expects every child to be an ImageView, as setImages adds.
			ImageView view = (ImageView)linearLayout.getChildAt(i);
			Drawable potentialBitmapDrawable = view.getDrawable();
			if (potentialBitmapDrawable instanceof BitmapDrawable) {
				BitmapDrawable bmDrawable = (BitmapDrawable)potentialBitmapDrawable;
				Bitmap theBitmap = bmDrawable.getBitmap();
				// Frees the pixel memory at once; the bitmap cannot be drawn again afterwards.
				theBitmap.recycle();          	
			}	
        }
	}
}
