/*
 * Installs a focus listener that asks the input method manager to hide the soft keyboard for the
 * field's window.
 */
package com.hp.myroom.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextUtils {
	/**
	 * Hides the soft keyboard when the field loses focus.
	 */
	public static void hideKeyboardOnDefocus(EditText editText) {
		// This replaces any focus listener the field already had.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
	}
}
