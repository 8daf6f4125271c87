/*
 * Drives the locker through the running main screen. Each test boots a device with two photos in
 * DCIM/Trip, marks the eula as accepted, starts the launcher, then picks menu items, clicks dialog
 * buttons and waits for toasts. PhotoSettings.pageViewLevel is static state that tests raise to 1
 * to reach the password dialog, and the @After method puts it back along with save mode and pause,
 * so one test's unlock cannot leak into the next. The helpers build on each other: unlockWith goes
 * through menu, until and JobsApp.click, and lockTrip goes through open, album and two dialog
 * clicks.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.TextView;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.album.AlbumState;
import com.privono.lib.locker.Locker;
import com.privono.lib.locker.LockerSetup;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;

import host.BitmapSurface;
import host.Device;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * From the main screen: the locker set up from the settings, photos locked into it
 * from the hide options, the locker opened for this run by its password, and moved out again.
 * Premium is switched on only by the tests' own call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
@SuppressWarnings("deprecation")
public class LockerJobsTest {

	/**
	 * Runs after every test, passed or failed, because PhotoSettings is static and outlives the
	 * activity that changed it.
	 */
	@After
	public void lockAgain() {
		// Level 0 is what the free-build steps expect: with it, the unlock item answers only with
		// the pay-version toast.
		PhotoSettings.pageViewLevel = 0;
		PhotoSettings.exitSaveMode();
		// A successful unlock leaves PhotoSettings.isPaused() true, which later tests assert false
		// at their start, so resume has to run here.
		PhotoSettings.resume();
	}

	/**
	 * The eula flag is committed before the launcher starts, so the activity already sees it when
	 * it is created.
	 */
	static ViewPhotoList startApp() throws Exception {
		Device.boot();
		Device.photo("DCIM/Trip/a.jpg", 64, 48, Color.RED);
		Device.photo("DCIM/Trip/b.jpg", 64, 48, Color.BLUE);
		RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putBoolean("eula.accepted.2", true).commit();
		return Device.<ViewPhotoList>start(Device.launcher()).get();
	}

	/**
	 * Clears the toast record before the pick, so that a shownToastCount above zero in the until
	 * loops means a toast that came after this pick.
	 */
	private static void menu(ViewPhotoList app, int id) {
		ShadowToast.reset();
		shadowOf(app).clickMenuItem(id);
		Device.settle(200);
	}

	/** Types into the password dialog (24) that the unlock menu item opened, and sends it. */
	private static String unlockWith(ViewPhotoList app, String password) {
		menu(app, Ids.unlockAllAlbumsTemp);
		// The dialog can appear only after some settling, so this waits until a dialog is showing
		// and actually holds the password box before typing.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(Ids.locker_pwd_box) != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(Ids.locker_pwd_box)).setText(password);
		JobsApp.click(Ids.passwordGoButton, 300);
		// The dialog answers with a toast; its text is what callers compare, for example
		// locker_invalid_pwd for a wrong password.
		until(() -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lets the app run until the condition holds, at most five seconds. */
	private static void until(BooleanSupplier condition) {
		// At most 50 rounds of a 100 ms settle. If the condition never holds it returns quietly,
		// and the next assertion reports the failure.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Device.settle(100);
		}
	}

	/**
	 * Searches by name and returns null when no album has that name; the tests use null as "not
	 * shown".
	 */
	private static AlbumState album(ViewPhotoList app, String name) {
		for (AlbumState a : app.photoAdapter.getAlbums()) {
			if (a.name.equals(name)) return a;
		}
		return null;
	}

	/** Opens an album as a tap on it in the gallery does (message 31). */
	private static void open(ViewPhotoList app, AlbumState album) {
		// Sends the album's bundle straight to the activity handler with what = 31 and no delay,
		// instead of finding its cover on the screen.
		PhotoUtil.sendBundleMessage(app.handler, 31, album.toBundle(), 0);
		Device.settle(800);
	}

	/** Hide options (21) on Trip, option 2, the locker confirmation (22), Yes. */
	private static void lockTrip(ViewPhotoList app) {
		// Trip must already be listed; album returns null otherwise and toBundle would throw.
		open(app, album(app, "Trip"));
		menu(app, Ids.hideAlbum);
		JobsApp.click(Ids.option2GoButton, 300);
		// Checks that the dialog on top is the Yes/No confirmation, so the next click does not hit
		// the options dialog.
		assertEquals("Yes", ((TextView) JobsApp.dialog().findViewById(Ids.positiveButton)).getText().toString());
		JobsApp.click(Ids.positiveButton, 300);
	}

	@Test
	public void settingsSetUpTheLockerWhoseNewPasswordOpensIt() throws Exception {
		ViewPhotoList app = startApp();
		PhotoSettings.pageViewLevel = 1;
		// The settings item starts EditPreferences for a result; the intent is kept so that result
		// can be handed back later.
		shadowOf(app).clickMenuItem(Ids.settings);
		Intent toPrefs = shadowOf(app).getNextStartedActivityForResult().intent;
		EditPreferences prefs = Robolectric.buildActivity(EditPreferences.class, toPrefs).setup().get();
		PreferenceScreen screen = (PreferenceScreen) prefs.findPreference(prefs.getString(Strings.pref_key_settings_locker));
		screen.getOnPreferenceClickListener().onPreferenceClick(screen);
		Preference add = prefs.findPreference(prefs.getString(Strings.pref_key_sAddPassword));
		add.getOnPreferenceClickListener().onPreferenceClick(add);
		LockerSetup setup = Robolectric.buildActivity(LockerSetup.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
		// Polls up to 100 times, sleeping 10 ms and idling the main looper each time, until the
		// password box is visible (0 is View.VISIBLE).
		for (int i = 0; i < 100 && setup.findViewById(Ids.locker_setup_pwd_box).getVisibility() != 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		((EditText) setup.findViewById(Ids.locker_setup_pwd_box)).setText("secret");
		((EditText) setup.findViewById(Ids.locker_setup_pwd_confirm_box)).setText("secret");
		((EditText) setup.findViewById(Ids.locker_setup_recovery_box)).setText("Pet?");
		// The recovery confirmation box is still empty here, so this first OK is expected to be
		// refused.
		setup.findViewById(Ids.locker_btn_ok).performClick();
		Device.settle(200);
		// an empty answer box is refused and the setup stays
		assertEquals(setup.getString(Strings.locker_setup_empty_field), ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		((EditText) setup.findViewById(Ids.locker_setup_recovery_confirm_box)).setText("Tom");
		setup.findViewById(Ids.locker_btn_ok).performClick();
		Device.settle(300);
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		// Confirms the password typed in setup is the one the locker now accepts.
		assertTrue(Locker.unlockLocker("secret"));
		// Hands back the result as if the preferences screen had finished, and checks the main
		// screen survives it.
		shadowOf(app).receiveResult(toPrefs, Activity.RESULT_OK, null);
		Device.settle(300);
		assertFalse(app.isFinishing());
	}

	@Test
	public void lockedPhotosShowOnlyAfterTheRightPasswordAndMoveOutAgain() throws Exception {
		ViewPhotoList app = startApp();
		// a free build whose locker was never set up: it stays shut, and nothing moves into it
		menu(app, Ids.unlockAllAlbumsTemp);
		until(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(Strings.locker_pay_version_only), ShadowToast.getTextOfLatestToast());
		assertFalse(PhotoSettings.isPaused());
		// Locking without a locker set up must move nothing, so both photos are still in DCIM/Trip
		// afterwards.
		lockTrip(app);
		assertEquals(2, new File(Device.storage(), "DCIM/Trip").list().length);

		// A locker now exists, but at the free level the unlock item still gives only the
		// pay-version toast.
		assertTrue(Locker.createLocker("secret", "Pet?", "Tom"));
		menu(app, Ids.unlockAllAlbumsTemp);
		until(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(Strings.locker_pay_version_only), ShadowToast.getTextOfLatestToast());

		// Level 1 lets the unlock item open the password dialog.
		PhotoSettings.pageViewLevel = 1;
		assertEquals(app.getString(Strings.locker_invalid_pwd), unlockWith(app, "wrong"));
		// A wrong password leaves the app unpaused; only the right one pauses it, as the asserts
		// two lines below show.
		assertFalse(PhotoSettings.isPaused());
		unlockWith(app, "secret");
		until(() -> album(app, "Trip") != null);
		assertTrue(ShadowToast.showedToast(app.getString(Strings.unlock_all_temp_done)));
		assertTrue(PhotoSettings.isPaused());

		lockTrip(app);
		// Locked photos land under the locker's hidden .ztmp folder in a folder named after the
		// album.
		File locked = new File(Device.storage(), "FishBowlPhoto/.ztmp/Trip");
		until(() -> album(app, "Trip") != null && album(app, "Trip").isLockerDir());
		// Only .fbi files are counted; after sorting, the first name has the form
		// digits_0_a.jpg.fbi, for example 1234_0_a.jpg.fbi.
		String[] names = locked.list((dir, name) -> name.endsWith(".fbi"));
		Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[0], names[0].matches("\\d+_0_a\\.jpg\\.fbi"));
		// The source folder is left empty once both photos are inside the locker.
		assertEquals(0, new File(Device.storage(), "DCIM/Trip").list().length);
		AlbumState inLocker = album(app, "Trip");
		assertTrue(inLocker.isLockerDir());

		// unhiding a locker album moves it out of the locker
		open(app, inLocker);
		// Unhiding an album that sits in the locker moves its photos out again, into
		// FishBowlPhoto/Trip rather than back to DCIM/Trip.
		menu(app, Ids.unhideAlbum);
		File out = new File(Device.storage(), "FishBowlPhoto/Trip");
		// out.list() is null until the folder exists, so that is checked before its length.
		until(() -> out.list() != null && out.list().length == 2);
		String[] back = out.list();
		Arrays.sort(back);
		assertArrayEquals(new String[] {"a.jpg", "b.jpg"}, back);
		// No .fbi files remain in the locker folder once both photos are out.
		assertEquals(0, locked.list((dir, name) -> name.endsWith(".fbi")).length);
	}

	@Test
	public void threeWrongPasswordsShutTheLockerForTheRun() throws Exception {
		ViewPhotoList app = startApp();
		assertTrue(Locker.createLocker("secret", "Pet?", "Tom"));
		PhotoSettings.pageViewLevel = 1;
		// Three wrong passwords in a row, each answered with the invalid-password toast.
		for (int i = 0; i < 3; i++) {
			assertEquals(app.getString(Strings.locker_invalid_pwd), unlockWith(app, "wrong" + i));
		}
		// A fourth try does not open the dialog at all; it gives the exceeded-attempts toast and
		// leaves the app unpaused.
		menu(app, Ids.unlockAllAlbumsTemp);
		until(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(Strings.locker_exceeded_attempts), ShadowToast.getTextOfLatestToast());
		assertFalse(PhotoSettings.isPaused());
		// Trip was never locked in this test, so it stays listed.
		assertNotNull(album(app, "Trip"));
	}

	@Test
	public void anUnmountedCardKeepsTheLockerShut() throws Exception {
		ViewPhotoList app = startApp();
		// StorageUtils.reset comes after the state change and before the menu pick, which then
		// reports that there is no external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		StorageUtils.reset();
		menu(app, Ids.unlockAllAlbumsTemp);
		until(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(Strings.unlock_no_external), ShadowToast.getTextOfLatestToast());
		assertFalse(PhotoSettings.isPaused());
	}
}
