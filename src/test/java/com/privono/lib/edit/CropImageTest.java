/*
 * Runs CropImage under Robolectric with the intents ViewPhotoList would send and checks what it
 * saves. photo() writes a 200 by 100 JPEG into the emulated camera folder. save() starts the
 * activity, clicks the save button and pumps the main looper until the activity finishes, then
 * requires RESULT_OK. One test reads the cropped file written beside the photo; the other reads
 * the wallpaper bitmap the shadow WallpaperManager received.
 */
package com.privono.lib.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.privono.lib.ResourceIds.Ids;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * CropImage as ViewPhotoList starts it: from the crop menu (request 8, a file path) it saves the
 * crop beside the photo; from the wallpaper choice (request 6/7) it sets the wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

	private static File photo() throws Exception {
		// Marks the emulated external storage as mounted before the photo is written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File file = new File(dir, "beach.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// A known size of 200 by 100 is what the crop sizes below are computed from.
		Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Presses Save and lets the save thread and its progress dialog finish. */
	private static CropImage save(Intent intent) throws Exception {
		CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
		crop.findViewById(Ids.crop_save).performClick();
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so
		// work posted from the save thread runs; the loop stops early once the activity is
		// finishing.
		for (int i = 0; i < 500 && !crop.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		return crop;
	}

	@Test
	public void cropsAndSavesBesideThePhoto() throws Exception {
		File file = photo();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
				.setData(Uri.parse(file.getPath()));
		save(intent);
		File saved = new File(file.getParentFile(), "beach_crop.jpg");
		assertTrue(saved.isFile());
		Bitmap result = BitmapFactory.decodeFile(saved.getPath());
		// the starting crop is the middle 80 %
		assertEquals(160, result.getWidth());
		assertEquals(80, result.getHeight());
	}

	@Test
	public void setsTheWallpaperAtTheOutputSize() throws Exception {
		// With scale set, outputX and outputY fix the wallpaper's size at 60 by 40, whatever the
		// crop area.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
				.setData(Uri.parse(photo().getPath())).putExtra("setWallpaper", true)
				.putExtra("noFaceDetection", true).putExtra("scale", true)
				.putExtra("outputX", 60).putExtra("outputY", 40);
		save(intent);
		// The shadow keeps the bitmap set as the system wallpaper, so its size shows the output
		// scaling.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(60, wallpaper.getWidth());
		assertEquals(40, wallpaper.getHeight());
	}
}
