/*
 * Robolectric tests of the trash: deleting marked photos moves their files into the trash folder
 * and shows a trash album, emptying leaves only the .nomedia file, undeleting moves files into a
 * newly named album, and deleting an album moves its photos too. The trash album needs the
 * show-trash setting, so each test turns it on first and turns it off after, reloading
 * PhotoSettings. Shared helpers from the other job tests open albums, mark photos and read the
 * provider's rows.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.MoveJobsTest.albums;
import static com.privono.lib.viewer.MoveJobsTest.rows;
import static com.privono.lib.viewer.ShareJobsTest.markAll;
import static com.privono.lib.viewer.ShareJobsTest.marked;
import static com.privono.lib.viewer.JobsApp.menu;
import static com.privono.lib.viewer.ShareJobsTest.open;
import static com.privono.lib.viewer.ShareJobsTest.start;
import static com.privono.lib.viewer.JobsApp.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privono.lib.R;
import com.privono.lib.util.PhotoSettings;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.BitmapSurface;
import host.Device;

/** Delete to the trash, the trash album, undelete, delete albums and empty the trash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class TrashJobsTest {

	/** Settings, "Show trash" on, as the trash album needs; off again after each test. */
	static void showTrash(boolean on) {
		// Writes the flag synchronously into the "app" preferences the activity reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putBoolean("sShowTrash", on).commit();
	}

	@Before
	public void showTrash() {
		showTrash(true);
	}

	@After
	public void hideTrash() {
		showTrash(false);
		// Reloads PhotoSettings from a freshly built activity after the flag is reset, for later
		// tests.
		PhotoSettings.reloadSettings(Robolectric.buildActivity(Activity.class).get());
	}

	static File trash() {
		// The trash folder in shared storage that deleted photos are moved into.
		return new File(Device.storage(), "FishBowlPhoto/.trash");
	}

	@Test
	public void deletedPhotosGoToTheTrashAlbumAndEmptyingRemovesThem() throws Exception {
		ViewPhotoList activity = marked("Trips");
		menu(activity, R.id.menu_delete_photos);
		// Confirms the delete dialog.
		click(R.id.positiveButton, 700);

		assertTrue(new File(trash(), "a.jpg").exists());
		assertTrue(new File(trash(), "b.jpg").exists());
		// The provider keeps no rows for the album once its photos moved to the trash.
		assertTrue(rows("Pictures/Trips").isEmpty());
		String trashName = activity.getString(R.string.trash_name);
		assertTrue(albums(activity).contains(trashName));

		menu(activity, R.id.empty_trash);
		click(R.id.positiveButton, 700);
		// Emptying leaves only the .nomedia file in the folder, and the trash album disappears.
		assertArrayEquals(new String[] {".nomedia"}, trash().list());
		assertFalse(albums(activity).contains(trashName));
	}

	@Test
	public void undeleteMovesPhotosBackOutOfTheTrash() throws Exception {
		ViewPhotoList activity = marked("Trips");
		menu(activity, R.id.menu_delete_photos);
		click(R.id.positiveButton, 700);
		// The trash album is opened by its localized name.
		open(activity, activity.getString(R.string.trash_name));
		markAll(activity);
		menu(activity, R.id.menu_trash_undelete);
		// Undelete asks for a target album name; the photos land in FishBowlPhoto/Back.
		MoveJobsTest.typeName("Back");

		assertEquals(Arrays.asList("a.jpg", "b.jpg"), rows("FishBowlPhoto/Back"));
		assertFalse(new File(trash(), "a.jpg").exists());
	}

	@Test
	public void deletingAnAlbumMovesItIntoTheTrash() throws Exception {
		ViewPhotoList activity = start();
		open(activity, "Cats");
		menu(activity, R.id.menu_delete_albums);
		click(R.id.positiveButton, 700);

		assertTrue(new File(trash(), "c.jpg").exists());
		assertFalse(albums(activity).contains("Cats"));
	}
}
