package com.privono.lib.util;

import android.content.Context;

import com.privono.lib.album.LockInfo;

/**
 * Handles the answer of a licence check.
 */
public final class LicenseHelper {

	private static final String TAG = "LicenseHelper";

	/** The code stored for a licensed answer; any other code means refused or failed. */
	public static final String LICENSED = "NcTr=";

	/**
	 * Stores code as the record's last result (LockInfo.albumName), which the next gallery load
	 * reads back, and turns save mode on for any answer but licensed. checker is the checker that
	 * answered; reason is only logged.
	 */
	public static void handleLicenseResult(Context context, com.b.a.a.e checker, int reason, String code) {
		try {
			AppLog.logDebug(TAG, null, "licence result " + code + " reason " + reason);
			if (!LICENSED.equals(code)) {
				PhotoSettings.enterSaveMode();
			}
			String key = LockStore.readKey(context);
			synchronized (LicensePolicy.class) {
				LockInfo info = LicensePolicy.load(context, key);
				info.albumName = code;
				LicensePolicy.save(context, key, info);
			}
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
	}
}
