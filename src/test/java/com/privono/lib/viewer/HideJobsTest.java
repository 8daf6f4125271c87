/*
 * Checks album hiding from the app's start and from the overlay. An album can be hidden from the
 * menu, with or without subfolders, or from a context menu. The hidden mark is stored in
 * PhotoSettings and drops the album from the running adapter at once. The album stays hidden
 * across a fresh start from the launcher. It can be unhidden for one run, or for good, either all
 * together or one album at a time.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.util.PhotoSettings;

import host.BitmapSurface;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Hide and unhide, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HideJobsTest {

	/**
	 * Hides the open album: the hide menu item, then the go button of its options dialog, then one
	 * second for the work to finish.
	 */
	private static void hide(ViewPhotoList app) {
		JobsApp.menu(app, Ids.hideAlbum);
		JobsApp.click(Ids.option1GoButton, 1000);
	}

	@Test
	public void hidesTheOpenAlbumAndUnhidesIt() throws Exception {
		ViewPhotoList app = JobsApp.start();
		// JobsApp.bucket gives the id that both PhotoSettings.isAlbumHidden and the adapter's
		// getAlbumAt accept for that folder.
		int camera = JobsApp.bucket("DCIM/Camera");
		hide(app);
		assertTrue(PhotoSettings.isAlbumHidden(camera));
		assertEquals(app.getString(Strings.hide_single_done, 1), ShadowToast.getTextOfLatestToast());
		assertNull("gone from the running app's albums at once", app.photoAdapter.getAlbumAt(camera));
		// A fresh start from the launcher shows that the hide was stored, not only applied to the
		// running adapter, and that the other album is unaffected.
		ViewPhotoList again = Device.<ViewPhotoList>start(Device.launcher()).get();
		assertNull(again.photoAdapter.getAlbumAt(camera));
		assertNotNull(again.photoAdapter.getAlbumAt(JobsApp.bucket("Pictures/Trip")));

		// shown for this run, the hidden album is unhidden from its context menu
		JobsApp.menu(again, Ids.unhideAllAlbumsTemp);
		Device.settle(1000);
		// ContextInfo is an inner class of PhotoView, so it is created from the view instance; its
		// item is the album the context menu acts on.
		PhotoView.ContextInfo info = again.photoView.new ContextInfo();
		info.item = again.photoAdapter.getAlbumAt(camera);
		JobsApp.context(again, Ids.hideAlbum, info);
		JobsApp.click(Ids.option1GoButton, 1000);
		// Hiding an album that is already hidden only reports it.
		assertEquals(app.getString(Strings.hide_single_already_hidden), ShadowToast.getTextOfLatestToast());
		JobsApp.context(again, Ids.unhideAlbum, info);
		Device.settle(1000);
		assertFalse(PhotoSettings.isAlbumHidden(camera));
		assertEquals(app.getString(Strings.unhide_single_done, 1), ShadowToast.getTextOfLatestToast());
		assertNotNull(again.photoAdapter.getAlbumAt(camera));
		// A second unhide reports that the album is not hidden, and the last fresh start confirms
		// the unhide was stored.
		JobsApp.context(again, Ids.unhideAlbum, info);
		Device.settle(1000);
		assertEquals(app.getString(Strings.unhide_single_not_hidden), ShadowToast.getTextOfLatestToast());
		assertNotNull(Device.<ViewPhotoList>start(Device.launcher()).get().photoAdapter.getAlbumAt(camera));
	}

	@Test
	public void unhidesAllForThisRunThenForGood() throws Exception {
		ViewPhotoList app = JobsApp.start();
		int camera = JobsApp.bucket("DCIM/Camera");
		hide(app);
		app = Device.<ViewPhotoList>start(Device.launcher()).get();
		JobsApp.menu(app, Ids.unhideAllAlbumsTemp);
		Device.settle(1000);
		// The temporary unhide shows the album in this run, while PhotoSettings still marks it
		// hidden; repeating it only reports that it is already done.
		assertEquals(app.getString(Strings.unhide_all_temp_done), ShadowToast.getTextOfLatestToast());
		assertNotNull(app.photoAdapter.getAlbumAt(camera));
		assertTrue(PhotoSettings.isAlbumHidden(camera));
		JobsApp.menu(app, Ids.unhideAllAlbumsTemp);
		assertEquals(app.getString(Strings.unhide_all_already), ShadowToast.getTextOfLatestToast());

		// The permanent unhide clears both the suppression flag and the album's own hidden mark.
		JobsApp.menu(app, Ids.unhideAllAlbums);
		assertEquals(app.getString(Strings.unhide_all_done), ShadowToast.getTextOfLatestToast());
		assertFalse(PhotoSettings.isSuppressed());
		assertFalse(PhotoSettings.isAlbumHidden(camera));
	}

	@Test
	public void hidesFromTheOverlayMarkedWithSubfoldersOrByContextMenu() throws Exception {
		ViewPhotoList app = JobsApp.overlay();
		JobsApp.menu(app, Ids.hideAlbum);
		JobsApp.click(Ids.option1GoButton, 300);
		// Nothing is marked in the overlay yet, so the hide only reports that.
		assertEquals(app.getString(Strings.no_marked_albums), ShadowToast.getTextOfLatestToast());

		app.findViewById(Ids.button_gallery_multiselect).performClick();
		Device.settle(300);
		// In multiselect, the last blue spot of the drawn frame is tapped to mark an album; the
		// checks below show it is Pictures/Trip.
		JobsApp.tap(app, JobsApp.last(BitmapSurface.frame(app.photoView), Color.BLUE));
		Device.settle(500);
		JobsApp.menu(app, Ids.hideAlbum);
		// The subfolder checkbox makes the hide reach Pictures/Trip/Day2 as well, while
		// DCIM/Camera stays shown.
		JobsApp.click(Ids.checkbox_subfolder, 0);
		JobsApp.click(Ids.option1GoButton, 1000);
		assertTrue(PhotoSettings.isAlbumHidden(JobsApp.bucket("Pictures/Trip")));
		assertTrue(PhotoSettings.isAlbumHidden(JobsApp.bucket("Pictures/Trip/Day2")));
		assertFalse(PhotoSettings.isAlbumHidden(JobsApp.bucket("DCIM/Camera")));
		assertNull("the overlay's albums drop them at once", app.photoAdapter.getAlbumAt(JobsApp.bucket("Pictures/Trip")));

		PhotoView.ContextInfo camera = app.photoView.new ContextInfo();
		camera.item = app.photoAdapter.getAlbumAt(JobsApp.bucket("DCIM/Camera"));
		JobsApp.context(app, Ids.hideAlbum, camera);
		JobsApp.click(Ids.option1GoButton, 1000);
		assertTrue(PhotoSettings.isAlbumHidden(JobsApp.bucket("DCIM/Camera")));
		// A hidden album is refused as the default album, and a toast says why.
		JobsApp.context(app, Ids.setAsDefaultAlbums, camera);
		assertEquals(app.getString(Strings.set_hidden_default_album), ShadowToast.getTextOfLatestToast());
	}
}
