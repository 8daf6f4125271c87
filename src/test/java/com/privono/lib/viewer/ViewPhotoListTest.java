/*
 * Robolectric smoke test that the launcher activity runs through setup and its queued main-thread
 * work without finishing.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewPhotoListTest {

	@Test
	public void startsAsTheLauncher() {
		ViewPhotoList activity = Robolectric.buildActivity(ViewPhotoList.class).setup().get();
		// Runs tasks posted during setup before checking.
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
	}
}
