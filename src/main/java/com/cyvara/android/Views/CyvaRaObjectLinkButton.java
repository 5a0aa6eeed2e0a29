/*
 * Renders a full-width link button with a title and an optional scaled icon, and opens its URL
 * when tapped. The constructor sizes and styles the button, then picks its background. With an
 * icon, setButtonIcon layers the icon over the shared background drawable and derives the left
 * padding from the icon's width; without one, the plain background and a fixed padding are used.
 * setTextAndPadding must run after the background is chosen because it applies mLeftPadding. A
 * click turns a "cyvara" scheme URI into an internal intent, logs an analytics event and starts
 * the activity.
 */
package com.cyvara.android.Views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

public class CyvaRaObjectLinkButton extends Button {

	protected Bitmap mIcon;
	protected String mUrlString = "";
	protected String mTitle = "";

	private int mLeftPadding = 0;
	private int mRightPadding = 0;

	public CyvaRaObjectLinkButton(Context context, String title, Bitmap icon, String urlString) {
		super(context);

		mTitle = title;
		mIcon = icon;
		mUrlString = urlString;

		// Sizes are given in dp and converted to pixels for the current display, so the 40dp
		// height scales with screen density.
		int objectLinkViewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		mRightPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

		// create the layout params and add them to the button
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, objectLinkViewHeight);
		int margins = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		params.setMargins(0, margins, 0, margins);
		setLayoutParams(params); 

		setGravity( Gravity.CENTER_VERTICAL | Gravity.LEFT);

		setTextAppearance(context, R.style.boldText);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		setTextColor(getResources().getColor(R.color.TW_Object_Link_Text_Color));

		// setButtonIcon sets mLeftPadding, so this branch has to run before setTextAndPadding
		// below.
		if (mIcon != null) {
			setButtonIcon();
		}
		else {
			// no icon, just use base button background style
			mLeftPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			LayerDrawable buttonBackground = (LayerDrawable)context.getResources().getDrawable(R.drawable.object_link_button);
			setBackgroundDrawable(buttonBackground);
		}

		setTextAndPadding(mTitle);

		// add listener
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// open related content
				Uri uri = Uri.parse(mUrlString);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				
				// get the internal cyvara intent if this is a link to an internal object
				if (uri.getScheme().equals("cyvara")) {
					intent = TWUtilities.getTWIntentForUri(uri);
				}
				
				// log an analytics event
				AnalyticsManager.countEvent("Object Link", "Clicked", mUrlString);
				
				// launch the intent
				getContext().startActivity(intent);
			}
		});
	}

	public void setTextAndPadding(String text) {
		// truncate string if 50 characters or longer
		if (text.length() >= 50) {
			// For example, a 60-character title keeps its first 47 characters plus "...", giving
			// 50. A title of exactly 50 characters is also cut to 47 plus the ellipsis.
			text = text.substring(0, 47) + "...";
		}

		setText(text);
		// Vertical padding is zero because the gravity set in the constructor centres the text
		// vertically.
		setPadding(mLeftPadding, 0, mRightPadding, 0);
	}

	protected void setButtonIcon() {
		LayerDrawable buttonBackground = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.object_link_button);
		Drawable[] layers = new Drawable[2];
		layers[0] = buttonBackground;

		BitmapDrawable buttonIcon = getScaledIconBitmapDrawableForButton(mIcon);

		buttonIcon.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		layers[1] = buttonIcon;

		LayerDrawable buttonBackgroundPlusIcon = new LayerDrawable (layers);
		// Layer 1 is the icon, inset 20 raw pixels from the left edge of the background.
		buttonBackgroundPlusIcon.setLayerInset(1, 20, 0, 0, 0);

		// Padding places the text after the icon: 20px inset, plus the icon width, plus an 8px
		// gap. For example, a 120px-wide icon gives 148. These are raw pixels, unlike the
		// dp-converted right padding.
		mLeftPadding = 20 + buttonIcon.getIntrinsicWidth() + 8;

		setBackgroundDrawable(buttonBackgroundPlusIcon);
	}

	private BitmapDrawable getScaledIconBitmapDrawableForButton(Bitmap originalIcon) {
		int maxButtonImageViewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		// Width is scaled so the aspect ratio is kept at the 60dp target height. At density 2 the
		// height is 120px, so a 30x60 icon becomes 120x240.
		int maxButtonImageViewWidth = (int) ((maxButtonImageViewHeight / (float)originalIcon.getHeight()) * originalIcon.getWidth());
		Bitmap scaledIconBitmap = Bitmap.createScaledBitmap (originalIcon, maxButtonImageViewWidth, maxButtonImageViewHeight, true);
		return new BitmapDrawable(scaledIconBitmap);
	}

}
