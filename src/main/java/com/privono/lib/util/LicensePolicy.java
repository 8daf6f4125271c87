package com.privono.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.privono.lib.album.LockInfo;

/**
 * The licence record (LockInfo) kept in the preferences file that the key names, and the policy
 * object handed to the licence checker. It decides no access itself: the check's answer goes to
 * LicenseHelper, and the gallery load reads the record back.
 */
public final class LicensePolicy implements com.b.a.a.i {

	private final Context context;
	private final String key;

	public LicensePolicy(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	/**
	 * The stored record, or an empty one (all times 0, strings null) when none was saved.
	 */
	public static synchronized LockInfo load(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		LockInfo info = new LockInfo();
		info.expiresAt = prefs.getLong("expiresAt", 0L);
		info.lockedUntil = prefs.getLong("lockedUntil", 0L);
		info.albumName = prefs.getString("albumName", null);
		info.action = prefs.getString("action", null);
		info.source = prefs.getString("source", null);
		return info;
	}

	/**
	 * Stores the record. A lockedUntil of 0 or less is stored as now: the first check's time, from
	 * which the 20-day window runs. The given object is left as it is, so the caller sees the time
	 * only on its next load.
	 */
	public static synchronized void save(Context context, String key, LockInfo info) {
		Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
		editor.putLong("expiresAt", info.expiresAt);
		editor.putLong("lockedUntil", info.lockedUntil > 0L ? info.lockedUntil : System.currentTimeMillis());
		editor.putString("albumName", info.albumName);
		editor.putString("action", info.action);
		editor.putString("source", info.source);
		editor.commit();
	}
}
