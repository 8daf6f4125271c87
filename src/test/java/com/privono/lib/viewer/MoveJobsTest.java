/*
 * Moves marked photos or whole albums from the started app and checks each result in three places:
 * the files on disk, the media provider's rows (through rows) and the album names the adapter
 * lists (through albums). The setup helpers start, open, marked, markAll and tapAlbum come from
 * ShareJobsTest, and menu and click from JobsApp. Moves to a new album go through typeName, which
 * fills in the move dialog and presses the new-album button.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.ShareJobsTest.marked;
import static com.privono.lib.viewer.JobsApp.menu;
import static com.privono.lib.viewer.ShareJobsTest.open;
import static com.privono.lib.viewer.ShareJobsTest.start;
import static com.privono.lib.viewer.JobsApp.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.EditText;

import com.privono.lib.R;
import com.privono.lib.album.AlbumState;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.PhotoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.BitmapSurface;
import host.Device;

/** Move marked photos or whole albums from the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class MoveJobsTest {

	/** The provider's photo paths under a folder of storage, sorted. */
	static List<String> rows(String folder) {
		List<String> paths = new ArrayList<>();
		// Asks for every image row ordered by _data, so the names come back in path order.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_data"}, null, null, "_data")) {
			while (c.moveToNext()) {
				// Adding "/" to the prefix keeps a folder such as Pictures/Trips2 from matching
				// Pictures/Trips.
				if (c.getString(0).startsWith(new File(Device.storage(), folder).getPath() + "/")) {
					// Only the file name is kept, so the lists compare directly against names such
					// as "a.jpg".
					paths.add(new File(c.getString(0)).getName());
				}
			}
		}
		return paths;
	}

	/** The album names the adapter shows, sorted. */
	static List<String> albums(ViewPhotoList activity) {
		List<String> names = new ArrayList<>();
		for (AlbumState album : activity.photoAdapter.getAlbums()) {
			names.add(album.name);
		}
		// A null comparator sorts the names in natural order.
		names.sort(null);
		return names;
	}

	static void typeName(String name) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.move_edit_text)).setText(name);
		// Presses the new-album button on the open dialog, then settles for 700 ms.
		click(R.id.newAlbumGoButton, 700);
	}

	@Test
	public void movesMarkedPhotosToANewFolder() throws Exception {
		ViewPhotoList activity = marked("Trips");
		menu(activity, R.id.menu_move_photos);
		typeName("Best");

		// Both marked photos arrive in a new FishBowlPhoto/Best folder; the move does not create a
		// new folder next to the source.
		assertArrayEquals(new String[] {"a.jpg", "b.jpg"}, sorted(new File(Device.storage(), "FishBowlPhoto/Best").list()));
		assertFalse(new File(Device.storage(), "Pictures/Trips/a.jpg").exists());
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), rows("FishBowlPhoto/Best"));
		// The provider rows move along with the files, leaving none under the old folder.
		assertTrue(rows("Pictures/Trips").isEmpty());
		assertTrue(albums(activity).contains("Best"));
		// Trips is emptied by the move and no longer shows as an album.
		assertFalse(albums(activity).contains("Trips"));
	}

	@Test
	public void movesAWholeAlbumIntoAnExistingOne() throws Exception {
		ViewPhotoList activity = start();
		open(activity, "Cats");
		menu(activity, R.id.menu_move_albums);
		// Chooses an existing album, taps Trips in the list that appears, and confirms with the
		// positive button.
		click(R.id.existingAlbumGoButton, 700);
		ShareJobsTest.tapAlbum(activity, "Trips", 37);
		click(R.id.positiveButton, 700);

		assertTrue(new File(Device.storage(), "Pictures/Trips/c.jpg").exists());
		// Cats held only c.jpg, which now sits beside a.jpg and b.jpg in Trips.
		assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), rows("Pictures/Trips"));
		assertFalse(albums(activity).contains("Cats"));
	}

	@Test
	public void aMovedAlbumKeepsItsTitle() throws Exception {
		ViewPhotoList activity = start();
		File cats = new File(Device.storage(), "DCIM/Cats");
		// Stores the title "My cats" under the pathHash of DCIM/Cats, before the album is opened.
		AlbumMetaData.saveAlbumEntry(PhotoUtil.pathHash(cats), "My cats", null, cats);
		open(activity, "Cats");
		menu(activity, R.id.menu_move_albums);
		typeName("Pets");

		assertEquals(Arrays.asList("c.jpg"), rows("FishBowlPhoto/Pets"));
		// After the move to Pets, the album is still listed under its saved title rather than its
		// new folder name.
		assertTrue(albums(activity).contains("My cats"));
	}

	@Test
	public void aDuplicateNameIsAskedAboutAndItsRecordFollowsTheCopy() throws Exception {
		Device.boot();
		// The source a.jpg is 800x600 and the one already in Best is 64x48, so the two files
		// differ in length.
		File a = Device.photo("Pictures/Trips/a.jpg", 800, 600, Color.RED);
		Device.photo("FishBowlPhoto/Best/a.jpg", 64, 48, Color.BLUE);
		// The metadata record is keyed by file name, length and 1, with the title "Beach".
		AlbumMetaData.saveMetaRecord("a.jpg", a.length(), 1, "Beach", null);
		ViewPhotoList activity = (ViewPhotoList) Device.start(Device.launcher()).get();
		open(activity, "Trips");
		ShareJobsTest.markAll(activity);
		menu(activity, R.id.menu_move_photos);
		typeName("Best");
		// After the name is typed the source still exists: the clash is asked about first, and
		// only the positive button below goes on with the move.
		assertTrue(a.exists());
		click(R.id.positiveButton, 700);

		assertFalse(a.exists());
		// The moved file is renamed a-1.jpg and the file already in Best is kept.
		assertArrayEquals(new String[] {"a-1.jpg", "a.jpg"}, sorted(new File(Device.storage(), "FishBowlPhoto/Best").list()));
		File copy = new File(Device.storage(), "FishBowlPhoto/Best/a-1.jpg");
		// The record is found under the new name and length, so the title followed the renamed
		// copy.
		assertEquals("Beach", AlbumMetaData.loadMetaRecord(copy.getName(), copy.length(), 1).title);
	}

	@Test
	public void aReservedFolderNameIsRefused() throws Exception {
		ViewPhotoList activity = marked("Trips");
		menu(activity, R.id.menu_move_photos);
		// A name starting with a dot is refused with the reserved-name toast, and the photo stays
		// where it was.
		typeName(".cache");
		assertTrue(new File(Device.storage(), "Pictures/Trips/a.jpg").exists());
		assertEquals(activity.getString(R.string.as_folder_name_reserved, ".cache"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothingMarkedMovesNothing() throws Exception {
		ViewPhotoList activity = start();
		open(activity, "Trips");
		// Picking the mark item opens marking mode without any photo marked, so the move item only
		// shows the no-marked-frames toast.
		menu(activity, R.id.mark_thumbnail);
		menu(activity, R.id.menu_move_photos);
		assertEquals(activity.getString(R.string.no_marked_frames), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sorts in place and returns the same array; File.list gives names in no set order.
	 */
	static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
