package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.privono.lib.album.AlbumState;

import host.BitmapSurface;
import host.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs J1-J6 from the launcher start over photos in the media provider, and the album rules
 * they rest on. Albums are found on the screen by the colour of their photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {

	private ViewPhotoList activity;
	private PhotoView view;

	/** Two albums: Pets (red, then green on top) and Trip (blue). */
	private void start(boolean eulaAccepted) throws Exception {
		Device.boot();
		Device.photo("DCIM/Pets/cat.jpg", 64, 48, Color.RED);
		Device.photo("DCIM/Pets/dog.jpg", 64, 48, Color.GREEN);
		Device.photo("DCIM/Trip/sea.jpg", 64, 48, Color.BLUE);
		if (eulaAccepted) {
			prefs().edit().putBoolean("eula.accepted.2", true).commit();
		}
		activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		view = Device.find(activity.getWindow().getDecorView(), PhotoView.class).get(0);
	}

	@Test
	public void j1StartShowsTheAlbumsInTheOverlayAndTheQuickStart() throws Exception {
		start(false);
		assertEquals(List.of("Photostream", "Pets", "Trip"), albums());
		Bitmap frame = BitmapSurface.frame(view);
		assertNotNull("the Pets cover shows", where(frame, Color.GREEN));
		assertNotNull("the Trip cover shows", where(frame, Color.BLUE));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowQuickStart.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void j2TapAnAlbumOpensItsThumbnails() throws Exception {
		start(false);
		Point pets = where(BitmapSurface.frame(view), Color.GREEN);
		tap(pets);
		Device.settle(1500);
		assertEquals(2, activity.photoAdapter.getItemCount());
		assertEquals("Pets", activity.photoAdapter.getAlbumAt(view.getAlbum().getAlbumId()).name);
		Bitmap frame = BitmapSurface.frame(view);
		assertNotNull("the cat thumbnail shows", where(frame, Color.RED));
		assertTrue(Device.describe(activity).contains("Pets (2 pics)"));
	}

	@Test
	public void explore() throws Exception {
		start(false);
		File clip = new File(Device.storage(), "DCIM/Pets/clip.mp4");
		try (FileOutputStream o = new FileOutputStream(clip)) { o.write(new byte[2048]); }
		Device.provider().scanFile(clip);
		tap(where(BitmapSurface.frame(view), Color.GREEN));
		Device.settle(1500);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null) d.dismiss();
		shadowOf(activity).getNextStartedActivity();
		save("e");
		Point r = where(BitmapSurface.frame(view), Color.RED);
		tap(r);
		Device.settle(1500);
		PhotoRenderer img = view.getLastImage();
		java.lang.reflect.Field f = PhotoRenderer.class.getDeclaredField("bitmap"); f.setAccessible(true);
		java.lang.reflect.Field m = PhotoRenderer.class.getDeclaredField("viewMode"); m.setAccessible(true);
		System.out.println("J3 bitmap " + f.get(img) + " mode " + m.get(img) + " failed " + img.hasFailed());
		Device.settle(1500);
		System.out.println("J3 bitmap " + f.get(img) + " mode " + m.get(img) + " failed " + img.hasFailed());
		System.out.println(shadowOf(activity).clickMenuItem(com.privono.lib.ResourceIds.Ids.menu_image_details));
		Device.settle(500);
		System.out.println(Device.describe(activity));
		// long press on the thumbnail of green
		Point g = where(BitmapSurface.frame(view), Color.GREEN);
		System.out.println("green " + g);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.x, g.y, 0));
		Device.settle(1000);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, g.x, g.y, 0));
		Device.settle(800);
		System.out.println("J5 " + Device.describe(activity) + " items " + view.getAllItems());
		save("f");
	}

	private void save(String n) throws Exception {
		try (FileOutputStream o = new FileOutputStream("/tmp/x/" + n + ".png")) {
			Device.screen(activity).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private List<String> albums() {
		List<String> names = new ArrayList<>();
		for (AlbumState album : activity.photoAdapter.getAlbums()) {
			names.add(album.name);
		}
		return names;
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	/** The first point of a frame that shows that colour, or null. */
	static Point where(Bitmap frame, int color) {
		for (int y = 0; y < frame.getHeight(); y += 4) {
			for (int x = 0; x < frame.getWidth(); x += 4) {
				int c = frame.getPixel(x, y);
				if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
						+ Math.abs(Color.blue(c) - Color.blue(color)) < 40) {
					return new Point(x + 8, y + 8);
				}
			}
		}
		return null;
	}

	private void tap(Point at) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at.x, at.y, 0));
	}
}
