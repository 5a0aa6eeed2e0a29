package com.cyvara.android.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Object link button that performs a custom action on click instead of opening a link.
 */
public class CyvaRaRelatedActionButton extends CyvaRaObjectLinkButton {
	
	public CyvaRaRelatedActionButton(Context context, String title, Bitmap icon, View.OnClickListener onClickListener) {
		super(context, title, icon, "");
		setOnClickListener(onClickListener);
	}

}
