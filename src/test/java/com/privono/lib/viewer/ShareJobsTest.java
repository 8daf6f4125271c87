/*
 * Drives photo sharing from the started app. start builds the albums, open and tapAlbum send the
 * gallery overlay's album message to the activity's handler, and marked with markAll selects every
 * thumbnail of an album. A share menu item then leads to a size dialog, and click picks a button
 * and waits. The tests check the resized copies in the shared-photos folder and the chooser
 * intents, the one-intent-per-file path when PhotoSettings.pageViewLevel is 1, and that a folder
 * without space yields no share.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.JobsApp.click;
import static com.privono.lib.viewer.JobsApp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import com.privono.lib.R;
import com.privono.lib.album.AlbumState;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import host.BitmapSurface;
import host.Device;

/** Share marked photos from the started app, sized in the share dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class ShareJobsTest {

	/** Two albums, Trips (two 800x600 photos) and Cats (one); the app started over them. */
	static ViewPhotoList start() throws Exception {
		Device.boot();
		Device.photo("Pictures/Trips/a.jpg", 800, 600, Color.RED);
		Device.photo("Pictures/Trips/b.jpg", 800, 600, Color.BLUE);
		Device.photo("DCIM/Cats/c.jpg", 600, 800, Color.GREEN);
		ViewPhotoList activity = (ViewPhotoList) Device.start(Device.launcher()).get();
		// Drops what the launch started, so later lookups return only what the share actions
		// start.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	/** Opens an album the way a tap on it in the gallery overlay does (message 31). */
	static void open(ViewPhotoList activity, String name) throws Exception {
		tapAlbum(activity, name, 31);
	}

	/** A tap on an album of the gallery overlay: message 31 opens it, 37 picks it as a target. */
	static void tapAlbum(ViewPhotoList activity, String name, int what) throws Exception {
		// The first album whose name matches is sent with the given message code, and the settle
		// gives the handler time to act. An unknown name fails the test instead of doing nothing.
		for (AlbumState album : activity.photoAdapter.getAlbums()) {
			if (name.equals(album.name)) {
				PhotoUtil.sendBundleMessage(SlideshowJobsTest.<Handler>get(activity, "handler"), what, album.toBundle(), 0);
				Device.settle(400);
				return;
			}
		}
		throw new AssertionError("no album " + name);
	}

	/** The app started, an album open and all its photos marked. */
	static ViewPhotoList marked(String album) throws Exception {
		ViewPhotoList activity = start();
		open(activity, album);
		markAll(activity);
		return activity;
	}

	/** Mark mode from the menu, then a long press on each thumbnail of the open album. */
	static void markAll(ViewPhotoList activity) throws Exception {
		menu(activity, R.id.mark_thumbnail);
		// Pages and each page's frames are private lists read by reflection. Walking a copy of the
		// frames keeps the loop valid even if toggling a frame changes the page's list.
		for (Object page : SlideshowJobsTest.<List<?>>get(activity.photoView, "pages")) {
			for (Object frame : new ArrayList<Object>(SlideshowJobsTest.<List<?>>get(page, "frames"))) {
				((ThumbnailPage) page).toggleSelection((ViewState) frame);
			}
		}
	}

	@Test
	public void sharesResizedCopiesOfTheMarkedPhotos() throws Exception {
		ViewPhotoList activity = marked("Trips");
		menu(activity, R.id.menu_share_photos);
		// Picking the low size and waiting 700 ms lets the copying finish before the folder is
		// read.
		click(R.id.radio_low, 700);

		File shared = new File(Device.storage(), "FishBowlPhoto/FishBowl_Shared_Photos");
		String[] copies = shared.list();
		// One copy for each of the two marked Trips photos, sent together as ACTION_SEND_MULTIPLE
		// inside a chooser, with text.
		assertEquals(2, copies.length);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertTrue(send.hasExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void powerShareSendsOneIntentPerFileWithoutTextWhenPremium() throws Exception {
		ViewPhotoList activity = marked("Trips");
		// pageViewLevel is static, so the finally block puts it back to 0 even when a click fails.
		PhotoSettings.pageViewLevel = 1;
		try {
			menu(activity, R.id.menu_powershare_photos);
			// Power share asks for a confirmation before the size dialog.
			click(R.id.positiveButton, 700);
			click(R.id.radio_full, 700);
		} finally {
			PhotoSettings.pageViewLevel = 0;
		}
		Intent first = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, first.getAction());
		assertFalse(first.hasExtra(Intent.EXTRA_TEXT));
		// Returning RESULT_OK for the first chooser makes the app start the second, which carries
		// a different stream.
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK, null);
		Intent second = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, second.getAction());
		assertNotEquals(first.getParcelableExtra(Intent.EXTRA_STREAM), second.getParcelableExtra(Intent.EXTRA_STREAM));
		// Power share leaves no shared folder behind, since list() returns null when the path is
		// not a directory.
		assertNull(new File(Device.storage(), "FishBowlPhoto/FishBowl_Shared_Photos").list());
	}

	@Test
	public void noSpaceForCopiesSharesNothing() throws Exception {
		ViewPhotoList activity = marked("Trips");
		// Registers 100 blocks with 10 free and 10 available for the shared folder. That is too
		// little for the copies, so no chooser starts and the toast reports no space.
		ShadowStatFs.registerStats(new File(Device.storage(), "FishBowlPhoto/FishBowl_Shared_Photos"), 100, 10, 10);
		menu(activity, R.id.menu_share_photos);
		click(R.id.radio_low, 700);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(activity.getString(R.string.share_insufficent_space_none), ShadowToast.getTextOfLatestToast());
	}
}
