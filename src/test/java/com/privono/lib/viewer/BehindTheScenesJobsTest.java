package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.SurfaceView;
import android.widget.EditText;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.LockInfo;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.LicensePolicy;
import com.privono.lib.util.LockStore;
import com.privono.lib.util.PhotoSettings;
import com.privono.photo.metadata.AppStatsManager;

import host.BitmapSurface;
import host.Device;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import statsserver.StatsServer;

/**
 * From the app's start: feature unlocks by use, usage statistics and the debug dialog,
 * the licence check with premium on, a start failure reported through ACRA, and the state kept
 * across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class BehindTheScenesJobsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void resetGlobals() {
		PhotoSettings.pageViewLevel = 0;
		PhotoSettings.overrideMode = 0;
		System.clearProperty(AppStatsManager.URL_PROPERTY);
	}

	/** Boots the device with one album of a few photos and starts the app from its launcher. */
	private static ActivityController<ViewPhotoList> startApp(int photos) throws Exception {
		Device.boot();
		for (int i = 0; i < photos; i++) {
			Device.photo("DCIM/Cam/p" + i + ".jpg", 64, 48, Color.RED);
		}
		return Device.start(Device.launcher());
	}

	private static void select(Activity activity, int itemId) {
		activity.onOptionsItemSelected(new RoboMenuItem(itemId));
		Device.settle(200);
	}

	private static String dialogText(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? Device.describe(activity) : "";
	}

	@Test
	public void j30FeaturesUnlockByTheirUsageCountersElseTheyAreOnlyTried() throws Exception {
		ViewPhotoList app = startApp(1).get();
		// too little use: 32-bit colour is on for this run only, and the user is told so
		select(app, ResourceIds.Ids.menu_32bit_color);
		assertTrue(dialogText(app).contains(app.getString(ResourceIds.Strings.image_32bit_info)));
		assertEquals(app.getString(ResourceIds.Strings.image_32bit_color_limit), ShadowToast.getTextOfLatestToast());
		assertTrue(PhotoSettings.isUse32bit());
		assertFalse(FeatureFlags.isI32bEnabled());

		// the use of earlier runs, counted as the app counts it
		for (int i = 0; i < 20; i++) {
			AppStatsManager.init(app, PhotoSettings.getAppId(), PhotoSettings.getVersionLabel());
		}
		for (int i = 0; i < 21; i++) {
			AppStatsManager.recordImageViewed();
			AppStatsManager.recordGalleryShown();
		}
		for (int i = 0; i < 4; i++) {
			AppStatsManager.recordMiscTwo();
			AppStatsManager.recordShuffle();
		}
		// the fifth use of fish-eye unlocks it for good, with the unlock dialog that offers a rating
		select(app, ResourceIds.Ids.power_mode);
		assertTrue(FeatureFlags.isFevEnabled());
		assertTrue(PhotoSettings.isFishEyeActive());
		assertTrue(dialogText(app).contains("Fish-eye mode is now unlocked. If you like the app, please rate it."));
		JobsApp.click(ResourceIds.Ids.positiveButton, 100);
		Intent rate = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=" + app.getString(ResourceIds.Strings.market_id) + "#ignore",
				rate.getDataString());

		select(app, ResourceIds.Ids.menu_shuffle_album);
		assertTrue(FeatureFlags.isAshufEnabled());
		assertTrue(dialogText(app).contains("Album shuffle is now unlocked. If you like the app, please rate it."));
		// 32-bit colour needs more image views than that, and is already on for this run
		assertFalse(FeatureFlags.isI32bEligible());
		select(app, ResourceIds.Ids.menu_32bit_color);
		assertEquals(app.getString(ResourceIds.Strings.image_32bit_color_already_on), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j31StartIsCountedPostedToTheStatsServerAndShownInTheDebugDialog() throws Exception {
		StatsServer server = new StatsServer(0);
		try {
			System.setProperty(AppStatsManager.URL_PROPERTY, server.url());
			ViewPhotoList app = startApp(1).get();
			Map<String, String> report = server.awaitReport(1, 10000);
			assertNotNull(report);
			assertEquals(app.getString(ResourceIds.Strings.app_id), report.get("app_id"));
			assertEquals(PhotoSettings.getVersionLabel(), report.get("version"));
			assertEquals("1", report.get("ast_1"));

			select(app, ResourceIds.Ids.power_mode);
			FeatureFlags.enableAshuf();
			select(app, ResourceIds.Ids.debug);
			String text = dialogText(app);
			// a start, a fish-eye use, and the photo count of the gallery load
			assertTrue(text, text.contains("ast_1: 1\n") && text.contains("amisc_2: 1\n")
					&& text.contains("aph_1: 1 (1)\n"));
			assertTrue(text, text.contains("Report URL: " + server.url()));
			// its button starts the app over as on a first run, feature unlocks withdrawn
			JobsApp.click(ResourceIds.Ids.negativeButton, 100);
			assertFalse(PhotoSettings.isEulaAccepted());
			assertFalse(FeatureFlags.isAshufEnabled());
		} finally {
			server.stop();
		}
	}

	@Test
	public void j32PremiumStartIsCheckedRefusedAndTheStoredRecordKeepsItInSaveMode() throws Exception {
		PhotoSettings.pageViewLevel = 2;
		ViewPhotoList app = startApp(1).get();
		Device.settle(500);
		assertEquals(1, PhotoSettings.overrideMode);
		assertFalse(FeatureFlags.isPremium());
		assertEquals(app.getString(ResourceIds.Strings.err_license), ShadowToast.getTextOfLatestToast());
		LockInfo record = LicensePolicy.load(app, LockStore.readKey(app));
		assertEquals("QsDm==", record.albumName);
		assertTrue(record.lockedUntil > 0);

		// the next gallery load reads the refusal back from the record; the checker is not asked again
		PhotoSettings.overrideMode = 0;
		select(app, ResourceIds.Ids.refresh_gallery);
		Device.settle(1000);
		assertEquals(1, PhotoSettings.overrideMode);
	}

	@Test
	public void j33AStartFailureIsReportedThroughAcraAndCancelled() throws Exception {
		final BlockingQueue<CrashReportData> reports = new LinkedBlockingQueue<>();
		ErrorReporter.getInstance().addReportSender(new ReportSender() {
			public void send(CrashReportData report) {
				reports.add(report);
			}
		});
		Device.boot();
		// a setting stored in the wrong type makes the settings load throw
		context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
				.putString(context.getString(ResourceIds.Strings.pref_key_sImageNoFrames), "yes").commit();
		// the system takes a screen that finishes in onCreate straight to onDestroy
		ActivityController<ViewPhotoList> controller =
				Robolectric.buildActivity(ViewPhotoList.class, Device.launcher()).create();
		ViewPhotoList app = controller.get();
		assertTrue(app.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(app).getResultCode());
		controller.destroy();
		CrashReportData report = reports.poll(10, TimeUnit.SECONDS);
		assertNotNull(report);
		assertTrue(report.getProperty(ReportField.STACK_TRACE).contains("ClassCastException"));
	}

	@Test
	public void j34RotationBringsBackTheAlbumPositionAndMode() throws Exception {
		ActivityController<ViewPhotoList> controller = startApp(30);
		ViewPhotoList app = controller.get();
		// the user types the album's name into the search box, then scrolls down two pages
		((EditText) app.findViewById(ResourceIds.Ids.album_preview_search_box)).setText("Cam");
		Device.settle(1000);
		PhotoView view = Device.find(app.getWindow().getDecorView(), PhotoView.class).get(0);
		view.scrollToPage(2);
		Device.settle(300);
		int album = view.getAlbum().getAlbumId();
		int position = view.getCurrentIndex();
		assertTrue(position > 0);
		assertFalse(view.isSingleMode());

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		ViewPhotoList rotated = rotated(controller);
		assertTrue(rotated != app);
		PhotoView after = Device.find(rotated.getWindow().getDecorView(), PhotoView.class).get(0);
		assertEquals(album, after.getAlbum().getAlbumId());
		// the row that was at the top is at the top again, however many columns the new width has
		int back = after.getCurrentIndex();
		assertTrue(back + " for " + position, back > 0 && back <= position && position - back < 4);
		assertFalse(after.isSingleMode());
		assertTrue(Device.describe(rotated).contains("Cam (30 pics)"));
	}

	/**
	 * The window system's part after a configuration change: the new window is shown and its
	 * SurfaceViews get their surface, which Robolectric's configurationChange leaves out.
	 */
	private static ViewPhotoList rotated(ActivityController<ViewPhotoList> controller) {
		controller.visible();
		Device.settle(100);
		for (SurfaceView view : Device.find(controller.get().getWindow().getDecorView(), SurfaceView.class)) {
			BitmapSurface.give(view, view.getWidth(), view.getHeight());
		}
		Device.settle(1500);
		return controller.get();
	}
}
