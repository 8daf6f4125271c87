/*
 * Runs the slideshow the way a user does: through ViewPhotoList's options menu, pause and resume,
 * and the delay action view. start boots a device with the given number of photos in each of Beach
 * and Cats, launches the app and opens an album through message 17. The tests judge the running
 * slideshow by whether message 21 is pending on the activity's handler and whether the window
 * keeps the screen on. The static helpers open and get are also used by the other job tests. get
 * reads private fields by reflection, which ties these tests to field names such as photoAdapter,
 * photoView, handler and slideshow.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.MediaItem;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import host.BitmapSurface;
import host.Device;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The slideshow, as the user runs it from the options menu and its action views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class SlideshowJobsTest {

	/**
	 * Kept so the tests can pause and resume the activity.
	 */
	private ActivityController<ViewPhotoList> controller;
	private ViewPhotoList activity;

	/** Starts the app on that many photos in each of two albums and opens the photostream. */
	private void start(int photos) throws Exception {
		Device.boot();
		for (int i = 0; i < photos; i++) {
			Device.photo("DCIM/Beach/b" + i + ".jpg", 64, 48, Color.RED);
			Device.photo("DCIM/Cats/c" + i + ".jpg", 64, 48, Color.GREEN);
		}
		controller = Device.start(Device.launcher());
		activity = controller.get();
		open(activity, new Album(Integer.MIN_VALUE));
	}

	@Test
	public void startPauseResumeOnLeavingStopShuffle() throws Exception {
		start(3);
		SlideshowController slideshow = get(activity, "slideshow");
		Handler handler = get(activity, "handler");
		PhotoView view = get(activity, "photoView");
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.menu_slideshow));
		Device.settle(200);
		assertTrue(view.isSelectMode());
		assertTrue(keepsScreenOn());
		assertTrue(view.getImageCount() > 0);
		MediaItem first = slideshow.getCurrentItem();
		// Idling the main looper for one interval lets the slideshow advance, so the current item
		// changes.
		ShadowLooper.idleMainLooper(slideshow.getIntervalMs(), java.util.concurrent.TimeUnit.MILLISECONDS);
		Device.settle(200);
		assertNotSame(first, slideshow.getCurrentItem());

		// A lifecycle pause removes the pending message 21 and the keep-screen-on flag. After
		// resume, a window focus gain comes before the checks that they are back.
		controller.pause();
		assertFalse(handler.hasMessages(21));
		assertFalse(keepsScreenOn());
		controller.resume();
		activity.onWindowFocusChanged(true);
		assertTrue(handler.hasMessages(21));
		assertTrue(keepsScreenOn());

		// A pause chosen by the user survives a lifecycle pause and resume; only play posts
		// message 21 again.
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.menu_slideshow_pause));
		assertFalse(handler.hasMessages(21));
		controller.pause();
		controller.resume();
		activity.onWindowFocusChanged(true);
		assertFalse("paused stays paused", handler.hasMessages(21));
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.menu_slideshow_play));
		assertTrue(handler.hasMessages(21));

		// Shuffle is read through PhotoSettings.isShareAllowed, and stop turns it back off.
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.menu_slideshow_shuffle));
		assertTrue(PhotoSettings.isShareAllowed());
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.menu_slideshow_stop));
		Device.settle(200);
		assertFalse(view.isSelectMode());
		assertFalse(handler.hasMessages(21));
		assertFalse(keepsScreenOn());
		assertFalse("stop ends the shuffle", PhotoSettings.isShareAllowed());
	}

	@Test
	public void delayFromTheMenuAndTheActionView() throws Exception {
		start(3);
		SlideshowController slideshow = get(activity, "slideshow");
		// The 60 item sets a 60000 ms interval and toasts the value in seconds.
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.ss_delay_60));
		Device.settle(100);
		assertEquals(60000, slideshow.getIntervalMs());
		assertEquals(activity.getString(ResourceIds.Strings.menu_ss_change, 60), ShadowToast.getTextOfLatestToast());

		// The action-view click opens a popup, and invoking its listener with the 2 item sets 2000
		// ms.
		activity.onSlideshowDelayActionViewClick(activity.findViewById(ResourceIds.Ids.PhotoView));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(ResourceIds.Ids.ss_delay_2));
		Device.settle(100);
		assertEquals(2000, slideshow.getIntervalMs());
	}

	@Test
	public void severalAlbumsSwirl() throws Exception {
		start(3);
		MediaAdapter adapter = get(activity, "photoAdapter");
		open(activity, adapter.getAlbumByName("Beach"));
		SlideshowController slideshow = get(activity, "slideshow");
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.menu_slideshow_multiple));
		// Confirming the multiple-album dialog puts the controller in state 1.
		ShadowDialog.getLatestDialog().findViewById(ResourceIds.Ids.positiveButton).performClick();
		Device.settle(200);
		assertEquals(1, slideshow.getState());
		PhotoView view = get(activity, "photoView");
		assertTrue(view.isSelectMode());
		// started inside Beach, the slides come from the other album too
		boolean cats = false;
		// Six intervals are idled. After each, the last image's provider id is mapped to its file
		// path to see whether any slide came from Cats.
		for (int i = 0; i < 6; i++) {
			ShadowLooper.idleMainLooper(slideshow.getIntervalMs(), java.util.concurrent.TimeUnit.MILLISECONDS);
			Device.settle(200);
			cats |= view.getLastImage() != null && path(view.getLastImage().getSourceId()).contains("/Cats/");
		}
		assertTrue(view.getImageCount() > 1);
		assertTrue(cats);
	}

	/** The file of a photo that the media provider lists under that id. */
	private String path(int id) {
		try (Cursor c = activity.getContentResolver().query(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id),
				new String[] { Media.DATA }, null, null, null)) {
			// An id the provider does not list gives an empty path, which matches no album.
			return c.moveToFirst() ? c.getString(0) : "";
		}
	}

	@Test
	public void noPhotosNoSlideshow() throws Exception {
		// With zero photos both albums are empty, so the slideshow refuses with a toast and select
		// mode stays off.
		start(0);
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.menu_slideshow));
		Device.settle(200);
		assertFalse(((PhotoView) get(activity, "photoView")).isSelectMode());
		assertEquals(activity.getString(ResourceIds.Strings.err_zero_photo_in_album), ShadowToast.getTextOfLatestToast());
	}

	private boolean keepsScreenOn() {
		// Tests the keep-screen-on bit of the window flags, which is set while the slideshow runs.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Local overload so that shadowOf(popup) resolves to the popup-menu shadow.
	 */
	private static org.robolectric.shadows.ShadowPopupMenu shadowOf(PopupMenu popup) {
		return org.robolectric.Shadows.shadowOf(popup);
	}

	/** Opens an album as a tap on it in the overlay does (message 17). */
	static void open(ViewPhotoList activity, Album album) throws ReflectiveOperationException {
		PhotoUtil.sendBundleMessage(get(activity, "handler"), 17, album.toBundle(), 0);
		Device.settle(500);
	}

	/** A private field of the activity, read as the test needs it. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField searches only the owner's own class, so an inherited field throws
		// NoSuchFieldException. The unchecked cast fails only where the caller uses the value.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}
}
