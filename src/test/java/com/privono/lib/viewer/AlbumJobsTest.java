/*
 * Starts ViewPhotoList through the JobsApp and Device helpers, with native graphics and the
 * BitmapSurface shadow on a 360 by 640 dp xhdpi configuration. Each test starts a job through a
 * menu id, a handler message or a context menu, settles the looper for a set number of
 * milliseconds, and compares the latest toast with the app's string resource. Saved state is
 * checked either through a second ViewPhotoList started from Device.launcher() or by reading
 * PhotoSettings directly.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.album.AlbumState;
import com.privono.lib.dialogs.MetadataDialog;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import android.graphics.Color;

import host.BitmapSurface;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Album cover and default album, favourites and metadata, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumJobsTest {

	@Test
	public void theShownPhotoBecomesTheCoverUntilReset() throws Exception {
		ViewPhotoList app = JobsApp.start();
		int camera = JobsApp.bucket("DCIM/Camera");
		JobsApp.viewPhoto(app);
		// The shown photo's page index is kept so the restarted app can be checked against it.
		int photo = app.photoView.getLastImage().getPageIndex();
		JobsApp.menu(app, Ids.set_albumcover);
		Device.settle(500);
		assertEquals(app.getString(Strings.set_albumcover_succeed), ShadowToast.getTextOfLatestToast());
		// The second start reads the saved settings, and the Camera album's lockLevel must hold
		// that page index.
		ViewPhotoList again = Device.<ViewPhotoList>start(Device.launcher()).get();
		assertEquals(photo, again.photoAdapter.getAlbumAt(camera).lockLevel);

		// The first reset removes Camera's album preference; the second finds nothing to reset and
		// shows its own message.
		JobsApp.menu(app, Ids.menu_reset_albumcover);
		assertEquals(app.getString(Strings.reset_albumcover_succeed), ShadowToast.getTextOfLatestToast());
		assertNull(PhotoSettings.getAlbumPref(camera));
		JobsApp.menu(app, Ids.menu_reset_albumcover);
		assertEquals(app.getString(Strings.reset_albumcover_none_exists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDefaultAlbumOpensAtStart() throws Exception {
		ViewPhotoList app = JobsApp.start();
		JobsApp.menu(app, Ids.setAsDefaultAlbums);
		assertEquals(app.getString(Strings.set_default_album), ShadowToast.getTextOfLatestToast());
		ViewPhotoList again = Device.<ViewPhotoList>start(Device.launcher()).get();
		assertEquals(JobsApp.bucket("DCIM/Camera"), again.photoView.getAlbum().getAlbumId());
		// After the restart, the rendered description must include the Camera album with its two
		// pictures.
		assertTrue(Device.describe(again).contains("Camera (2 pics)"));
	}

	@Test
	public void aFavouriteSlotTakesAnAlbumAndGivesItBack() throws Exception {
		ViewPhotoList app = JobsApp.overlay();
		int camera = JobsApp.bucket("DCIM/Camera");
		// Green pixels are counted before the change so the slot's effect can be measured against
		// them.
		int green = JobsApp.count(app, Color.GREEN);
		// Message 36 with "position" 0 goes to the app's handler, and clicking the dialog's
		// positive button leads to the tap below.
		PhotoUtil.sendIntMessage(app.handler, 36, "position", 0);
		Device.settle(300);
		JobsApp.click(Ids.positiveButton, 300);
		// The tap goes to the point that JobsApp.last picks from the green pixels of the current
		// photoView frame.
		JobsApp.tap(app, JobsApp.last(BitmapSurface.frame(app.photoView), Color.GREEN));
		Device.settle(1500);
		assertEquals(app.getString(Strings.add_fav_success), ShadowToast.getTextOfLatestToast());
		// Slot 0 now holds Camera's bucket id, and more green pixels show on screen than before.
		assertEquals(camera, PhotoSettings.getFavorite(0));
		assertTrue(JobsApp.count(app, Color.GREEN) > green);

		// ContextInfo is an inner class, so it is created through the app's photoView; menuType 2
		// and index 0 select favourite slot 0.
		PhotoView.ContextInfo slot = app.photoView.new ContextInfo();
		slot.menuType = 2;
		slot.index = 0;
		JobsApp.context(app, Ids.menu_remove_favorite, slot);
		Device.settle(1000);
		assertEquals(app.getString(Strings.remove_fav_success), ShadowToast.getTextOfLatestToast());
		// The slot goes back to 0, and the green count returns to its value from before the add.
		assertEquals(0, PhotoSettings.getFavorite(0));
		assertEquals(green, JobsApp.count(app, Color.GREEN));
	}

	/** Fills the metadata dialog that the menu item opens and saves it. */
	private static void editMetadata(ViewPhotoList app, int menuItem, String title, String desc) {
		JobsApp.menu(app, menuItem);
		// The settle gives the menu's dialog time to open before JobsApp.dialog() reads it.
		Device.settle(500);
		MetadataDialog dialog = (MetadataDialog) JobsApp.dialog();
		dialog.getTitleBox().setText(title);
		dialog.getDescBox().setText(desc);
		// Saving and then settling for 800 ms lets the save finish before the caller checks the
		// toast.
		JobsApp.click(Ids.save_button, 800);
	}

	@Test
	public void albumNameAndTagAreSavedAndShowAfterARestart() throws Exception {
		ViewPhotoList app = JobsApp.start();
		int camera = JobsApp.bucket("DCIM/Camera");
		editMetadata(app, Ids.menu_edit_album_metadata, "Holiday", "beach");
		assertEquals(app.getString(Strings.metadata_panel_save_success), ShadowToast.getTextOfLatestToast());
		ViewPhotoList again = Device.<ViewPhotoList>start(Device.launcher()).get();
		// The restarted app reads the album by Camera's bucket id and must show the saved name and
		// tag.
		AlbumState album = again.photoAdapter.getAlbumAt(camera);
		assertEquals("Holiday", album.name);
		assertEquals("beach", album.tag);
	}

	@Test
	public void photoTitleAndDescriptionAreSavedAndShowAgain() throws Exception {
		ViewPhotoList app = JobsApp.start();
		JobsApp.viewPhoto(app);
		editMetadata(app, Ids.menu_edit_image_metadata, "Red one", "first photo");
		assertEquals(app.getString(Strings.metadata_panel_save_success), ShadowToast.getTextOfLatestToast());
		// Opening the same menu again must fill the dialog with the title and description just
		// saved.
		JobsApp.menu(app, Ids.menu_edit_image_metadata);
		Device.settle(500);
		MetadataDialog dialog = (MetadataDialog) JobsApp.dialog();
		assertEquals("Red one", dialog.getTitleBox().getText().toString());
		assertEquals("first photo", dialog.getDescBox().getText().toString());
	}
}
