/*
 * Saves a photo that reaches the viewer as another app's content URI. MailProvider stands for that
 * app: it serves files from the simulated storage under the authority "mail". The test opens such
 * a URI with ACTION_VIEW, picks the save menu item and types a folder name. It then checks that
 * the file, the folder's rows and the running app's album list all contain the copy.
 */
package com.privono.lib.viewer;

import static com.privono.lib.viewer.MoveJobsTest.albums;
import static com.privono.lib.viewer.MoveJobsTest.rows;
import static com.privono.lib.viewer.MoveJobsTest.typeName;
import static com.privono.lib.viewer.JobsApp.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.privono.lib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.BitmapSurface;
import host.Device;

/** Save a photo that another app shows (a content URI) into a new folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class CopyJobsTest {

	/** Another app's provider: every URI opens the file it names after the authority. */
	public static class MailProvider extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(Device.storage(), uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as a JPEG, so the viewer treats whatever it opens as a photo.
			return "image/jpeg";
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Only openFile and getType serve data; query and insert return null, and delete and
			// update report zero rows.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void savesAViewedPhotoIntoANewFolderWhereItShowsUp() throws Exception {
		Device.boot();
		// Registers the provider under "mail", the host of the URI the view intent carries.
		Robolectric.setupContentProvider(MailProvider.class, "mail");
		Device.photo(".mail/attachment.jpg", 640, 480, Color.YELLOW);
		Intent view = Device.launcher().setAction(Intent.ACTION_VIEW).setData(Uri.parse("content://mail/.mail/attachment.jpg"));
		ViewPhotoList activity = (ViewPhotoList) Device.start(view).get();
		menu(activity, R.id.menu_save_photo);
		typeName("Saved");

		// The copy is named Photo.jpg rather than after the attachment, and it lands under
		// FishBowlPhoto in the folder named as typed; the rows check also requires it to be the
		// only entry there.
		assertTrue(new File(Device.storage(), "FishBowlPhoto/Saved/Photo.jpg").exists());
		assertEquals(Arrays.asList("Photo.jpg"), rows("FishBowlPhoto/Saved"));
		assertTrue(albums(activity).contains("Saved"));
	}
}
