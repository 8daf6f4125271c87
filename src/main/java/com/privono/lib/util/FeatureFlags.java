/*
 * Decides whether optional features are on by combining the premium condition with per-feature
 * boolean preferences and usage counters from AppStatsManager. The fev, ashuf and i32b checks
 * return true for premium or when their preference is set. The enable and disable methods write
 * those preferences. The eligibility checks compare counters against fixed thresholds. The guarded
 * methods swallow exceptions and report false.
 */
package com.privono.lib.util;

import com.privono.photo.metadata.AppStatsManager;

/**
 * Premium means pageViewLevel > 0 and overrideMode == 0 (PhotoSettings), and it turns on every
 * optional feature here.
 */
public final class FeatureFlags {

	/**
	 * Preference keys read and written by the matching enabled, enable and disable methods.
	 */
	public static String fevKey = "f_fev";
	public static String i32bKey = "f_i32b";
	public static String ashufKey = "f_ashuf";

	/**
	 * True for premium, or when amisc_2 > 4, ast_1 > 10 and aiv_1 > 20 all hold: counters of 5, 11
	 * and 21 pass, while 5, 11 and 20 fail. Any exception returns false.
	 */
	public static boolean isMiscFeatureUnlocked() {
		try {
			if ((PhotoSettings.pageViewLevel > 0 && PhotoSettings.overrideMode == 0)
					|| (AppStatsManager.getCounter("amisc_2") > 4
							&& AppStatsManager.getCounter("ast_1") > 10 && AppStatsManager
							.getCounter("aiv_1") > 20))
				return true;
			else
				return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean isPremiumAlt() {
		return PhotoSettings.pageViewLevel > 0 && PhotoSettings.overrideMode == 0;
	}

	public static boolean isPremiumSecondary() {
		return PhotoSettings.pageViewLevel > 0 && PhotoSettings.overrideMode == 0;
	}

	public static boolean isPremiumTertiary() {
		return PhotoSettings.pageViewLevel > 0 && PhotoSettings.overrideMode == 0;
	}

	public static boolean isPremium() {
		return PhotoSettings.pageViewLevel > 0 && PhotoSettings.overrideMode == 0;
	}

	/**
	 * Returns false in every case.
	 */
	public static boolean isFeatureDisabled() {
		if (PhotoSettings.pageViewLevel > 0) {
			int disabled = PhotoSettings.overrideMode;
		}
		return false;
	}

	public static boolean isAlwaysEnabled() {
		return true;
	}

	/**
	 * Premium is checked first, so premium users get the feature whatever the stored preference
	 * says; an exception leaves the result false.
	 */
	public static boolean isFevEnabled() {
		boolean enabled = false;
		try {
			enabled = (PhotoSettings.pageViewLevel > 0 && PhotoSettings.overrideMode == 0)
					|| PhotoSettings.getBooleanPref(fevKey);
		} catch (Exception ex) {
			// ignored
		}
		return enabled;
	}

	/**
	 * Write errors are ignored, so the caller cannot tell whether the preference was stored.
	 */
	public static void enableFev() {
		try {
			PhotoSettings.putBooleanPref(fevKey, true);
		} catch (Exception ex) {
			// ignored
		}
	}

	public static boolean isAshufEnabled() {
		boolean enabled = false;
		try {
			enabled = (PhotoSettings.pageViewLevel > 0 && PhotoSettings.overrideMode == 0)
					|| PhotoSettings.getBooleanPref(ashufKey);
		} catch (Exception ex) {
			// ignored
		}
		return enabled;
	}

	public static void enableAshuf() {
		try {
			PhotoSettings.putBooleanPref(ashufKey, true);
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Stores false, but isAshufEnabled still returns true for premium users.
	 */
	public static void disableAshuf() {
		try {
			PhotoSettings.putBooleanPref(ashufKey, false);
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Needs ashuf_1 > 4, ast_1 > 20 and aga_1 > 20, so values of 5, 21 and 21 qualify; exceptions
	 * count as not eligible.
	 */
	public static boolean isAshufEligible() {
		try {
			if (AppStatsManager.getCounter("ashuf_1") > 4
					&& AppStatsManager.getCounter("ast_1") > 20
					&& AppStatsManager.getCounter("aga_1") > 20) {
				return true;
			}
		} catch (Exception e) {
			// ignored
		}
		return false;
	}

	public static boolean isI32bEnabled() {
		boolean enabled = false;
		try {
			enabled = (PhotoSettings.pageViewLevel > 0 && PhotoSettings.overrideMode == 0)
					|| PhotoSettings.getBooleanPref(i32bKey);
		} catch (Exception ex) {
			// ignored
		}
		return enabled;
	}

	public static void enableI32b() {
		try {
			PhotoSettings.putBooleanPref(i32bKey, true);
		} catch (Exception ex) {
			// ignored
		}
	}

	public static void disableI32b() {
		try {
			PhotoSettings.putBooleanPref(i32bKey, false);
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Same pattern as isAshufEligible, with ai32b_1 > 4, ast_1 > 20 and aiv_1 > 30.
	 */
	public static boolean isI32bEligible() {
		try {
			if (AppStatsManager.getCounter("ai32b_1") > 4
					&& AppStatsManager.getCounter("ast_1") > 20
					&& AppStatsManager.getCounter("aiv_1") > 30) {
				return true;
			}
		} catch (Exception e) {
			// ignored
		}
		return false;
	}
}
