/*
 * Checks a folder path typed for the force-SD directory before it is stored. The path is wrapped
 * in a StorageVolumeInfo and accepted only if it differs from the primary storage's file and the
 * volume reports mounted. Acceptance calls PhotoSettings.resume() and shows the path as the
 * summary. Every rejection shows a toast through the activity's showMessage.
 */
package com.privono.lib.viewer;

import android.preference.Preference;

import com.privono.lib.ResourceIds;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.StorageVolumeInfo;

import java.io.File;

final class EditPreferences$6 implements Preference.OnPreferenceChangeListener
{
	final EditPreferences preferences;
	
	EditPreferences$6(EditPreferences editpreferences)
    {
        this.preferences = editpreferences;
    }

    public final boolean onPreferenceChange(Preference preference1, Object obj)
    {
    	boolean result = false;
    	
        try
		{
        	String path;
        	
			if((path = (String)obj) != null)
			{
				StorageVolumeInfo volume = 
					new StorageVolumeInfo(3, (byte)0x04, new File(path));
				
				StorageVolumeInfo primaryStorage = StorageUtils.getPrimaryStorage();
				
				File primary = primaryStorage == null ? null : primaryStorage.getFile();
		        
		        // A path equal to the primary storage's file gets its own message. The early
		        // return skips the generic invalid message below.
		        if(primary != null && primary.compareTo(volume.getFile()) == 0)
		        {
		        	this.preferences.showMessage(ResourceIds.Strings.duplicate_sForceUseSDDir);
		        	
		        	return result;
		        }
		        else if(volume.isMounted())
		        {
		        	com.privono.lib.util.PhotoSettings.resume();
		        	preference1.setSummary(path);
		        	result = true;
		        }
			}
		}
		catch(Exception e)
		{
			AppLog.logError("EditPreferences", e, null);
		}
		
		// Reached on a null path, an unmounted volume or any exception; returning false keeps the
		// stored value unchanged.
		if(!result)
		{
			this.preferences.showMessage(ResourceIds.Strings.invalid_sForceUseSDDir);
		}
		
		return result;
    }
}
