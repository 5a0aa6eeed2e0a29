/*
 * Builds a vertical list of link buttons grouped under bold black section headers, for use in a
 * parent that fills the width. The constructor fixes the list's own width and margins.
 * setUpSectionsAndButtons walks two parallel lists, skips groups with no buttons and leaves out a
 * blank header only at index 0. addSectionAndButtons appends one header and its buttons after
 * whatever is already shown.
 */
package com.cyvara.android.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvara.android.R;

import java.util.List;

public class CyvaRaActionLinkList extends LinearLayout {

	public CyvaRaActionLinkList(Context context) {
		super(context);
		this.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.VERTICAL);
		
		// getLayoutParams returns the params set just above, so setting margins here changes them
		// in place; for example, at a density of 2.0 the sides become 60px and the bottom 30px,
		// with the cast cutting off any fraction.
		LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams)this.getLayoutParams();
		int left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		int top = 0;
		int right = left;
		int bottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		parameters.setMargins(left, top, right, bottom);
	}
	
	// sections and button lists are parallel lists: buttons.get(i) belongs to sections.get(i)
	public void setUpSectionsAndButtons(List<String> sections, List<List<CyvaRaObjectLinkButton>> buttons) {
		String currentSection;
		
		// The loop is bounded by buttons, so sections must have at least as many entries, each
		// non-null, or get and equals throw.
		for (int i = 0; i < buttons.size(); ++i) {
			
			List<CyvaRaObjectLinkButton> currentCyvaRaObjectLinkButtons = buttons.get(i);
			
			if (currentCyvaRaObjectLinkButtons.size() < 1) {	// skip the sections with no buttons
				continue;
			}
			// the section header is left out only for a blank first section
			currentSection = sections.get(i);
			// For example, a blank name at index 0 adds no header, but a blank name at index 1
			// still adds an empty header with its 10dp margins.
			if (!currentSection.equals("") || (i != 0)) {	// if the section has content OR it is not the FIRST section, then show the section header
				CyvaRaObjectLinkSection section = new CyvaRaObjectLinkSection(getContext(), currentSection);
				this.addView(section);
			}
			
			for (CyvaRaObjectLinkButton currentCyvaRaObjectLinkButton : currentCyvaRaObjectLinkButtons) {
				this.addView(currentCyvaRaObjectLinkButton);
			}

		}
	}
	
	/**
	 * Unlike setUpSectionsAndButtons, a header is always added, even for a blank name or an empty
	 * button list; repeated calls keep appending.
	 */
	public void addSectionAndButtons(String section, List<CyvaRaObjectLinkButton> buttons) {
		CyvaRaObjectLinkSection view = new CyvaRaObjectLinkSection(getContext(), section);
		this.addView(view);
		
		for (CyvaRaObjectLinkButton button : buttons) {
			this.addView(button);
		}
	}
	
	/**
	 * Section header: wraps its text, with 10dp of space above and below.
	 */
	private class CyvaRaObjectLinkSection extends TextView {
		public CyvaRaObjectLinkSection(Context context, String sectionName) {
			super(context);
			
			LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			int top = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			int bottom = top;
			parameters.setMargins(0, top, 0, bottom);
			this.setLayoutParams(parameters);
			
			this.setText(sectionName);
			// The style is applied first, so the size and color set after it take precedence over
			// any in the style.
			this.setTextAppearance(context, R.style.boldText);
			this.setTextSize(18);
			this.setTextColor(Color.BLACK);
		}
	}

}
