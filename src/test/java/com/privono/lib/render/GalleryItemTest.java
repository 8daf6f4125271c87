/*
 * Sets up PhotoFormatter for a 480 by 800 screen at scale 1, wraps an AlbumState in a GalleryItem,
 * and takes one bitmap through setBitmap, invalidate and release, checking hasBitmap and isValid
 * after each step.
 */
package com.privono.lib.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.privono.lib.album.AlbumState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gallery overlay queues only items that are not valid and trims loaded covers with release().
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryItemTest {

	@Test
	public void aCoverIsDrawnOnlyAfterInvalidateAndReleaseFreesIt() throws Exception {
		PhotoFormatter formatter = PhotoFormatter.getInstance();
		formatter.computeFormat(480, 800, 1f);
		GalleryItem item = new GalleryItem(formatter);
		item.setData(new AlbumState(5));
		Bitmap cover = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);

		// A bitmap passed before invalidate() is not kept, so hasBitmap stays false.
		item.setBitmap(cover);
		assertFalse(item.hasBitmap());
		item.invalidate();
		item.setBitmap(cover);
		assertTrue(item.hasBitmap());
		// Even with its bitmap, the item still reports not valid; only release() drops the bitmap
		// and makes isValid true again.
		assertFalse(item.isValid());
		item.release();
		assertFalse(item.hasBitmap());
		assertTrue(item.isValid());
	}
}
