package com.privono.lib.util;

import android.content.Context;

/**
 * Names the store that holds the licence record (LockInfo). The record itself is read and written
 * by {@link LicensePolicy#load} and {@link LicensePolicy#save}.
 */
public final class LockStore {

	/**
	 * The key under which the licence record is stored: a preferences file named after the
	 * package. It only names the store; it is no licence key.
	 */
	public static String readKey(Context context) {
		return context.getPackageName() + ".lock";
	}
}
