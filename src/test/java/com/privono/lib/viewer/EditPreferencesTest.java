/*
 * Drives EditPreferences directly and checks what it stores and does. Each test builds the
 * activity through open, which also records it for the @After step. That step puts back the stored
 * values and the static level the tests change. Subscreens are opened by running their click
 * listeners; each entry is then found by its key string and its listeners are called directly.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.locker.LockerSetup;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.StorageUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * EditPreferences as ViewPhotoList opens it for request 5: what it stores PhotoSettings reads,
 * its screens open, the cache clears, force-SD asks first, and the locker entries start LockerSetup only with premium.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class EditPreferencesTest {

	private EditPreferences opened;

	/** PhotoSettings keeps its values in statics, so the code's defaults are stored back. */
	@After
	public void restoreSettings() {
		// pageViewLevel is a public static that the locker test raises, so it is reset by hand;
		// the three preferences go back to false, false and "1", and reloadSettings copies them
		// into PhotoSettings' statics.
		PhotoSettings.pageViewLevel = 0;
		opened.getSharedPreferences("app", 0).edit()
				.putBoolean(opened.getString(Strings.pref_key_sShowTrash), false)
				.putBoolean(opened.getString(Strings.pref_key_sForceUseSD), false)
				.putString(opened.getString(Strings.pref_key_sPageSortOrder), "1").commit();
		PhotoSettings.reloadSettings(opened);
	}

	private EditPreferences open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPreferences.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// setup() takes the activity through create, start and resume, so findPreference works
		// right away.
		opened = Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
		return opened;
	}

	private static Preference find(EditPreferences prefs, int keyRes) {
		// Preferences are keyed by string resources, so the resource id is turned into its string
		// first.
		return prefs.findPreference(prefs.getString(keyRes));
	}

	/** Opens a subscreen the way a tap on it does: its click listener runs. */
	private static void openScreen(EditPreferences prefs, int keyRes) {
		PreferenceScreen screen = (PreferenceScreen) find(prefs, keyRes);
		// The click listener is run rather than a view click; what it does is what the later
		// checks rely on, such as the licence summary and the locker entries' enabled state.
		screen.getOnPreferenceClickListener().onPreferenceClick(screen);
	}

	@Test
	public void storedSettingsAreReadByPhotoSettings() {
		EditPreferences prefs = open();
		((ListPreference) find(prefs, Strings.pref_key_sPageSortOrder)).setValue("7");
		((CheckBoxPreference) find(prefs, Strings.pref_key_sShowTrash)).setChecked(true);
		// setValue and setChecked store their values; reloadSettings then reads them back, and "7"
		// must come out as PageSort.TITLE_DESC.
		PhotoSettings.reloadSettings(prefs);
		assertEquals(PhotoSettings.PageSort.TITLE_DESC, PhotoSettings.getPageSortOrder());
		assertTrue(PhotoSettings.isShowTrash());
	}

	@Test
	public void advancedScreenClearsTheCache() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageUtils.reset();
		// Storage is reported as mounted and StorageUtils reset before the path is resolved, so
		// the test file sits in the same cache folder the clear will use.
		File cached = new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.cache/page"), "p1");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		EditPreferences prefs = open();
		openScreen(prefs, Strings.pref_key_settings_adv);
		openScreen(prefs, Strings.pref_key_settings_sSysInfo);
		assertTrue(find(prefs, Strings.pref_key_sLicenseInfo).getSummary().toString()
				.startsWith(prefs.getString(Strings.summary_sLicenseInfoPlay)));
		Preference clear = find(prefs, Strings.pref_key_sClearCache);
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		// The clear finishes later, so this loop polls up to 300 times with a 10 ms sleep, about 3
		// seconds, and idles the main looper each round so posted work can run.
		for (int i = 0; i < 300 && cached.exists(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(cached.exists());
	}

	@Test
	public void forceSdAsksBeforeItChanges() {
		RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(Strings.pref_key_sForceUseSD), true).commit();
		EditPreferences prefs = open();
		openScreen(prefs, Strings.pref_key_settings_adv);
		CheckBoxPreference forceSd = (CheckBoxPreference) find(prefs, Strings.pref_key_sForceUseSD);
		// The change listener returns false, so the box keeps its checked state while the dialog
		// asks; only its positive button unchecks it, closes the dialog and stores false.
		assertFalse(forceSd.getOnPreferenceChangeListener().onPreferenceChange(forceSd, false));
		assertTrue(forceSd.isChecked());
		Dialog asked = ShadowDialog.getLatestDialog();
		asked.findViewById(Ids.positiveButton).performClick();
		assertFalse(forceSd.isChecked());
		assertFalse(asked.isShowing());
		PhotoSettings.reloadSettings(prefs);
		assertFalse(PhotoSettings.isForceUseSd());
	}

	@Test
	public void lockerEntriesOpenLockerSetupOnlyWithPremium() {
		EditPreferences prefs = open();
		openScreen(prefs, Strings.pref_key_settings_locker);
		assertFalse(find(prefs, Strings.pref_key_sAddPassword).isEnabled());

		// The level is read when the locker screen opens: at 0 its entries are disabled, and after
		// raising it to 1 the screen is opened again to enable them.
		PhotoSettings.pageViewLevel = 1;
		openScreen(prefs, Strings.pref_key_settings_locker);
		Preference reset = find(prefs, Strings.pref_key_sResetPassword);
		assertTrue(reset.isEnabled());
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		Intent started = shadowOf(prefs).getNextStartedActivity();
		assertEquals(LockerSetup.class.getName(), started.getComponent().getClassName());
		// The reset entry starts LockerSetup with the "action" extra set to 1; -1 only shows up if
		// the extra is missing.
		assertEquals(1, started.getIntExtra("action", -1));
	}
}
