/*
 * Exercises screens reached from ViewPhotoList's main screen: quick start with its EULA buttons,
 * the preference screens, the media finder and the fish bowl view. startApp boots a device with
 * one Trip photo and launches the app. The launch itself requests quick start, so each test either
 * answers that request or consumes it with getNextStartedActivityForResult, so that the next
 * lookup returns the activity the test opens. Results go back to the main screen by hand through
 * receiveResult. Device.settle then lets the main screen's posted work run before the checks.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.album.LockInfo;
import com.privono.lib.fileviewer.ViewDirectories;
import com.privono.lib.fish.FishBowlView;
import com.privono.lib.util.LicensePolicy;
import com.privono.lib.util.LockStore;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import host.BitmapSurface;
import host.Device;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** From the main screen: settings, quick start and EULA, media finder, fish bowl. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
@SuppressWarnings("deprecation")
public class ScreenJobsTest {

	/**
	 * The single photo gives the app an album, and DCIM/Trip is the folder the media-finder test
	 * expects to see listed and reopened.
	 */
	private static ViewPhotoList startApp() throws Exception {
		Device.boot();
		Device.photo("DCIM/Trip/a.jpg", 64, 48, Color.RED);
		return Device.<ViewPhotoList>start(Device.launcher()).get();
	}

	@Test
	public void quickStartShowsFirstAndItsEulaAnswerReachesTheMainScreen() throws Exception {
		ViewPhotoList app = startApp();
		// The launch asks for quick start under request code 3 without any menu action.
		ShadowActivity.IntentForResult toQs = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(ShowQuickStart.class.getName(), toQs.intent.getComponent().getClassName());
		assertEquals(3, toQs.requestCode);
		ShowQuickStart qs = Robolectric.buildActivity(ShowQuickStart.class, toQs.intent).setup().get();
		assertTrue(Device.describe(qs).contains(qs.getString(Strings.qs_basic_desc)));
		qs.findViewById(Ids.qs_btn_accept).performClick();
		assertTrue(PhotoSettings.isEulaAccepted());
		// With the EULA accepted, handing quick start's result back leaves the main screen open
		// after the settle.
		shadowOf(app).receiveResult(toQs.intent, shadowOf(qs).getResultCode(), shadowOf(qs).getResultIntent());
		Device.settle(300);
		assertFalse(app.isFinishing());

		// from the menu; declining leaves the app
		shadowOf(app).clickMenuItem(Ids.quickstart);
		Intent again = shadowOf(app).getNextStartedActivityForResult().intent;
		ShowQuickStart declined = Robolectric.buildActivity(ShowQuickStart.class, again).setup().get();
		declined.findViewById(Ids.qs_btn_decline).performClick();
		// The declined activity's result code with a null intent is enough to make the main screen
		// finish.
		shadowOf(app).receiveResult(again, shadowOf(declined).getResultCode(), null);
		assertTrue(app.isFinishing());
	}

	@Test
	public void settingsFromTheMenuAreReadBackAndShowTheLicenceRecord() throws Exception {
		ViewPhotoList app = startApp();
		// Drops the quick-start request from the launch, so the next lookup returns the settings
		// activity.
		shadowOf(app).getNextStartedActivityForResult();
		shadowOf(app).clickMenuItem(Ids.settings);
		ShadowActivity.IntentForResult toPrefs = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(5, toPrefs.requestCode);
		EditPreferences prefs = Robolectric.buildActivity(EditPreferences.class, toPrefs.intent).setup().get();
		// every screen opens as a tap on it opens it
		PreferenceScreen root = prefs.getPreferenceScreen();
		int opened = 0;
		// Each root item that is a PreferenceScreen is clicked at its position through the root's
		// onItemClick, which shows that screen's dialog. Dismissing the dialog before moving on
		// keeps at most one open. The expected count of 7 pins how many sub-screens the root
		// holds.
		for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
			if (root.getRootAdapter().getItem(i) instanceof PreferenceScreen) {
				PreferenceScreen sub = (PreferenceScreen) root.getRootAdapter().getItem(i);
				root.onItemClick(null, null, i, 0);
				assertTrue(sub.getTitle().toString(), sub.getDialog().isShowing());
				sub.getDialog().dismiss();
				opened++;
			}
		}
		assertEquals(7, opened);
		CheckBoxPreference trash = (CheckBoxPreference) prefs.findPreference(prefs.getString(Strings.pref_key_sShowTrash));
		trash.setChecked(true);
		PreferenceScreen info = (PreferenceScreen) prefs.findPreference(prefs.getString(Strings.pref_key_settings_sSysInfo));
		// Calling the sys-info screen's click listener directly fills in the licence summary. It
		// should equal the summary prefix string followed by the description of the LockInfo
		// loaded with the key LockStore reads.
		info.getOnPreferenceClickListener().onPreferenceClick(info);
		LockInfo stored = LicensePolicy.load(prefs, LockStore.readKey(prefs));
		assertEquals(prefs.getString(Strings.summary_sLicenseInfoPlay) + stored.describe(),
				prefs.findPreference(prefs.getString(Strings.pref_key_sLicenseInfo)).getSummary().toString());
		// After settings returns RESULT_OK with no data and the settle, PhotoSettings reflects the
		// checked trash box.
		shadowOf(app).receiveResult(toPrefs.intent, Activity.RESULT_OK, null);
		Device.settle(300);
		assertTrue(PhotoSettings.isShowTrash());
		// Unchecks the box and reloads PhotoSettings from it, so trash display reads as off again
		// once the test ends.
		trash.setChecked(false);
		PhotoSettings.reloadSettings(prefs);
	}

	@Test
	public void mediaFinderReturnsAFolderThatTheMainScreenOpens() throws Exception {
		ViewPhotoList app = startApp();
		shadowOf(app).getNextStartedActivityForResult();
		shadowOf(app).clickMenuItem(Ids.media_finder);
		ShadowActivity.IntentForResult toFinder = shadowOf(app).getNextStartedActivityForResult();
		// Request code 10 is the finder's; the albums travel under the extra key "0".
		assertEquals(10, toFinder.requestCode);
		// the albums go along, so the finder knows which folders are albums already
		assertTrue(toFinder.intent.hasExtra("0"));
		ViewDirectories finder = Robolectric.buildActivity(ViewDirectories.class, toFinder.intent).setup().get();
		assertTrue(Device.describe(finder).contains("text: DCIM/Trip"));
		// Finder menu item 1 sets RESULT_OK with a result intent, which is handed back to the main
		// screen.
		finder.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
		shadowOf(app).receiveResult(toFinder.intent, Activity.RESULT_OK, shadowOf(finder).getResultIntent());
		Device.settle(800);
		// the returned folder is the open album, with its photo
		assertEquals(PhotoUtil.pathHash(new File(Device.storage(), "DCIM/Trip")), app.photoView.getAlbum().getAlbumId());
		assertEquals(1, app.photoAdapter.getItemCount());
	}

	@Test
	public void fishBowlOnTheMainScreenDraws() throws Exception {
		ViewPhotoList app = startApp();
		// Takes the first FishBowlView found under the decor view.
		FishBowlView bowl = Device.find(app.getWindow().getDecorView(), FishBowlView.class).get(0);
		assertTrue(bowl.isShown());
		// the window gets its focus back, as when the start's dialogs are gone
		app.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		String first = draw(bowl);
		assertTrue(first, first.contains("drawable/fish_"));
	}

	/**
	 * Draws the view into an ARGB_8888 bitmap of its laid-out size and returns the shadow canvas's
	 * text record of the draw calls, where the test looks for a fish drawable name.
	 */
	private static String draw(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas).getDescription();
	}
}
