/*
 * Room settings screen that also lets the user pick a visual style and restyles itself at once.
 * onCreate loads the preference XML, fills the style list, selects the current style and registers
 * a listener. onCreateView applies the current style and keeps the root view, which the listener
 * restyles whenever the style preference changes.
 */
package com.hp.myroom.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.myroom.R;

public class PrefsFragment extends PreferenceFragment
{
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
     * variable would be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener _listener;
    private ViewGroup _mainGroup;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.roompreferences);

        //
        // Style picker
        //
        ListPreference stylePref = (ListPreference) findPreference(UserPrefs.PREF_STYLEID);

        String[] styleNames = StyleManager.buildStyleList(getActivity());

        String[] styleIDs = StyleManager.buildStyleIDList();

        stylePref.setEntries(styleNames);

        stylePref.setEntryValues(styleIDs);
        
        StyleManager.Style style = StyleManager.getCurrentStyle(getActivity());
        
        String styleID = style.getID();

        // Selects the first entry that matches the current style ID. If none matches, no index is
        // set and the list keeps its stored value.
        for (int i = 0; i < styleIDs.length; i++)
        {
            if (styleIDs[i].equals(styleID))
            {
                stylePref.setValueIndex(i);

                break;
            }
        }

        _listener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            public void onSharedPreferenceChanged(
                    android.content.SharedPreferences options, String key)
            {
                if (key.equals(UserPrefs.PREF_STYLEID))
                {
                    // Falls back to the key itself when the preference has no value.
                    String value = options.getString(key, key);

                    StyleManager.Style style = StyleManager.getStyle(value);
                    
                    style.applyBgOnView(_mainGroup);
                    style.applyTextColorToChildren(_mainGroup);
                }
            };
        };

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(_listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final ViewGroup root = (ViewGroup) super.onCreateView(inflater, container,
                savedInstanceState);

        final StyleManager.Style curStyle = StyleManager
                .getCurrentStyle(getActivity());
        
        curStyle.applyBgOnView(root);
        _mainGroup = root;
        
        // The background is set at once, but text colors are applied in a posted runnable so they
        // run after onCreateView returns and reach the child views present by then.
        root.post(new Runnable()
        {
            public void run()
            {
                curStyle.applyTextColorToChildren(root);
            }
        });

        return root;
    }
}
