/*
 * Opens LockerSetup with an "action" extra, fills its EditText fields by id and clicks OK, then
 * uses await() to pump the main looper until the worker thread's messages flip the ViewFlipper to
 * the wanted page or finish the activity. setUp mounts shadow external storage and resets
 * StorageUtils before each test. The @After hook clears the static premium level. The first test
 * creates a locker and shows that a reset goes through only with the stored answer; the second
 * shows that without premium the activity finishes cancelled and creates no locker folder.
 */
package com.privono.lib.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.StorageUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * LockerSetup as EditPreferences opens it: "action" 0 creates the locker, 1 resets its password
 * by the answer to the reset question. Premium is switched on by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerSetupTest {

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageUtils.reset();
	}

	@After
	public void premiumOff() {
		// pageViewLevel is a static field, so it would keep its value into later tests unless it
		// is cleared here.
		PhotoSettings.pageViewLevel = 0;
	}

	private static LockerSetup open(int action) {
		Intent intent = new Intent().putExtra("action", action);
		return Robolectric.buildActivity(LockerSetup.class, intent).setup().get();
	}

	/** Lets the worker thread run and the UI thread handle what it sent, until page shows. */
	private static void await(Activity activity, int page) throws InterruptedException {
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(Ids.flipper);
		// The loop runs at most 500 rounds of 10 ms, about 5 s, and also stops once the activity
		// is finishing; a page of -1 is never a child index, so passing it waits for the activity
		// to finish.
		for (int i = 0; i < 500 && !activity.isFinishing() && flipper.getDisplayedChild() != page; i++) {
			Thread.sleep(10);
			// Each idle runs the messages queued on the main looper, which is where the worker
			// thread's results are handled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void createsLockerThenResetsOnlyByTheAnswer() throws Exception {
		// Premium is switched on before the activity opens, because the second test shows that
		// without it the activity finishes at once.
		PhotoSettings.pageViewLevel = 1;
		LockerSetup setup = open(0);
		await(setup, 1);
		type(setup, Ids.locker_setup_pwd_box, "secret");
		type(setup, Ids.locker_setup_pwd_confirm_box, "secret");
		type(setup, Ids.locker_setup_recovery_box, "First pet?");
		type(setup, Ids.locker_setup_recovery_confirm_box, "Tom");
		// The OK click starts the create work off the UI thread, so the test has to wait for the
		// activity to finish rather than check right away.
		setup.findViewById(Ids.locker_btn_ok).performClick();
		await(setup, -1);
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertEquals("First pet?", Locker.getResetQuestion());

		// Action 1 opens on child 2, whose question text must be the one saved by the create step.
		LockerSetup reset = open(1);
		await(reset, 2);
		assertEquals("First pet?", ((TextView) reset.findViewById(Ids.locker_reset_question)).getText().toString());
		// "Rex" differs from the stored answer "Tom", so this attempt must fail.
		type(reset, Ids.locker_reset_answer_box, "Rex");
		type(reset, Ids.locker_reset_new_pwd_box, "new");
		type(reset, Ids.locker_reset_new_pwd_confirm_box, "new");
		// Clearing earlier toasts makes the loop below wait for a toast from this click only, at
		// most 100 rounds of 10 ms.
		ShadowToast.reset();
		reset.findViewById(Ids.locker_btn_ok).performClick();
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(reset.getString(Strings.locker_pwd_reset_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(reset.isFinishing());
		// The failed reset left the old password in place.
		assertTrue(Locker.unlockLocker("secret"));

		// Only the answer changes; the two new-password boxes still hold "new" from before.
		type(reset, Ids.locker_reset_answer_box, "Tom");
		reset.findViewById(Ids.locker_btn_ok).performClick();
		await(reset, -1);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		assertTrue(Locker.unlockLocker("new"));
	}

	@Test
	public void refusesWithoutPremiumAndTouchesNoLocker() throws Exception {
		LockerSetup setup = open(0);
		// This test does not pump the looper; it only waits 100 ms of real time before checking
		// that the activity finished.
		Thread.sleep(100);
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
		// The locker's data folder under the preferred storage path must not exist after the
		// refusal.
		assertFalse(new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.data")).exists());
	}
}
