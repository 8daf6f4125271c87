package com.privono.lib.viewer;

import android.app.Activity;

/**
 * Opens the action bar's overflow menu when the custom menu setting is on
 * (PhotoSettings.isCustomMenuEnabled, ViewPhotoList.showMenu).
 */
final class ActionBarHelper {

	private ActionBarHelper() {
	}

	/**
	 * Opens the options menu, which an activity with an action bar shows as its overflow menu.
	 * Returns false when the activity has no window to show it in.
	 */
	static boolean openOverflowMenu(Activity activity) {
		if (activity == null || activity.getWindow() == null)
			return false;
		activity.openOptionsMenu();
		return true;
	}
}
