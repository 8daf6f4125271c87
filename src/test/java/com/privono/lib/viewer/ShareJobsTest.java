package com.privono.lib.viewer;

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
import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import host.BitmapSurface;
import host.Device;

/** J13: share marked photos from the started app, sized in the share dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class ShareJobsTest {

	/** Two albums, Trips (two 800x600 photos) and Cats (one); the app started over them. */
	static ViewPhotoList start() throws Exception {
		boot();
		Device.photo("Pictures/Trips/a.jpg", 800, 600, Color.RED);
		Device.photo("Pictures/Trips/b.jpg", 800, 600, Color.BLUE);
		Device.photo("DCIM/Cats/c.jpg", 600, 800, Color.GREEN);
		ViewPhotoList activity = (ViewPhotoList) Device.start(Device.launcher()).get();
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	/** A fresh device: the app's cached storage volumes are those of the last test's device. */
	static void boot() {
		StorageUtils.reset();
		Device.boot();
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Opens an album the way a tap on it in the gallery overlay does (message 31). */
	static void open(ViewPhotoList activity, String name) throws Exception {
		tapAlbum(activity, name, 31);
	}

	/** A tap on an album of the gallery overlay: message 31 opens it, 37 picks it as a target. */
	static void tapAlbum(ViewPhotoList activity, String name, int what) throws Exception {
		for (AlbumState album : activity.photoAdapter.getAlbums()) {
			if (name.equals(album.name)) {
				PhotoUtil.sendBundleMessage((Handler) field(activity, "handler"), what, album.toBundle(), 0);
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
		for (Object page : (List<?>) field(activity.photoView, "pages")) {
			for (Object frame : new ArrayList<Object>((List<?>) field(page, "frames"))) {
				((ThumbnailPage) page).toggleSelection((ViewState) frame);
			}
		}
	}

	static void menu(ViewPhotoList activity, int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		Device.settle(200);
	}

	@Test
	public void sharesResizedCopiesOfTheMarkedPhotos() throws Exception {
		ViewPhotoList activity = marked("Trips");
		menu(activity, R.id.menu_share_photos);
		tap(R.id.radio_low);

		File shared = new File(Device.storage(), "FishBowlPhoto/FishBowl_Shared_Photos");
		String[] copies = shared.list();
		assertEquals(2, copies.length);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertTrue(send.hasExtra(Intent.EXTRA_TEXT));
	}

	/** Clicks a view of the dialog on top, e.g. R.id.positiveButton or a radio button. */
	static void tap(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Device.settle(700);
	}

	@Test
	public void powerShareSendsOneIntentPerFileWithoutTextWhenPremium() throws Exception {
		ViewPhotoList activity = marked("Trips");
		PhotoSettings.pageViewLevel = 1;
		try {
			menu(activity, R.id.menu_powershare_photos);
			tap(R.id.positiveButton);
			tap(R.id.radio_full);
		} finally {
			PhotoSettings.pageViewLevel = 0;
		}
		Intent first = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, first.getAction());
		assertFalse(first.hasExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK, null);
		Intent second = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, second.getAction());
		assertNotEquals(first.getParcelableExtra(Intent.EXTRA_STREAM), second.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(new File(Device.storage(), "FishBowlPhoto/FishBowl_Shared_Photos").list());
	}

	@Test
	public void noSpaceForCopiesSharesNothing() throws Exception {
		ViewPhotoList activity = marked("Trips");
		ShadowStatFs.registerStats(new File(Device.storage(), "FishBowlPhoto/FishBowl_Shared_Photos"), 100, 10, 10);
		menu(activity, R.id.menu_share_photos);
		tap(R.id.radio_low);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(activity.getString(R.string.share_insufficent_space_none), ShadowToast.getTextOfLatestToast());
	}
}
