/*
 * Preference category header that recolors its title with the current style's text color each time
 * its view is built.
 */
package com.hp.myroom.preferences;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ColoredPrefCategory extends PreferenceCategory
{

	public ColoredPrefCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColoredPrefCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColoredPrefCategory(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// The cast assumes the default category view is a TextView; any other view type throws
		// ClassCastException here.
		TextView tv = (TextView) super.onCreateView(parent);
		
		StyleManager.Style style = 
				StyleManager.getCurrentStyle(getContext());
		
		style.applyTextColor(tv);
		
		return tv;
	}
}
