/*
 * Keeps a fixed table of visual styles, finds one by its identifier, and applies it to views.
 * getCurrentStyle reads the stored identifier through UserPrefs and resolves it with getStyle,
 * which falls back to the first table entry. The returned Style sets a background, either an image
 * resource or a gradient, and recolors the text in a view tree. buildStyleList and
 * buildStyleIDList both walk STYLES in table order, so index i of one array matches index i of the
 * other.
 */
package com.hp.myroom.preferences;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.hp.myroom.R;
import com.hp.myroom.util.Constants;

public class StyleManager {

	/**
	 * Chooses which of the two background fields applyBgOnView reads.
	 */
	public enum BackgroundType {
		IMAGE,
		GRADIENT
	}

	public static class IconSet {
		public int resChat, resContent, resPeople, resQA, resCamera;
		public IconSet(int resIdChat, int resIdContent, int resIdPeople, int resIdQA, int resIdCamera) {
			resChat = resIdChat;
			resContent = resIdContent;
			resPeople = resIdPeople;
			resQA = resIdQA;
			resCamera = resIdCamera;
		}
	}
	
	/**
	 * Icon sets are shared instances, so changing a public field of ICONSET2 changes it for every
	 * style that uses it.
	 */
	private static IconSet ICONSET1 = new IconSet(R.drawable.icon_chat, R.drawable.icon_content, R.drawable.icon_people, 
					R.drawable.icon_qa, R.drawable.icon_camera);
	private static IconSet ICONSET2 = new IconSet(R.drawable.icon_chat_2, R.drawable.icon_content_2, R.drawable.icon_people_2, 
					R.drawable.icon_qa_2, R.drawable.icon_camera_2);

	/**
	 * Table order sets the order of both built lists, and entry 0 is what getStyle returns for an
	 * unknown or empty id. Every entry here uses an image background, white text and ICONSET1 or
	 * ICONSET2.
	 */
	public static Style[] STYLES = new Style[] {
		new Style(Constants.STYLE_DEFAULT, R.string.bg_default, R.drawable.bg_default, Color.WHITE, ICONSET1), 
		
		new Style(Constants.STYLE_BLUE, R.string.bg_blue, R.drawable.bg_blue, Color.WHITE, ICONSET2),
		new Style(Constants.STYLE_GREEN, R.string.bg_green,  R.drawable.bg_green, Color.WHITE, ICONSET2),
		new Style(Constants.STYLE_ORANGE, R.string.bg_orange,  R.drawable.bg_orange, Color.WHITE, ICONSET2),
		new Style(Constants.STYLE_PLUM, R.string.bg_plum, R.drawable.bg_plum, Color.WHITE, ICONSET2),
		new Style(Constants.STYLE_RED, R.string.bg_red, R.drawable.bg_red, Color.WHITE, ICONSET2),
	};

	public static class Style {
		private String _id;
		private int _nameResId;
		private BackgroundType _bgType;
		private int _bgImageResId;
		private GradientDrawable _bgGradient;
		private int _textColor;
		private IconSet _iconSet;
		
		/**
		 * Image constructor: _bgGradient stays null, so getBgGradient returns null for these
		 * styles.
		 */
		public Style(String id, int nameResId, int bgImageResId, int textColor, IconSet icons) {
			_id = id;
			_nameResId = nameResId;
			_bgType = BackgroundType.IMAGE;
			_bgImageResId = bgImageResId;
			_textColor = textColor;
			_iconSet = icons;
		}
		
		/**
		 * Gradient constructor: _bgImageResId stays 0.
		 */
		public Style(String id, int nameResId, GradientDrawable bgGradient, int textColor, IconSet icons) {
			_id = id;
			_nameResId = nameResId;
			_bgType = BackgroundType.GRADIENT;
			_bgGradient = bgGradient;
			_textColor = textColor;
			_iconSet = icons;
		}

		public String getID() {
			return _id;
		}

		public int getNameResourceID() {
			return _nameResId;
		}

		public BackgroundType getBgType() {
			return _bgType;
		}
		
		public int getBgImageResId() {
			return _bgImageResId;
		}

		public GradientDrawable getBgGradient() {
			return _bgGradient;
		}

		public int getTextColor() {
			return _textColor;
		}

		public IconSet getIconSet() {
			return _iconSet;
		}
		
		/**
		 * Replaces the view's current background. In the gradient case the same GradientDrawable
		 * instance goes on every view styled with it.
		 */
		public void applyBgOnView(View v) {
			if (_bgType == BackgroundType.IMAGE) {
				v.setBackgroundResource(_bgImageResId);
			}
			else {
				v.setBackground(_bgGradient);
			}
		}
		
		/**
		 * Styles only the first child of the activity's content frame, which is the layout given
		 * to setContentView. It returns null if no content has been set yet, so call it after
		 * setContentView.
		 */
		public ViewGroup applyStyleOnActivity(Activity a) {
			ViewGroup contentView = (ViewGroup)a.findViewById(android.R.id.content);

			ViewGroup rootView = null;
			if (contentView.getChildCount() == 0)
				return rootView;
			rootView = (ViewGroup)contentView.getChildAt(0);

			applyBgOnView(rootView);
			applyTextColorToChildren(rootView);
			return rootView;
		}
		
		public void applyTextColor(TextView tv) {
			tv.setTextColor(_textColor);
			tv.setLinkTextColor(_textColor);
		}
		
		/**
		 * Walks the tree depth-first. EditText is a TextView subclass, so the skip test must come
		 * before the TextView branch or input fields would be recolored. A Spinner is a ViewGroup,
		 * and skipping it also keeps its item views untouched.
		 */
		public void applyTextColorToChildren(ViewGroup v) {
			int count = v.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = v.getChildAt(i);
				if ((child instanceof EditText) || (child instanceof Spinner))
					continue;
				if (child instanceof TextView) {
					TextView tv = (TextView)child;
					applyTextColor(tv);
				}
				else if (child instanceof ViewGroup) {
					applyTextColorToChildren((ViewGroup)child);
				}
			}
		}

		/**
		 * Precondition: the view's background must be a GradientDrawable. Any other drawable
		 * throws ClassCastException, and a null background throws NullPointerException. setStroke
		 * takes the width in pixels.
		 */
		public void applyStrokeColor(View v, int width) {
			GradientDrawable d = (GradientDrawable)v.getBackground();
			d.setStroke(width, _textColor);
		}
		
		@Override
		public String toString() {
			return _id;
		}
	}
	
	/**
	 * Returns the localized display names, in the same order as buildStyleIDList.
	 */
	public static String[] buildStyleList(Context ctx) {
		String[] retVal = new String[STYLES.length];
		
		for (int i=0;i<STYLES.length;i++) {
			retVal[i] = ctx.getResources().getString(STYLES[i]._nameResId);
		}

		return retVal;
	}
	
	public static String[] buildStyleIDList() {
		String[] retVal = new String[STYLES.length];
		
		for (int i=0;i<STYLES.length;i++) {
			retVal[i] = STYLES[i]._id;
		}

		return retVal;
	}
	
	/**
	 * A null id never matches, because equals(null) is false. It falls back like any unknown id,
	 * and so does the empty string UserPrefs returns when nothing is stored.
	 */
	public static Style getStyle(String styleId) {
		for (Style s : STYLES) {
			if (s.getID().equals(styleId))
				return s;
		}
		// no matching style. Return first one
		return STYLES[0];
	}

	/**
	 * Builds a new UserPrefs on each call, so it reads the id as last committed.
	 */
	public static Style getCurrentStyle(Context ctx) {
		UserPrefs pref = new UserPrefs(ctx);
		String styleId = pref.getStyleIdentifier();
		return getStyle(styleId);
	}
}
