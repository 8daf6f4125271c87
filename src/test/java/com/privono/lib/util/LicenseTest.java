/*
 * Uses the Robolectric application context with LockStore, LicensePolicy and LicenseHelper. One
 * test saves a LockInfo and loads it back. One registers a callback on com.b.a.a.e and waits on a
 * latch for its a(int) call. One sets static PhotoSettings fields to check every FeatureFlags
 * gate. The @After hook resets both static fields to zero so the gates start off in the next test.
 */
package com.privono.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privono.lib.album.LockInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence record, a refused check as ViewPhotoList's callback handles it, and the premium
 * gate of FeatureFlags.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void resetGate() {
		PhotoSettings.pageViewLevel = 0;
		PhotoSettings.overrideMode = 0;
	}

	@Test
	public void recordIsSavedAndLoadedBackWithTheFirstCheckTime() {
		String key = LockStore.readKey(context);
		// Before anything is saved, load returns a record whose lockedUntil is 0.
		assertEquals(0L, LicensePolicy.load(context, key).lockedUntil);
		LockInfo info = new LockInfo();
		info.albumName = "d11=";
		info.source = "c18=";
		long before = System.currentTimeMillis();
		LicensePolicy.save(context, key, info);
		// The object passed to save keeps lockedUntil at 0, yet the loaded copy holds a time no
		// earlier than the one taken just before saving.
		assertEquals(0L, info.lockedUntil);
		LockInfo loaded = LicensePolicy.load(context, key);
		assertEquals("d11=", loaded.albumName);
		assertEquals("c18=", loaded.source);
		assertTrue(loaded.lockedUntil >= before);
	}

	@Test
	public void refusedCheckStoresItsCodeAndEntersSaveMode() throws Exception {
		// pageViewLevel is made non-zero first so the test can see isPremium become false
		// afterwards.
		PhotoSettings.pageViewLevel = 2;
		final CountDownLatch answered = new CountDownLatch(1);
		final com.b.a.a.e checker = new com.b.a.a.e(context,
				CacheStores.create(context), "key");
		// Handles each answer as ViewPhotoList's MessageCallback does.
		checker.a(new com.b.a.a.f() {
			// Only a(int) counts the latch down, so the wait below ends only once that handler has
			// run with its own string.
			public void a(int s) {
				LicenseHelper.handleLicenseResult(context, checker, s, "QsDm==");
				answered.countDown();
			}
			public void b(int s) {
				LicenseHelper.handleLicenseResult(context, checker, s, "d11=");
			}
			public void c(int s) {
				LicenseHelper.handleLicenseResult(context, checker, s, "NcTr=");
			}
		});
		// The wait is capped at 10 seconds, and a timeout fails the test.
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		assertEquals(1, PhotoSettings.overrideMode);
		assertFalse(FeatureFlags.isPremium());
		LockInfo stored = LicensePolicy.load(context, LockStore.readKey(context));
		// The stored record holds the string that a(int) passed and has a non-zero lockedUntil.
		assertEquals("QsDm==", stored.albumName);
		assertTrue(stored.lockedUntil > 0L);
	}

	@Test
	public void premiumIsOffUntilATestSetsItAndSaveModeTurnsItOff() {
		// With both fields at zero, none of the gates holds, nor does isMiscFeatureUnlocked.
		assertFalse(anyPremiumGate());
		assertFalse(FeatureFlags.isMiscFeatureUnlocked());
		// Level 1 alone turns on all eight gates checked below.
		PhotoSettings.pageViewLevel = 1;
		assertTrue(FeatureFlags.isPremium() && FeatureFlags.isPremiumSecondary()
				&& FeatureFlags.isPremiumAlt() && FeatureFlags.isPremiumTertiary()
				&& FeatureFlags.isFevEnabled() && FeatureFlags.isI32bEnabled()
				&& FeatureFlags.isAshufEnabled() && FeatureFlags.isMiscFeatureUnlocked());
		// After enterSaveMode none of the seven gates in anyPremiumGate holds, even though nothing
		// here sets pageViewLevel back.
		PhotoSettings.enterSaveMode();
		assertFalse(anyPremiumGate());
	}

	/** The gates that the locker, the share text and the feature unlocks rest on. */
	private static boolean anyPremiumGate() {
		// isMiscFeatureUnlocked is left out here; it is checked on its own above.
		return FeatureFlags.isPremium() || FeatureFlags.isPremiumSecondary()
				|| FeatureFlags.isPremiumAlt() || FeatureFlags.isPremiumTertiary()
				|| FeatureFlags.isFevEnabled() || FeatureFlags.isI32bEnabled()
				|| FeatureFlags.isAshufEnabled();
	}
}
