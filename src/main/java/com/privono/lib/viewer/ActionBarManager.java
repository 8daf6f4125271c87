package com.privono.lib.viewer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoSettings;

/** 
 * ActionBarManager provides utility methods for controlling the visibility of the action bar 
 * in Honeycomb and later. It also manages system user interface visibilities.
 */
@TargetApi(11)
public final class ActionBarManager 
	{

	/**
	 * Hide the action bar, and low profile the system user interface.
	 * 
	 * @param activity  Parent activity.
	 * @param view  View.
	 * @return true if operation was successful.
	 */
	public static synchronized boolean hideChrome(Activity activity, View view)
		{ return hideActionBar(activity) && setLowProfile(view); }

	/**
	 * Restore the action bar, and display the system user interface.
	 * 
	 * @param activity  Parent activity.
	 * @param view  View.
	 * @return true if operation was successful.
	 */
	public static synchronized boolean showChrome(Activity activity, View view)
		{ return showActionBar(activity) && clearLowProfile(view); }
	
	/**
	 * Get the height of the action bar.
	 * 
	 * @param activity  Parent activity.
	 * @return  Height of the action bar otherwise 0.
	 */
	public static synchronized int getActionBarHeight(Activity activity)
		{
		// Returns 0 before Honeycomb and when the activity has no action bar.
		if (PhotoSettings.isHoneycombOrLater())
			{
		    ActionBar a = activity.getActionBar();
		    if (a != null)
		        return a.getHeight();
			}
	    return 0;
		}

	/**
	 * Check to see if the action bar is being displayed.
	 * 
	 * @param activity  Parent activity.
	 * @return  True if action bar is showing.
	 */
	public static synchronized boolean isActionBarShowing(Activity activity)
		{ 
		// A missing action bar throws on the next line, is logged, and the method reports false.
		try {
			if (PhotoSettings.isHoneycombOrLater())
				return activity.getActionBar().isShowing();
			}
		catch (Exception e1)
			{ AppLog.logError("ActionBarManager", e1, null); }
		
		return false;
		}
	
	/**
	 * Hides the action bar.
	 * 
	 * @param activity  Parent activity.
	 * @return true if action bar was hidden.
	 */
	private static synchronized boolean hideActionBar(Activity activity)
		{
		try {
			// This version check is what keeps the call off older devices. TargetApi only silences
			// lint and does not guard at runtime.
			if (PhotoSettings.isHoneycombOrLater())
				{
				ActionBar a = activity.getActionBar();
				if (a != null)
					{
					a.hide();
					return true;
					}
				}
			}
		catch (Exception e1)
			{ AppLog.logError("ActionBarManager", e1, null); }

		return false;
		}

	/**
	 * Restore the action bar.
	 * 
	 * @param activity  Parent activity.
	 * @return true if action bar was shown.
	 */
	private static synchronized boolean showActionBar(Activity activity)
		{
		try {
			if (PhotoSettings.isHoneycombOrLater())
				{
			    ActionBar a = activity.getActionBar();
			    if (a != null)
			    	{
			    	a.show();
			    	return true;
			    	}
				}
			}
		catch (Exception e1)
			{ AppLog.logError("ActionBarManager", e1, null); }
		
		return false;
		}

	/**
	 * Reached from hideChrome only when the action bar was actually hidden, because the && there
	 * short-circuits.
	 */
	private static synchronized boolean setLowProfile(final View view)
		{
		try {
			// The whole visibility value is compared with a single flag. If other flags are set,
			// they are replaced by low profile alone. An exact match returns false, so hideChrome
			// then reports false.
			if (PhotoSettings.isHoneycombOrLater())
			    if (view.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_LOW_PROFILE)
			    	{
			    	view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			    	return true;
			    	}
			}
		catch (Exception e1)
			{ AppLog.logError("ActionBarManager", e1, null); }
		
		return false;
		}
	
	private static synchronized boolean clearLowProfile(final View view)
		{
		try {
			// SYSTEM_UI_FLAG_VISIBLE is 0, so any set flag is cleared. A value that is already 0
			// returns false, and showChrome then reports false.
			if (PhotoSettings.isHoneycombOrLater())
			    if (view.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE)
			    	{
			    	view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			    	return true;
			    	}
			}
		catch (Exception e1)
			{ AppLog.logError("ActionBarManager", e1, null); }
		
		return false;
		}
	}
