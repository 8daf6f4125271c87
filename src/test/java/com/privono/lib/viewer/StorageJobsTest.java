/*
 * Robolectric tests of storage events: broadcasts for shared, mounted and unmounted media each
 * show their toast, and a mount broadcast makes the adapter reload so a photo added meanwhile
 * appears. Shadowed file system statistics and external storage state make the launch show the
 * low-storage or missing-SD dialog, checked through the activity's description.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.SlideshowJobsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.privono.lib.ResourceIds;

import host.BitmapSurface;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Mount and unmount broadcasts tell the user and reload; low storage and a missing SD card show their dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class StorageJobsTest {

	@Test
	public void mountBroadcastsShowTheirMessageAndReload() throws Exception {
		Device.boot();
		Device.photo("DCIM/Beach/b0.jpg", 64, 48, Color.RED);
		ViewPhotoList activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		// The activity's adapter, fetched through the get helper, is checked after the mount
		// broadcast.
		MediaAdapter adapter = get(activity, "photoAdapter");
		Uri volume = Uri.fromFile(Device.storage());

		// A shared volume is reported with the unmounted message.
		activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SHARED", volume));
		Device.settle(300);
		assertEquals(activity.getString(ResourceIds.Strings.media_unmounted), ShadowToast.getTextOfLatestToast());
		// Added while the volume is shared, so only a reload can show it.
		Device.photo("DCIM/Dogs/d0.jpg", 64, 48, Color.BLUE);
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, volume));
		Device.settle(800);
		// The mount toast comes before the reload check.
		assertEquals(activity.getString(ResourceIds.Strings.media_mounted), ShadowToast.getTextOfLatestToast());
		assertTrue(adapter.getAlbumByName("Dogs") != null);
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, volume));
		Device.settle(300);
		assertEquals(activity.getString(ResourceIds.Strings.media_unmounted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowStorageShowsItsDialog() throws Exception {
		Device.boot();
		// Registers 4·1024·1024 total blocks with only 100 free and 100 available for the storage
		// directory.
		ShadowStatFs.registerStats(Device.storage(), 4 * 1024 * 1024, 100, 100);
		ViewPhotoList activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		assertTrue(Device.describe(activity).contains(activity.getString(ResourceIds.Strings.low_storage_dialog_body)));
	}

	@Test
	public void missingSdShowsItsDialogOnceWelcomed() throws Exception {
		Device.boot();
		// The external storage state reports the card as removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Marks welcome as shown, as the test's name says this dialog needs.
		RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putBoolean("welcome.shown", true).commit();
		ViewPhotoList activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		assertTrue(Device.describe(activity).contains(activity.getString(ResourceIds.Strings.nosd_dialog_body)));
	}
}
