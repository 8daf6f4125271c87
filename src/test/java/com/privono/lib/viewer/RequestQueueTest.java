package com.privono.lib.viewer;

import static org.junit.Assert.assertSame;

import com.privono.lib.event.PageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page tasks for the current page go first, reloads before loads before frame loads, then the
 * nearest page, the higher one on a tie.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

	@Test
	public void handsOutTheCurrentPageFirstThenTheNearest() throws Exception {
		ThumbnailPage p2 = new ThumbnailPage(null, 1080, 1920, 2, 2, 0);
		ThumbnailPage p4 = new ThumbnailPage(null, 1080, 1920, 2, 4, 0);
		ThumbnailPage p6 = new ThumbnailPage(null, 1080, 1920, 2, 6, 0);
		RequestQueue queue = new RequestQueue();
		PageEvent frame4 = new PageEvent(3, p4, 1, 0);
		PageEvent reload4 = new PageEvent(1, p4, 1, 0);
		PageEvent load2 = new PageEvent(2, p2, 1, 0);
		PageEvent load6 = new PageEvent(2, p6, 1, 0);
		PageEvent frame6 = new PageEvent(3, p6, 1, 1);
		for (PageEvent e : new PageEvent[] { frame4, reload4, load2, load6, frame6 }) {
			queue.add(e);
		}

		assertSame(reload4, queue.take(4));
		assertSame(frame4, queue.take(4));
		assertSame(load6, queue.take(4));
		assertSame(frame6, queue.take(4));
		assertSame(load2, queue.take(4));
	}
}
