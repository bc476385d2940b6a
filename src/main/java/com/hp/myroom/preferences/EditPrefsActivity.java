/*
 * Starts the preferences screen for a result and, on first creation only, puts a PrefsFragment in
 * the window's content area, so the activity needs no layout of its own.
 */
package com.hp.myroom.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.myroom.util.Constants;

/**
 * Hosts the settings screen (PrefsFragment). Callers get onActivityResult with request code 5002
 * when it closes, and reload what UserPrefs holds.
 */
public class EditPrefsActivity extends Activity
{
    public static void show(Activity activity)
    {
        Intent intent = new Intent(activity, EditPrefsActivity.class);
        // The request code lets the caller's onActivityResult tell this return apart from others.
        activity.startActivityForResult(intent, Constants.REQCODE_EDITPREFS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefsFragment())
                    .commit();
        }
    }
}
