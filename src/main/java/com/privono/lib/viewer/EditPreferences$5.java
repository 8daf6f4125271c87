/*
 * Guards the force-SD checkbox by refusing direct changes to it. Each attempted change opens a
 * warning dialog instead. Only the dialog's positive button flips the checkbox and calls
 * PhotoSettings.resume(). The activity passed in supplies the context and strings, and the
 * checkbox passed in is the one flipped.
 */
package com.privono.lib.viewer;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.privono.lib.ResourceIds;
import com.privono.lib.dialogs.MessageDialog;

final class EditPreferences$5 implements Preference.OnPreferenceChangeListener
{
	final EditPreferences preferences;
	
    EditPreferences$5(EditPreferences preferences, CheckBoxPreference checkboxpreference)
    {
        this.preferences = preferences;
        preference = checkboxpreference;
    }

    @SuppressWarnings("deprecation")
    public final boolean onPreferenceChange(Preference preference1, Object obj)
    {
		new MessageDialog.Builder(preferences.context)
			.setLayoutRes(13)
    		.setTitle(preferences.getString(ResourceIds.Strings.sForceUseSD_dialog_title)).setIconRes(ResourceIds.Drawables.ic_warning)
    		.setMessage(preferences.getString(ResourceIds.Strings.sForceUseSD_dialog_text))
			.setPositiveButton(ResourceIds.Strings.sForceUseSD_dialog_btn_yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// The new value in obj is never used. The state is flipped from its current
					// value, which is still the old one because the change was rejected below.
					if(preference.isChecked()) { preference.setChecked(false); }
					else { preference.setChecked(true); }
					
					com.privono.lib.util.PhotoSettings.resume();
					
					dialog.dismiss();
				}
			})
			.setNegativeButton(ResourceIds.Strings.sForceUseSD_dialog_btn_no, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
				}
			}).create().show();
        
        // Returning false rejects the framework's own change, so the checkbox changes only through
        // the dialog's positive button.
        return false;
    }
    
    private final CheckBoxPreference preference;
}
