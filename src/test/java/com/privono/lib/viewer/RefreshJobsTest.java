/*
 * Drives ViewPhotoList's refresh menu items under Robolectric, against a fake device from
 * host.Device. Each test boots a fresh device, writes photo files to its storage, launches the app
 * and reads private fields through SlideshowJobsTest.get. The first test checks that a thumbnail
 * refresh finds a file copied into the open album's folder. The second checks that a gallery
 * refresh finds a new album, and that the media-scanner item broadcasts a mount of the storage
 * root and finishes the activity.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.SlideshowJobsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.privono.lib.ResourceIds;

import host.BitmapSurface;
import host.Device;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Refresh thumbnails scans the album's folder, refresh gallery reloads, rescan media broadcasts a mount. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class RefreshJobsTest {

	@Test
	public void refreshThumbnailsFindsNewFilesInTheAlbumFolder() throws Exception {
		Device.boot();
		File first = Device.photo("DCIM/Beach/b0.jpg", 64, 48, Color.RED);
		Device.photo("DCIM/Cats/c0.jpg", 64, 48, Color.GREEN);
		ViewPhotoList activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		MediaAdapter adapter = get(activity, "photoAdapter");
		PhotoView view = get(activity, "photoView");
		// With Beach open, the refresh below works on Beach, and one item is the baseline before
		// the copy.
		SlideshowJobsTest.open(activity, adapter.getAlbumByName("Beach"));
		assertEquals("Beach", adapter.getAlbumAt(view.getAlbum().getAlbumId()).name);
		assertEquals(1, adapter.getItemCount());

		// The copy goes around Device.photo, so only the folder scan can find b1.jpg: one item
		// before plus one found gives two, and the toast reports one.
		Files.copy(first.toPath(), new File(first.getParentFile(), "b1.jpg").toPath());
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.refresh_thumbnails));
		Device.settle(1500);
		assertEquals(2, adapter.getItemCount());
		assertEquals(activity.getString(ResourceIds.Strings.scan_completed, 1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshGalleryReloadsAndRescanBroadcastsAMount() throws Exception {
		Device.boot();
		File first = Device.photo("DCIM/Beach/b0.jpg", 64, 48, Color.RED);
		ViewPhotoList activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		MediaAdapter adapter = get(activity, "photoAdapter");
		// Written after launch, so Dogs can only show up through the gallery reload.
		Device.photo("DCIM/Dogs/d0.jpg", 64, 48, Color.BLUE);
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.refresh_gallery));
		Device.settle(800);
		assertTrue(adapter.getAlbumByName("Dogs") != null);
		assertTrue(adapter.getAlbumByName("Beach") != null);

		File unscanned = new File(Device.storage(), "Pictures/Birds/p0.jpg");
		unscanned.getParentFile().mkdirs();
		Files.copy(first.toPath(), unscanned.toPath());
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.media_scanner));
		Device.settle(100);
		Application app = RuntimeEnvironment.getApplication();
		// The check relies on the mount intent being the first broadcast recorded in this test.
		Intent mount = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, mount.getAction());
		assertEquals(Device.storage(), new File(mount.getData().getPath()));
		assertEquals(activity.getString(ResourceIds.Strings.scanner_started), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// A query by file path shows that the provider lists the copied Pictures/Birds file in
		// exactly one row.
		try (android.database.Cursor c = app.getContentResolver().query(Uri.parse("content://media/external/images/media"),
				null, "_data = ?", new String[] { unscanned.getPath() }, null)) {
			assertEquals(1, c.getCount());
		}
	}
}
