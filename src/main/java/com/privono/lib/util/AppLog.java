/*
 * Writes error and debug messages to the Android log, and counts every error through
 * AppStatsManager.
 */
package com.privono.lib.util;

import android.util.Log;

import com.privono.photo.metadata.AppStatsManager;

public final class AppLog {

	/**
	 * The error is counted even when msg and ex are both empty; a non-empty msg is logged instead
	 * of the exception text.
	 */
	public static void logError(String tag, Exception ex, String msg) {
		AppStatsManager.recordGeneralError();
		if (msg != null && msg.length() > 0) {
			Log.e(tag, msg);
		} else if (ex != null) {
			Log.e(tag, ex.toString());
		}
	}
	
	/**
	 * Besides the message or exception text, logs the full stack trace whenever ex is given.
	 */
	public static void logDebug(String tag, Exception ex, String msg) {
		if (msg != null && msg.length() > 0) {
			Log.d(tag, msg);
		} else if (ex != null) {
			Log.d(tag, ex.toString());
		}
		if (ex != null) {
			Log.d(tag, Log.getStackTraceString(ex));
		}
	}
}
