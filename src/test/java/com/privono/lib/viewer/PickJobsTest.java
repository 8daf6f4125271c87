/*
 * Starts ViewPhotoList from the launcher component with pick, wallpaper or view intents and checks
 * what the app does. pickWith boots a device with one red photo (or video when the video field is
 * set) in DCIM/Beach, starts the activity and taps red twice: once on the album cover, then on the
 * thumbnail. The state shared between the steps is the photo and video fields, which the tests set
 * or read around pickWith. get from SlideshowJobsTest reads members such as photoView and
 * pickPending from the activity.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.SlideshowJobsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.privono.lib.ResourceIds;
import com.privono.lib.dialogs.WallpaperDialog;
import com.privono.lib.edit.CropImage;

import host.BitmapSurface;
import host.Device;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Started to pick, a tapped photo goes back as the result, to crop or to the wallpaper choice; started to view, the image opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickJobsTest {

	private File photo;
	/**
	 * Set by a test before pickWith, to make a video the only item instead of a photo.
	 */
	private boolean video;

	/** Starts the app with an intent on one red photo in the Beach album, opens the album and taps the photo. */
	private ViewPhotoList pickWith(Intent intent) throws Exception {
		Device.boot();
		photo = video ? Device.video("DCIM/Beach/v0.mp4", 64, 48, Color.RED) : Device.photo("DCIM/Beach/b0.jpg", 64, 48, Color.RED);
		// Keeps the intent's action and extras but points it at the launcher component, so
		// ViewPhotoList receives it.
		intent.setComponent(Device.launcher().getComponent());
		ViewPhotoList activity = Device.<ViewPhotoList>start(intent).get();
		// The first tap opens the Beach album through its red cover; the second taps the red
		// thumbnail inside.
		tapRed(activity);
		tapRed(activity);
		return activity;
	}

	/** Taps the first red spot on the surface (the album cover, then the thumbnail) and settles. */
	private static void tapRed(ViewPhotoList activity) throws Exception {
		PhotoView view = get(activity, "photoView");
		Point at = StartJobsTest.where(BitmapSurface.frame(view), Color.RED);
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 60 ms apart at the same point, which makes a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at.x, at.y, 0));
		Device.settle(800);
	}

	@Test
	public void getContentReturnsTheTappedPhoto() throws Exception {
		ViewPhotoList activity = pickWith(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		// Picking with GET_CONTENT finishes at once with RESULT_OK and the tapped photo as the
		// result data.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Uri picked = shadowOf(activity).getResultIntent().getData();
		assertEquals(photo.getPath(), pathOf(picked));
	}

	@Test
	public void pickWithCropGoesToTheCropper() throws Exception {
		ViewPhotoList activity = pickWith(new Intent(Intent.ACTION_PICK).putExtra("crop", "true"));
		// With the crop extra, the pick starts CropImage instead, passing on the crop extra and
		// the photo's URI.
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals("true", crop.getStringExtra("crop"));
		assertEquals(photo.getPath(), pathOf(crop.getData()));
	}

	@Test
	public void setWallpaperOffersTheWallpaperChoice() throws Exception {
		pickWith(new Intent(Intent.ACTION_SET_WALLPAPER));
		// For SET_WALLPAPER the tap shows a WallpaperDialog instead of returning a result.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WallpaperDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setWallpaperRefusesAVideo() throws Exception {
		video = true;
		ViewPhotoList activity = pickWith(new Intent(Intent.ACTION_SET_WALLPAPER));
		// A video is refused with a toast; the activity keeps running and the photo view is still
		// waiting for a pick.
		assertEquals(activity.getString(ResourceIds.Strings.err_return_picked_video), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue("still picking", (Boolean) get(get(activity, "photoView"), "pickPending"));
	}

	@Test
	public void viewIntentOpensTheImage() throws Exception {
		Device.boot();
		photo = Device.photo("DCIM/Beach/b0.jpg", 64, 48, Color.RED);
		Device.photo("DCIM/Beach/b1.jpg", 64, 48, Color.GREEN);
		// The VIEW intent carries the provider URI of b0 from scanFile; b1 exists only so the
		// album holds more than the one opened photo.
		Intent view = new Intent(Intent.ACTION_VIEW, Device.provider().scanFile(photo)).setComponent(Device.launcher().getComponent());
		ViewPhotoList activity = Device.<ViewPhotoList>start(view).get();
		PhotoRenderer open = ((PhotoView) get(activity, "photoView")).getLastImage();
		assertNotNull(open);
		// The frame shows red, so b0 itself is on the screen.
		assertNotNull(StartJobsTest.where(BitmapSurface.frame(get(activity, "photoView")), Color.RED));
	}

	private static String pathOf(Uri uri) {
		// Reads the _data path of a provider URI, or null when the provider has no row for it.
		try (android.database.Cursor c = Device.provider().query(uri, new String[] { "_data" }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
