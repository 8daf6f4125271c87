/*
 * Tests SlideshowController's image motion without the full app. setUp lays out an 800x600
 * PhotoView over an empty MediaAdapter and restores a gallery state of the same size. It then
 * opens one 400x300 PNG and settles it before building the controller on the same handler. settle
 * advances the Robolectric clock and steps the image's animations twice, so a move started before
 * the call has ended by the time it returns.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.privono.lib.album.GalleryState;
import com.privono.lib.album.MediaItem;
import com.privono.lib.util.UriUtil;
import com.privono.lib.viewer.PhotoSensor.Side;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * One 400x300 photo file open in an 800x600 PhotoView; the adapter has no album, so the slideshow
 * has no next item to bring in.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The main-looper handler is shared by the view and the controller, and the tests inspect the
	 * controller's messages on it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PhotoView view;
	private SlideshowController slideshow;
	private PhotoRenderer image;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MediaAdapter adapter = new MediaAdapter(activity);
		view = new PhotoView(activity, null);
		view.layout(0, 0, 800, 600);
		view.setDataSource(adapter);
		view.setHandler(handler);
		GalleryState size = new GalleryState();
		size.setCurrentWidth(800);
		size.setCurrentHeight(600);
		size.setCurrentUpH(Side.LEFT);
		size.setCurrentUpV(Side.TOP);
		// The restored size and sides make the view's geometry match its 800x600 layout before the
		// image opens.
		view.restoreState(size);

		File photo = tmp.newFile("photo.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The image opens at point 400,300, the centre of the 800x600 view.
		image = view.openItem(new MediaItem(UriUtil.toFileUri(photo.getPath()), 9, (short) 0), new Point(400, 300));
		settle(1000);
		slideshow = new SlideshowController(activity, handler, view, adapter);
	}

	private void settle(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		image.updateAnimations();
		image.updateAnimations();
	}

	@Test
	public void forwardSlidesTheImageOutLeftAndTicksAgain() {
		slideshow.start();
		assertTrue(view.isSelectMode());
		assertEquals(image.getUri(), slideshow.getCurrentItem().uri);
		// Removes the message 21 that start posted, so the later hasMessages(21) passes only if
		// next posts it again.
		handler.removeMessages(21);

		int y = image.getPanY();
		slideshow.next();
		settle(900);
		// Twice the view width, since the 560 wide image is narrower.
		assertEquals(-1600, image.getPanX());
		assertEquals(y, image.getPanY());
		assertTrue(handler.hasMessages(21));
	}

	@Test
	public void swirlDriftsImagesOutwardAndStopsOnceTheViewIsEmpty() {
		// State 1 is the mode this test calls swirl; start in it leaves the image disabled.
		slideshow.setState(1);
		slideshow.start();
		assertEquals(1, slideshow.getState());
		assertFalse(image.isEnabled());

		slideshow.next();
		settle(5100);
		// From the upper left quarter it drifts right and down, by twice the view size.
		assertEquals(1600, image.getPanX());
		assertEquals(1200, image.getPanY());

		// With its only image closed the view is empty, so next ends select mode, leaves no
		// message 21 pending and posts message 6.
		view.closeTopImage();
		slideshow.next();
		assertFalse(view.isSelectMode());
		assertFalse(handler.hasMessages(21));
		assertTrue(handler.hasMessages(6));
	}
}
