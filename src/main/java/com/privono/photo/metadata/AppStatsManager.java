package com.privono.photo.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import com.privono.lib.util.AppLog;
import com.privono.lib.util.ConnectionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Usage statistics, all static. Each recordX() adds one to its counter, an int kept in the app's
 * preferences ("app") under the key in {@link #KEYS}; the int variants also keep the size they
 * are given under the key with "_n" appended. Events recorded before init() are not counted.
 * <p>
 * The keys FeatureFlags reads belong to these recorders: "ast_1" = starts (init), "aiv_1" =
 * recordImageViewed, "aga_1" = recordGalleryShown, "amisc_2" = recordMiscTwo (fish-eye),
 * "ashuf_1" = recordShuffle, "ai32b_1" = recordMaxColor (32-bit colour).
 * <p>
 * The report goes to the URL in the preference "stats_url" or, when that is unset, the system
 * property "privono.stats.url"; with neither nothing is sent. It is due when none has been sent
 * yet or the last one is a day old.
 */
public final class AppStatsManager {

	/** Counter keys, in report order. */
	private static final String[] KEYS = { "ast_1", "afin_1", "aga_1", "aiv_1", "aid_1", "amisc_1",
			"amisc_2", "amisc_3", "ashuf_1", "ai32b_1", "ass_1", "ass_2", "ash_1", "ash_2", "ash_3",
			"amv_1", "adel_1", "atr_1", "ahide_1", "alk_1", "arot_1", "acrop_1", "amd_1", "afnd_1",
			"afish_1", "aalb_1", "afav_1", "aph_1", "aph_2", "avid_1", "aerr_1", "aerr_2", "anet_1",
			"anet_2" };

	/** Preference holding the time of the last report sent. */
	private static final String LAST_REPORT_KEY = "ast_rep";

	/** Preference and system property naming the report URL. */
	public static final String URL_PREF = "stats_url";
	public static final String URL_PROPERTY = "privono.stats.url";

	private static final long REPORT_INTERVAL = 24L * 60 * 60 * 1000;

	private static volatile SharedPreferences prefs = null;
	private static volatile String appId = "";
	private static volatile String versionLabel = "";

	private AppStatsManager() {
	}

	/**
	 * Keeps the app id and version label for the report and counts a start.
	 */
	public static synchronized void init(Context ctx, String id, String version) {
		prefs = ctx.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
		appId = (id == null) ? "" : id;
		versionLabel = (version == null) ? "" : version;
		count("ast_1");
	}

	private static synchronized void count(String key) {
		SharedPreferences p = prefs;
		if (p != null) {
			p.edit().putInt(key, p.getInt(key, 0) + 1).apply();
		}
	}

	private static synchronized void count(String key, int size) {
		count(key);
		if (prefs != null) {
			prefs.edit().putInt(key + "_n", size).apply();
		}
	}

	/** What was counted under the key; 0 before init or for a key never counted. */
	public static int getCounter(String key) {
		SharedPreferences p = prefs;
		return (p == null) ? 0 : p.getInt(key, 0);
	}

	/** One line per counter, "key: count", sizes added in brackets. */
	public static String getReportText() {
		StringBuilder sb = new StringBuilder("Usage statistics\n");
		SharedPreferences p = prefs;
		for (String key : KEYS) {
			sb.append(key).append(": ").append(getCounter(key));
			if (p != null && p.contains(key + "_n")) {
				sb.append(" (").append(p.getInt(key + "_n", 0)).append(")");
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** App id, version label, report URL and the time of the last report. */
	public static String getDebugSummary() {
		SharedPreferences p = prefs;
		long last = (p == null) ? 0 : p.getLong(LAST_REPORT_KEY, 0);
		return new StringBuilder("\nApp: ").append(appId).append(' ').append(versionLabel)
				.append("\nReport URL: ").append(reportUrl(p))
				.append("\nLast report: ").append(last > 0 ? new Date(last).toString() : "never")
				.toString();
	}

	private static String reportUrl(SharedPreferences p) {
		String url = (p == null) ? null : p.getString(URL_PREF, null);
		if (url == null || url.length() == 0) {
			url = System.getProperty(URL_PROPERTY);
		}
		return (url == null || url.length() == 0) ? null : url;
	}

	/**
	 * When a URL is set, a report is due and the network is up, posts the counters with the app
	 * id and version label on a worker thread. A report answered with a body counts as sent.
	 */
	public static void sendReportIfDue(Context ctx) {
		final SharedPreferences p = prefs;
		final String url = reportUrl(p);
		if (p == null || url == null
				|| System.currentTimeMillis() - p.getLong(LAST_REPORT_KEY, 0) < REPORT_INTERVAL
				|| !ConnectionManager.isNetworkAvailable(ctx)) {
			return;
		}
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("app_id", appId));
		nvps.add(new BasicNameValuePair("version", versionLabel));
		for (String key : KEYS) {
			nvps.add(new BasicNameValuePair(key, String.valueOf(getCounter(key))));
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					if (ConnectionManager.getInstance().postForm(url, nvps) != null) {
						p.edit().putLong(LAST_REPORT_KEY, System.currentTimeMillis()).apply();
					}
				} catch (Exception ex) {
					AppLog.logError("AppStatsManager", ex, null);
				}
			}
		}, "AppStatsReport").start();
	}

	public static void recordAppFinish() { count("afin_1"); }
	public static void recordGalleryShown() { count("aga_1"); }
	public static void recordImageViewed() { count("aiv_1"); }
	public static void recordImageDetails() { count("aid_1"); }
	public static void recordMiscOne() { count("amisc_1"); }
	public static void recordMiscTwo() { count("amisc_2"); }
	public static void recordMiscThree() { count("amisc_3"); }
	public static void recordShuffle() { count("ashuf_1"); }
	public static void recordMaxColor() { count("ai32b_1"); }
	public static void recordSlideshowSingle() { count("ass_1"); }
	public static void recordSlideshowMulti() { count("ass_2"); }
	public static void recordShareAttempt() { count("ash_1"); }
	public static void recordShareComplete() { count("ash_2"); }
	public static void recordPowerShare() { count("ash_3"); }
	public static void recordMove() { count("amv_1"); }
	public static void recordDelete() { count("adel_1"); }
	public static void recordEmptyTrash() { count("atr_1"); }
	public static void recordHideAttempt() { count("ahide_1"); }
	public static void recordLocker() { count("alk_1"); }
	public static void recordRotate() { count("arot_1"); }
	public static void recordCrop() { count("acrop_1"); }
	public static void recordSaveMetadata() { count("amd_1"); }
	public static void recordFinderStart() { count("afnd_1"); }
	public static void recordFishInteract() { count("afish_1"); }
	public static void recordAlbums(int size) { count("aalb_1", size); }
	public static void recordFavorites(int size) { count("afav_1", size); }
	public static void recordPhotos(int size) { count("aph_1", size); }
	public static void recordPhotoInt(int size) { count("aph_2", size); }
	public static void recordVideo(int size) { count("avid_1", size); }
	public static void recordOomError() { count("aerr_1"); }
	public static void recordGeneralError() { count("aerr_2"); }
	public static void recordNetconnSucceed() { count("anet_1"); }
	public static void recordNetconnFailed() { count("anet_2"); }
}
