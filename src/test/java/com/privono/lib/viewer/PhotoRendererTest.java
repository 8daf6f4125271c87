package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privono.lib.viewer.PhotoSensor.Side;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An 800x200 image shown in an 800x600 view held upright (top, left).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoRendererTest {

	private static PhotoRenderer image() throws Exception {
		return new PhotoRenderer(7, 42, 1, 0L, (short) 0, 800, 200, 800, 600, Side.LEFT, Side.TOP, false);
	}

	@Test
	public void fitsByHeightOrWidthAndZoomsWithinLimits() throws Exception {
		PhotoRenderer img = image();
		img.fitToView(1080, 1920, Side.LEFT, Side.TOP);
		assertEquals(1.35f, img.getScale(), 0.001f);
		img.fitToView(1600, 1000, Side.LEFT, Side.TOP);
		assertEquals(2f, img.getScale(), 0.001f);

		assertEquals(2.5f, img.zoomIn(0.5f), 0.001f);
		assertEquals(0.2f, img.zoomOut(5f), 0.001f);
		// Close to 1 snaps to exactly 1.
		assertEquals(1f, img.zoomIn(0.82f), 0f);
	}

	@Test
	public void turnsAQuarterWhenTheViewTurnsAndFitUndoesIt() throws Exception {
		PhotoRenderer img = image();
		img.rotateToFit(600, 800, Side.LEFT, Side.BOTTOM);
		// The centre (400,100) maps to (600 - 100, 400).
		assertEquals(500, img.getCenterX());
		assertEquals(400, img.getCenterY());
		// Standing upright now: a point above the centre is on it, one beside it is not.
		assertTrue(img.containsPoint(500, 100));
		assertFalse(img.containsPoint(800, 400));

		// Fitting drops the turn: 600x150, lying across the top of the view.
		img.fitToView(600, 800, Side.LEFT, Side.BOTTOM);
		assertTrue(img.containsPoint(650, 100));
		assertFalse(img.containsPoint(300, 300));

		// A view the image fits into either way turns nothing.
		img.rotateToFit(1000, 1000, Side.RIGHT, Side.TOP);
		assertTrue(img.containsPoint(650, 100));
	}
}
