/*
 * Checks editing from the app's start on a fixed 360x640dp xhdpi screen with native graphics, so
 * bitmaps have real pixels. Rotate and crop each write a new file beside the original and list it.
 * Wallpaper crops in the chosen fill mode and hands the bitmap to WallpaperManager. With no photo
 * open, both rotate and wallpaper answer with a toast.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Strings;

import host.BitmapSurface;
import host.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Rotate, crop and wallpaper, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditJobsTest {

	@Test
	public void rotateSavesAnEditedCopyBesideThePhoto() throws Exception {
		ViewPhotoList app = JobsApp.start();
		// photo a (64x48, red) gets a blue lower half
		Bitmap halves = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		halves.eraseColor(Color.RED);
		// 64 * 24 = 1536 pixels, exactly the lower 24 rows; setPixels starts at y = 24 with a
		// stride of 64.
		int[] blue = new int[64 * 24];
		Arrays.fill(blue, Color.BLUE);
		halves.setPixels(blue, 0, 64, 0, 24, 64, 24);
		try (FileOutputStream out = new FileOutputStream(new File(Device.storage(), "DCIM/Camera/a.jpg"))) {
			// Quality 100 keeps JPEG loss small enough that the colours stay well above the 200
			// thresholds checked later.
			halves.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		JobsApp.viewPhoto(app);
		JobsApp.menu(app, Ids.menu_rotate_photos);
		JobsApp.click(Ids.button90, 2000);
		List<File> edited = JobsApp.files("_edited.jpg");
		assertEquals(1, edited.size());
		// The original must still be there under the same name without "_edited"; the rotate adds
		// a copy beside it.
		assertTrue(new File(edited.get(0).getParentFile(), edited.get(0).getName().replace("_edited", "")).isFile());
		// turned by 90 degrees clockwise, no more: 48x64, the lower half on the left
		Bitmap copy = BitmapFactory.decodeFile(edited.get(0).getPath());
		assertEquals(48, copy.getWidth());
		assertEquals(64, copy.getHeight());
		// A clockwise turn sends the bottom row to the left column, so at x = 6 the old blue half
		// shows and at x = 42 the old red half; a counter-clockwise turn would swap them, and a
		// 180-degree turn would keep the size at 64x48.
		assertTrue("blue on the left", Color.blue(copy.getPixel(6, 32)) > 200);
		assertTrue("red on the right", Color.red(copy.getPixel(42, 32)) > 200);
		assertTrue(JobsApp.listed(edited.get(0)));
	}

	@Test
	public void rotateAndWallpaperWithNoPhotoShownSayWhy() throws Exception {
		ViewPhotoList app = JobsApp.start();
		JobsApp.menu(app, Ids.menu_rotate_photos);
		// With no photo open, rotate reports that no frames are marked, and wallpaper says it must
		// be set from a photo's options.
		JobsApp.click(Ids.button180, 500);
		assertEquals(app.getString(Strings.no_marked_frames), ShadowToast.getTextOfLatestToast());
		JobsApp.menu(app, Ids.set_wallpaper);
		assertEquals(app.getString(Strings.err_set_wallpaper_from_options), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cropSavesTheCropBesideThePhotoAndShowsIt() throws Exception {
		ViewPhotoList app = JobsApp.start();
		JobsApp.viewPhoto(app);
		JobsApp.menu(app, Ids.menu_crop_photo);
		assertEquals(8, JobsApp.crop(app));
		List<File> cropped = JobsApp.files("_crop.jpg");
		assertEquals(1, cropped.size());
		assertTrue(new File(cropped.get(0).getParentFile(), cropped.get(0).getName().replace("_crop", "")).isFile());
		assertTrue(JobsApp.listed(cropped.get(0)));
	}

	@Test
	public void wallpaperCropsAtTheChosenModeAndIsSet() throws Exception {
		ViewPhotoList app = JobsApp.start();
		JobsApp.viewPhoto(app);
		JobsApp.menu(app, Ids.set_wallpaper);
		JobsApp.click(Ids.buttonFillHeight, 300);
		assertEquals(7, JobsApp.crop(app));
		// Robolectric's WallpaperManager shadow keeps the bitmap it is given, so a non-null system
		// wallpaper shows that the set went through.
		Bitmap wallpaper = Shadows.shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(wallpaper);
	}
}
