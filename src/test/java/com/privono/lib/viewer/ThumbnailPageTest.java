package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A 1080x1920 portrait page with the default span of 2: one 540x404 slot per row, then two rows
 * of two 269x202 thumbnails beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailPageTest {

	@Test
	public void laysOutRowsAndFindsTheFrameAtAPoint() throws Exception {
		ThumbnailPage page = new ThumbnailPage(null, 1080, 1920, 2, 0, 100);
		assertEquals(20, page.getCapacity());
		assertEquals(7, page.setFrames(0, 7, true));

		ViewState large = page.getFrame(0);
		assertEquals(540, large.width);
		assertEquals(404, large.height);
		ViewState fourth = page.getFrame(3);
		assertEquals(540, fourth.x);
		assertEquals(202, fourth.y);
		assertEquals(269, fourth.width);
		assertEquals(404, page.getFrame(5).y);

		assertEquals(3, page.findFrameAt(600, 250).number);
		assertEquals(5, page.findFrameAt(100, 500).number);
		assertNull(page.findFrameAt(1000, 500));
		// Scroll offsets are negative and measured from the page's top offset.
		assertEquals(5, page.findFrameAtOffset(-550).number);
		assertNull(page.findFrameAtOffset(-50));
	}

	@Test(expected = com.privono.lib.util.AlbumConversionException.class)
	public void refusesMorePhotosThanThePageHolds() throws Exception {
		new ThumbnailPage(null, 1080, 1920, 2, 0, 0).setFrames(0, 21, true);
	}
}
