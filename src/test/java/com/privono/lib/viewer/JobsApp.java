package com.privono.lib.viewer;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.provider.MediaStore.Images.Media;
import android.view.MenuItem;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.edit.CropImage;

import host.BitmapSurface;
import host.Device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app as a user meets it for the hide, edit and album tests: photos in DCIM/Camera (a red, b green),
 * Pictures/Trip (c blue) and Pictures/Trip/Day2 (d yellow), the launcher started, the Camera
 * album opened from the gallery overlay. Its users run with NATIVE graphics, as StartJobsTest,
 * to find what the screen shows.
 */
final class JobsApp {

	private JobsApp() {
	}

	/** Boots, puts the photos and starts the launcher: the overlay shows the albums. */
	static ViewPhotoList overlay() throws Exception {
		Device.boot();
		Device.photo("DCIM/Camera/a.jpg", 64, 48, Color.RED);
		Device.photo("DCIM/Camera/b.jpg", 64, 48, Color.GREEN);
		Device.photo("Pictures/Trip/c.jpg", 64, 48, Color.BLUE);
		Device.photo("Pictures/Trip/Day2/d.jpg", 64, 48, Color.YELLOW);
		return Device.<ViewPhotoList>start(Device.launcher()).get();
	}

	/** The overlay, then a tap on the Camera album (its cover b is green). */
	static ViewPhotoList start() throws Exception {
		ViewPhotoList app = overlay();
		tap(app, last(BitmapSurface.frame(app.photoView), Color.GREEN));
		Device.settle(1000);
		if (dialog() != null) {
			dialog().dismiss();
		}
		return app;
	}

	/** The provider's bucket id of a folder under storage. */
	static int bucket(String folder) {
		return new File(Device.storage(), folder).getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
	}

	/** The last point of a frame that shows that colour (the Camera cover comes after Photostream's). */
	static Point last(Bitmap frame, int color) {
		for (int y = frame.getHeight() - 1; y >= 0; y -= 4) {
			for (int x = frame.getWidth() - 1; x >= 0; x -= 4) {
				if (frame.getPixel(x, y) == color) {
					return new Point(x - 8, y - 8);
				}
			}
		}
		return null;
	}

	/** How many pixels of the frame PhotoView shows have that colour. */
	static int count(ViewPhotoList app, int color) {
		Bitmap frame = BitmapSurface.frame(app.photoView);
		int n = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				n += frame.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	/** Taps where PhotoView shows that colour. */
	static void tap(ViewPhotoList app, int color) {
		tap(app, StartJobsTest.where(BitmapSurface.frame(app.photoView), color));
	}

	static void tap(ViewPhotoList app, Point at) {
		long t = SystemClock.uptimeMillis();
		app.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		app.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at.x, at.y, 0));
	}

	/** Taps the red thumbnail, which opens photo a. */
	static void viewPhoto(ViewPhotoList app) {
		tap(app, Color.RED);
		Device.settle(1000);
	}

	/** Picks an options menu item, then lets the app settle. */
	static void menu(ViewPhotoList app, int id) {
		app.onOptionsItemSelected(new RoboMenuItem(id));
		Device.settle(300);
	}

	/** Picks a context menu item on what the menu info points at. */
	static void context(ViewPhotoList app, int id, final PhotoView.ContextInfo info) {
		MenuItem item = new RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		app.onContextItemSelected(item);
		Device.settle(300);
	}

	/**
	 * Runs the CropImage that the app started for a result: presses Save, waits for it to finish
	 * and hands its result back to the app. Returns the request code.
	 */
	static int crop(ViewPhotoList app) throws Exception {
		ShadowActivity.IntentForResult started = Shadows.shadowOf(app).getNextStartedActivityForResult();
		CropImage crop = Robolectric.buildActivity(CropImage.class, started.intent).setup().get();
		crop.findViewById(Ids.crop_save).performClick();
		for (int i = 0; i < 300 && !crop.isFinishing(); i++) {
			Device.settle(10);
		}
		ShadowActivity shadow = Shadows.shadowOf(crop);
		Shadows.shadowOf(app).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		Device.settle(800);
		return started.requestCode;
	}

	/** The files under storage whose names end so, outside the app's own folders. */
	static List<File> files(String ending) throws Exception {
		try (Stream<Path> walk = Files.walk(Device.storage().toPath())) {
			return walk.map(Path::toFile).filter(f -> f.getName().endsWith(ending)).collect(Collectors.toList());
		}
	}

	/** Whether the media provider lists a photo at that path, as the albums read it. */
	static boolean listed(File file) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] { Media._ID }, Media.DATA + " = ?", new String[] { file.getPath() }, null)) {
			return c.moveToFirst();
		}
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a view of the open dialog, then lets the app settle. */
	static void click(int viewId, long settle) {
		dialog().findViewById(viewId).performClick();
		Device.settle(settle);
	}
}
