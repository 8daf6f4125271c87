/*
 * Tests ShowQuickStart by itself, launched with FLAG_ACTIVITY_CLEAR_TOP. open builds and sets up a
 * fresh activity for each test. storedAcceptance reads the "eula.accepted.2" boolean from the
 * "app" shared preferences, and a missing key reads as false, so declining must leave that key
 * unset or false.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.util.PhotoSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ShowQuickStart as ViewPhotoList opens it for request 3: accepting the EULA is stored and
 * returns RESULT_OK; declining returns RESULT_CANCELED and stores nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowQuickStartTest {

	private static ShowQuickStart open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowQuickStart.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(ShowQuickStart.class, intent).setup().get();
	}

	private static boolean storedAcceptance() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE)
				.getBoolean("eula.accepted.2", false);
	}

	@Test
	public void acceptingTheEulaIsStored() {
		ShowQuickStart qs = open();
		// Before acceptance only the accept button shows; the OK button is INVISIBLE, so it still
		// takes its layout space.
		assertEquals(View.VISIBLE, qs.findViewById(Ids.qs_btn_accept).getVisibility());
		assertEquals(View.INVISIBLE, qs.findViewById(Ids.qs_btn_ok).getVisibility());
		qs.findViewById(Ids.qs_btn_accept).performClick();
		assertTrue(qs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(qs).getResultCode());
		assertTrue(storedAcceptance());
		// Acceptance is visible both in the preferences file and through PhotoSettings.
		assertTrue(PhotoSettings.isEulaAccepted());
	}

	@Test
	public void decliningStoresNothing() {
		ShowQuickStart qs = open();
		qs.findViewById(Ids.qs_btn_decline).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(qs).getResultCode());
		assertFalse(storedAcceptance());
	}
}
