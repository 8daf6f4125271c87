/*
 * Settings screen inflated from a preferences XML resource into the shared preferences named
 * "app", then adjusted at creation to device capabilities, feature flags and power-save level. The
 * advanced, locker and system-info sub-screens are filled in click listeners each time they open,
 * and these attach the helper listeners for the force-SD checkbox, its folder and cache clearing.
 * Cache clearing runs in ClearCacheTask, which deletes files in four cache folders off the main
 * thread. It reports progress through the one progressDialog built in onCreate. clearCache starts
 * at most one task at a time, and onDestroy cancels it.
 */
package com.privono.lib.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.LockInfo;
import com.privono.lib.locker.LockerSetup;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.LicensePolicy;
import com.privono.lib.util.LockStore;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.StorageVolumeInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class EditPreferences extends PreferenceActivity
{ 
	/**
	 * Deletes cache files in the background. Progress arrives as Integer arrays: {0, n} opens the
	 * dialog for a folder with n entries, and {k} reports that the k-th entry was handled. The
	 * result is the number of entries listed, or -1 on a failure outside the per-folder handling.
	 */
	private final class ClearCacheTask extends AsyncTask
	{
		/**
		 * Cleared by onCancelled. It is checked before each folder, before each file and before
		 * each progress update touches the dialog.
		 */
		private AtomicBoolean running = new AtomicBoolean(true);
		/**
		 * Entry count of the folder being processed. It is reset for every folder, and the count is
		 * also published with the folder-start update so the dialog maximum follows that folder.
		 */
		private final AtomicInteger total = new AtomicInteger(0);
		
		@Override
		protected final Object doInBackground(Object ... params) 
		{
			return deleteCacheFiles();
		}

		@Override
		protected final void onPostExecute(Object result) 
		{
			// Never null, since deleteCacheFiles always returns a boxed count.
			Integer num = (Integer)result;
			
			try
			{
				progressDialog.dismiss();
				
				// Zero counts as success, for example when no cache folder exists; only the -1
				// from a failure shows the error toast.
				if(num.intValue() >= 0)
				{
					showToast(EditPreferences.this.getString(ResourceIds.Strings.clear_cache_done), false);
				}
	    		else
				{
	    			showToast(EditPreferences.this.getString(ResourceIds.Strings.clear_cache_error), false);
				}
			}
			catch(Exception e)
			{
				AppLog.logError(EditPreferences.TAG, e, null);
			}
		}
		
		@Override
		protected final void onProgressUpdate(Object ... values) 
		{
			// publishProgress is only called with Integer[] arrays, so this cast holds.
			Integer[] progresses = (Integer[])values;
			
			if(this.running.get())
			{
				try
				{
					// A leading 0 marks the start of a folder: the maximum becomes that folder's
					// entry count and the bar restarts. Per-file counts start at 1, so they never
					// look like this marker. For example, a folder of 5 entries sends {0,5}, then
					// {1} through {5}.
					if(progresses[0] == 0)
					{
						progressDialog.setMax(progresses[1]);
						
						progressDialog.setMessage(EditPreferences.this.getString(ResourceIds.Strings.clear_cache_progress_title));
						
						progressDialog.show();
						
						progressDialog.setProgress(0);
					}
					else
					{
						progressDialog.setProgress(progresses[0]);
					}
				}
				catch(Exception e)
				{
					AppLog.logError(EditPreferences.TAG, e, null);
				}
			}
		}
		
		private Integer deleteCacheFiles()
		{
			// Counts entries listed, not entries actually deleted.
			int numFiles = 0;
			
			try
			{
				// The three subfolders come before their parent. By the time the parent is listed
				// they have been emptied, so File.delete, which does not remove a non-empty
				// directory, can remove them.
				final String[] dirs = 
					new String[] { 
						StorageUtils.resolvePreferredPath("FishBowlPhoto/.cache/page"),
						StorageUtils.resolvePreferredPath("FishBowlPhoto/.cache/file"),
						StorageUtils.resolvePreferredPath("FishBowlPhoto/.cache/.ztmp"),
						StorageUtils.resolvePreferredPath("FishBowlPhoto/.cache")
				    };
				
				File dirFile;
				File[] files;
				
				for(String dir : dirs)
				{
					try
					{
						dirFile = new File(dir);
				    
						if(StorageUtils.fileExists(dirFile))
				    	{
							if(!this.running.get()) 
							{
				    			// Leaving the loop skips all remaining folders and returns the
				    			// count so far.
				    			break;
				    		}
				    		
							if((files = dirFile.listFiles()) != null)
				    		{
				    			this.total.set(files.length);
				    			
				    			this.publishProgress(new Integer[]{ 0, files.length });
				    			
				    			numFiles += this.total.get();
				    				
								int count = 0;
				    				
				    			for(File file : files)
				    			{
				    				try
				    				{
				    					if(!this.running.get()) 
				    					{
				    						// Returns the partial count when stopped mid-folder.
				    						return numFiles;
				    					}
				    					
				    					// The boolean result is ignored, so a file that cannot be
				    					// deleted still counts and does not stop the loop.
				    					file.delete();
				    				}
				    				catch(Exception e)
				    				{
				    				}
				    				
				    				// Sent even when the delete threw, so the bar still reaches
				    				// the folder's maximum.
				    				this.publishProgress(new Integer[]{ ++count });
				    			}
				    		}
				    	}
					}
					catch(Exception e)
					{
						// A failure in one folder is logged, and the loop moves on to the next
						// folder.
						AppLog.logError(EditPreferences.TAG, e, null);
					}
				}
			}
			catch(Exception e)
			{
				// Only failures outside the per-folder try, such as resolving the paths, give -1.
				numFiles = -1;
				
				AppLog.logError(EditPreferences.TAG, e, null);
			}
			
			return numFiles;
		}
		
		@Override
		protected final void onCancelled() 
		{
			// Runs on the main thread after cancellation. It clears running so any later progress
			// updates leave the dialog alone, then closes the shared dialog and drops it.
			this.running.set(false);
			
			try
			{
				if(EditPreferences.this.progressDialog != null)
				{
					if(EditPreferences.this.progressDialog.isShowing())
					{
						EditPreferences.this.progressDialog.cancel();
					}
					
					// From here the activity has no dialog, which is why onDestroy checks it for
					// null.
					EditPreferences.this.progressDialog = null;
				}
			}
			catch(Exception e) {}
			
			super.onCancelled();
		}
	}
	
	private final static String TAG = "EditPreferences";
	
	/**
	 * Set to this activity in onCreate. The force-SD dialog listener, the license summary and
	 * every toast read it.
	 */
	volatile Context context;
	
	/**
	 * Built once in onCreate and reused by each cache-clearing run. It is not cancelable, so Back
	 * does not close it.
	 */
	private ProgressDialog progressDialog;
	
	private volatile PreferenceScreen advancedScreen;
	
	private volatile PreferenceScreen lockerScreen;
	
	private volatile PreferenceScreen systemInfoScreen;
	
	/**
	 * Makes the flag-gated checkboxes be added to the advanced screen only on its first opening;
	 * without it each opening would add them again.
	 */
	private volatile boolean extrasAdded = false;
	
	/**
	 * The most recently started cache task; clearCache checks its status to refuse a second run
	 * while one is active.
	 */
	private volatile AsyncTask clearCacheTask = null;
	
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.context = this;
        
        com.privono.lib.util.PhotoSettings.attachPreferences(this);
        
        if(!com.privono.lib.util.PhotoSettings.isBnrvModel())
        {
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // Must come before addPreferencesFromResource so the inflated items read and write the
        // "app" preferences file.
        this.getPreferenceManager().setSharedPreferencesName("app");
        
        this.addPreferencesFromResource(ResourceIds.Xmls.preferences);
        
        PreferenceScreen prefScreen = this.getPreferenceScreen();
        
        // The hide checkbox exists only for premium users. It is built in code, and its key links
        // it to the stored value.
        if(FeatureFlags.isPremium())
        {
        	PreferenceScreen displayScreen = this.findScreen(prefScreen, ResourceIds.Strings.pref_key_settings_display);
        	
        	CheckBoxPreference hidePref = new CheckBoxPreference(this);
            hidePref.setKey(getString(ResourceIds.Strings.pref_key_sHideFishBowlPref));
            hidePref.setTitle(ResourceIds.Strings.title_sHideFishBowlPref);
            hidePref.setSummary(ResourceIds.Strings.summary_sHideFishBowlPref);
            
            displayScreen.addPreference(hidePref);
        }
        
        if(!com.privono.lib.util.PhotoSettings.hasCamera()) 
        {
        	// Items the device cannot support are disabled, not removed, and given a summary
        	// saying why.
        	Preference phPref = prefScreen.findPreference(getString(ResourceIds.Strings.pref_key_sPageCameraButtonOn));
        	
        	phPref.setEnabled(false);
        	phPref.setSummary(ResourceIds.Strings.summary_sPageCameraButtonOn_disabled);
        }
        
        if(!com.privono.lib.util.PhotoSettings.hasSensors()) 
        {
        	Preference ioPref = prefScreen.findPreference(getString(ResourceIds.Strings.pref_key_sImageFollowOrientationChange));
        	
        	ioPref.setEnabled(false);
        	ioPref.setSummary(ResourceIds.Strings.summary_sImageFollowOrientationChange_disabled);
        }
        
        // A power-save level above 1, for example 2, enables the multi-rotate item and gives it
        // its normal summary.
        if(com.privono.lib.util.PhotoSettings.getPowerSaveLevel() > 1)
        {
        	PreferenceScreen interactionScreen = this.findScreen(prefScreen, ResourceIds.Strings.pref_key_settings_interaction);
        	
        	Preference irPref = interactionScreen.findPreference(getString(ResourceIds.Strings.pref_key_sImageRotateMulti));
        	
        	irPref.setEnabled(true);
        	irPref.setSummary(ResourceIds.Strings.summary_sImageRotateMulti);
        }
        
        this.advancedScreen = this.findScreen(prefScreen, ResourceIds.Strings.pref_key_settings_adv);
        
        // Runs every time the advanced sub-screen is opened, so its items follow the current flags
        // and storage state. Returning false lets the screen open as usual.
        this.advancedScreen.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public final boolean onPreferenceClick(Preference preference)
			{
				if(FeatureFlags.isPremiumTertiary())
	            {
	            	// steps
	            	
					String[] stepsList = getResources().getStringArray(ResourceIds.Preferences.pref_list_stepping_max);
	            	
					// Only the visible entries are replaced; the entry values stay as the XML
					// defines them.
					ListPreference stepsPref = (ListPreference)advancedScreen.findPreference(getString(ResourceIds.Strings.pref_key_sImageQualityMax));
	            	
					stepsPref.setEntries(stepsList);
	            }
				
				if(!extrasAdded)
	            {
					extrasAdded = true;
	            	
	            	if(FeatureFlags.isFevEnabled())
	            	{
	            		// fev
	            		
	            		CheckBoxPreference fevPref = new CheckBoxPreference(EditPreferences.this);
	                    fevPref.setKey(getString(ResourceIds.Strings.pref_key_sFishEyeView));
	                    fevPref.setTitle(ResourceIds.Strings.title_sFishEyeView);
	                    fevPref.setSummary(ResourceIds.Strings.summary_sFishEyeView);
	                    advancedScreen.addPreference(fevPref);
	            	}
	            	
	            	if(FeatureFlags.isI32bEnabled())
	            	{
	            		// i32b
	            		
	            		CheckBoxPreference i32bFevPref = new CheckBoxPreference(EditPreferences.this);
	                    i32bFevPref.setKey(getString(ResourceIds.Strings.pref_key_sImage32bit));
	                    i32bFevPref.setTitle(ResourceIds.Strings.title_s32BitColor);
	                    i32bFevPref.setSummary(ResourceIds.Strings.summary_s32BitColor);
	                    advancedScreen.addPreference(i32bFevPref);
	            	}
	            	
	            	if(FeatureFlags.isAshufEnabled())
	            	{
	            		// ashuf
	            		
	            		CheckBoxPreference ashufPref = new CheckBoxPreference(EditPreferences.this);
	                    ashufPref.setKey(getString(ResourceIds.Strings.pref_key_sAlbumRandomized));
	                    ashufPref.setTitle(ResourceIds.Strings.title_sAlbumRandomized);
	                    ashufPref.setSummary(ResourceIds.Strings.summary_sAlbumRandomized);
	            		advancedScreen.addPreference(ashufPref);
	            	}
	            }
				
				final CheckBoxPreference forceSdPref = (CheckBoxPreference)advancedScreen.findPreference(getString(ResourceIds.Strings.pref_key_sForceUseSD));
				
				// The checkbox is also enabled while force-SD is already on, even when no
				// secondary storage is available.
				if(com.privono.lib.util.PhotoSettings.isForceUseSd() || StorageUtils.isSecondaryAvailable())
			    {
					forceSdPref.setEnabled(true);
		    		forceSdPref.setSummary(getString(ResourceIds.Strings.summary_sForceUseSD));
		    		
		    		// A new listener is attached on each opening, replacing the previous one.
		    		forceSdPref.setOnPreferenceChangeListener(new EditPreferences$5(EditPreferences.this, forceSdPref));
			    }
			    else
			    {
			    	forceSdPref.setEnabled(false);
		    		forceSdPref.setSummary(getString(ResourceIds.Strings.summary_sForceUseSD_disabled));
			    }
				
				StorageVolumeInfo volume = StorageUtils.getSecondaryStorage();
				
			    final EditTextPreference forceSdDirPref = (EditTextPreference)advancedScreen.findPreference(getString(ResourceIds.Strings.pref_key_sForceUseSDDir));
			    
			    if(volume != null && volume.getFile() != null)
			    {
			    	String cachePath = volume.getFile().getAbsolutePath();
			    	
			    	// The folder can be edited only for inferred or manually set volumes;
			    	// otherwise the item is disabled and only shows the detected path.
			    	forceSdDirPref.setEnabled(volume.isInferred() || volume.isManual() ? true : false);
			    	forceSdDirPref.setText(cachePath);
					forceSdDirPref.setSummary(cachePath);
					
					forceSdDirPref.setOnPreferenceChangeListener(new EditPreferences$6(EditPreferences.this));
			    }
			    else
			    {
			    	forceSdDirPref.setEnabled(false);
			    	forceSdDirPref.setSummary(getString(ResourceIds.Strings.summary_sForceUseSDDir_disabled));
			    }
				
				Preference clearCachePref = advancedScreen.findPreference(getString(ResourceIds.Strings.pref_key_sClearCache));
				
				clearCachePref.setOnPreferenceClickListener(new EditPreferences$7(EditPreferences.this));
				
				return false;
			}
		});
	    
	    this.lockerScreen = (PreferenceScreen)this.findScreen(prefScreen, ResourceIds.Strings.pref_key_settings_locker);
	    
	    this.lockerScreen.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				final Preference addPref = lockerScreen.findPreference(getString(ResourceIds.Strings.pref_key_sAddPassword));
				
				final Preference resetPref = lockerScreen.findPreference(getString(ResourceIds.Strings.pref_key_sResetPassword));
				
				// Unless the secondary premium flag is set, both password items stay as the XML
				// defines them. With the flag set, each item opens LockerSetup with an "action"
				// extra: 0 to add a password, 1 to reset it.
				if(FeatureFlags.isPremiumSecondary())
	            {
					addPref.setEnabled(true);
	            	addPref.setSummary(ResourceIds.Strings.summary_sAddPassword);
					
					resetPref.setEnabled(true);
					resetPref.setSummary(ResourceIds.Strings.summary_sResetPassword);
					
					addPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
					{
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							try
							{
								Intent intent = new Intent(EditPreferences.this, LockerSetup.class);
								
								intent.putExtra("action", 0);
								
								EditPreferences.this.startActivity(intent);
							}
							catch(Exception e)
							{
								AppLog.logError(TAG, e, null);
							}
							
							return false;
						}
					});
					
					resetPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
					{
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							try
							{
								Intent intent = new Intent(EditPreferences.this, LockerSetup.class);
								
								intent.putExtra("action", 1);
								
								EditPreferences.this.startActivity(intent);
							}
							catch(Exception e)
							{
								AppLog.logError(TAG, e, null);
							}
							
							return false;
						}
					});
	            }
				
				return false;
			}
		});
	    
	    this.systemInfoScreen = (PreferenceScreen)this.findScreen(prefScreen, ResourceIds.Strings.pref_key_settings_sSysInfo);
	    
	    this.systemInfoScreen.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				final Preference infoPref = systemInfoScreen.findPreference(getString(ResourceIds.Strings.pref_key_sLicenseInfo));
				
				PhotoSettings.isLegacyDevice();
				
				// The license summary is rebuilt from the stored key on every opening: the fixed
				// prefix string followed by the LockInfo description.
				LockInfo lockInfo = LicensePolicy.load(context, LockStore.readKey(context));
				
				infoPref.setSummary(new StringBuilder(getString(ResourceIds.Strings.summary_sLicenseInfoPlay)).append(lockInfo.describe()).toString());
				
				return false;
			}
		});
		
		this.progressDialog = new ProgressDialog(this);
		
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		this.progressDialog.setCancelable(false);
		
		// Swallows the first Search key press while the dialog is shown; every other key keeps its
		// default handling.
		this.progressDialog.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) 
				{
					return true;
				}
				
				return false;
			}
		});
    }
    
	/**
	 * Starts a task only when none was started or the last one has finished, so a click while one
	 * is pending or running does nothing. A failure to start is logged and shown as the error
	 * toast.
	 */
	public final void clearCache()
	{
		try
		{
			if((this.clearCacheTask == null) ||
			   (this.clearCacheTask != null && this.clearCacheTask.getStatus() == AsyncTask.Status.FINISHED))
			{
				this.clearCacheTask = new ClearCacheTask().execute(new Void[0]);
			}
		}
		catch(Exception e)
		{
			AppLog.logError(TAG, e, null);
			
			this.showToast(EditPreferences.this.getString(ResourceIds.Strings.clear_cache_error), false);
		}
	}
	
	/**
	 * Looks up a nested screen by the string of a key resource. The cast expects that key to name
	 * a PreferenceScreen.
	 */
	private PreferenceScreen findScreen(PreferenceScreen prefScreen, int resId)
	{
		return (PreferenceScreen)prefScreen.findPreference(getString(resId));
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
	{
        // Any click in the tree reports -1, which is Activity.RESULT_OK, to the caller.
        setResult(-1);
        
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    try
		{
		    // Consumes the first Search key press so it has no effect on this screen.
		    if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) 
	        {
	        	return true;
	        }
		    
		    if(keyCode == KeyEvent.KEYCODE_BACK)
	        {
		    	if(event.getRepeatCount() != 0) 
	        	{
		    		
	        	}
	        }
		}
	    catch(Exception e)
	    {
	    	AppLog.logError(TAG, e, null);
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy()
	{
		try
		{
			if(this.clearCacheTask != null && !this.clearCacheTask.isCancelled())
			{
				// cancel(true) may interrupt the worker thread. onCancelled then clears running
				// and releases the dialog.
				this.clearCacheTask.cancel(true);
			}
		}
		catch(Exception e)
		{
			AppLog.logError(TAG, e, null);
		}
		
		try
		{
			// Closes a dialog still on screen so it does not stay attached to the destroyed
			// window.
			if(this.progressDialog != null && this.progressDialog.isShowing())
			{
				this.progressDialog.cancel();
			}
		}
		catch(Exception e)
		{
			AppLog.logError(TAG, e, null);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Messages by resource id always use the short toast.
	 */
	public final void showMessage(int resId)
	{
		showToast(getString(resId), true);
	}
    
    /**
     * A null message shows nothing. shortDelay chooses LENGTH_SHORT, otherwise LENGTH_LONG is
     * used.
     */
    public final void showToast(String msg, boolean shortDelay)
    {
    	if(msg != null)
    	{
    		if(shortDelay)
    		{
    			Toast.makeText((Context)this.context, msg, Toast.LENGTH_SHORT).show();
    		}
    		else
    		{
    			Toast.makeText((Context)this.context, msg, Toast.LENGTH_LONG).show();
    		}
    	}
    }
}
