/*
 * Runs the viewer's album search on a simulated device. Photos go into two folders, the search
 * menu item shows the search box, text typed into it picks which album the adapter holds, and the
 * search button hides the box again.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.SlideshowJobsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.privono.lib.ResourceIds;

import host.BitmapSurface;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The search box opens the album whose name matches what is typed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class AlbumSearchJobsTest {

	@Test
	public void typedNameOpensTheAlbum() throws Exception {
		Device.boot();
		// Two folders make two albums, Beach with one photo and Cats with two, so the adapter's
		// item count tells which one is open.
		Device.photo("DCIM/Beach/b0.jpg", 64, 48, Color.RED);
		Device.photo("DCIM/Cats/c0.jpg", 64, 48, Color.GREEN);
		Device.photo("DCIM/Cats/c1.jpg", 64, 48, Color.GREEN);
		ViewPhotoList activity = Device.<ViewPhotoList>start(Device.launcher()).get();
		MediaAdapter adapter = get(activity, "photoAdapter");
		PhotoView view = get(activity, "photoView");

		// The menu item is sent straight to onOptionsItemSelected, so no menu has to be inflated;
		// the box is looked up only after the settle.
		activity.onOptionsItemSelected(new RoboMenuItem(ResourceIds.Ids.menu_search));
		Device.settle(100);
		EditText box = activity.findViewById(ResourceIds.Ids.album_preview_search_box);
		assertEquals(View.VISIBLE, box.getVisibility());
		// "at" is part of "Cats" but not of "Beach", so only Cats can match; the longer settle
		// gives the album time to load before the two asserts.
		box.setText("at");
		Device.settle(800);
		assertEquals("Cats", adapter.getAlbumAt(view.getAlbum().getAlbumId()).name);
		assertEquals(2, adapter.getItemCount());

		// Text that matches no album leaves the album already open in place instead of clearing
		// it.
		box.setText("nothing like it");
		Device.settle(300);
		assertEquals("Cats", adapter.getAlbumAt(view.getAlbum().getAlbumId()).name);
		activity.findViewById(ResourceIds.Ids.button_search).performClick();
		Device.settle(100);
		assertTrue(box.getVisibility() != View.VISIBLE);
	}
}
