/*
 * Starts the activity's cache clearing when the clear-cache item is clicked; returning false
 * leaves the click to the default preference handling.
 */
package com.privono.lib.viewer;

import android.preference.Preference;

final class EditPreferences$7 implements Preference.OnPreferenceClickListener
{
	final EditPreferences preferences;
	
	EditPreferences$7(EditPreferences editpreferences)
    {
        this.preferences = editpreferences;
    }

    public final boolean onPreferenceClick(Preference preference)
    {
        preferences.clearCache();
        return false;
    }
}
