/*
 * Builds a MediaAdapter on a plain Robolectric activity and checks what createItem makes from two
 * sources. One source is files in a temporary folder, passed as file URIs with type 9 for a photo
 * and 10 for a video. The other is OneRowProvider, registered under the authority "media", with
 * type 1 for a photo and 5 for a video. The provider's static maps are shared state: the test
 * fills them before calling createItem, and the provider reads them on every query.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.privono.lib.album.ImageData;
import com.privono.lib.album.VideoEntry;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MediaAdapter builds its items from plain files (types 9 and 10) and from provider rows (types 1 and 5).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaAdapterTest {

	/** A media provider with one row per table: the thumbnail tables hold row 7 for media 42. */
	public static class OneRowProvider extends ContentProvider {
		/**
		 * Static so the test can fill the rows the provider returns; no code here clears them.
		 */
		static final Map<String, Object> MEDIA = new HashMap<>();
		static final Map<String, Object> THUMB = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any URI whose path contains "thumbnails" gets THUMB and every other one gets MEDIA.
			// Selection, arguments and order are ignored, so every query returns exactly one row.
			Map<String, Object> row = uri.getPath().contains("thumbnails") ? THUMB : MEDIA;
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// A projected column with no key in the map comes back as null in the row.
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MediaAdapter adapter;

	@Before
	public void setUp() {
		// A fresh adapter for each test, on an activity that is built but not started.
		adapter = new MediaAdapter(Robolectric.buildActivity(Activity.class).get());
	}

	@Test
	public void filePhotosAndVideosKeepTheirFolderAsBucketAndDatesInSeconds() throws Exception {
		File dir = tmp.newFolder("Trip");
		File photo = write(new File(dir, "sunset.png"));
		File video = write(new File(dir, "clip.mp4"));

		ImageData p = (ImageData) adapter.createItem(UriUtil.toFileUri(photo.getPath()), 0, 9);
		VideoEntry v = (VideoEntry) adapter.createItem(UriUtil.toFileUri(video.getPath()), 0, 10);

		// The display name drops the extension: sunset.png becomes sunset.
		assertEquals("sunset", p.displayName);
		assertEquals("Trip", p.album);
		// The bucket id is PhotoUtil.pathHash of the parent folder, and the album is that folder's
		// name.
		assertEquals(PhotoUtil.pathHash(dir), p.bucketId);
		// write sets the last-modified time to 1500000000123 ms; the item holds 1500000000, which
		// is whole seconds with the 123 ms dropped.
		assertEquals(1500000000L, p.dateAdded);
		assertEquals("clip", v.displayName);
		assertEquals(PhotoUtil.pathHash(dir), v.bucketId);
		assertEquals(1500000000L, v.dateAdded);

		// an item serializes with its thumbnail set, and comes back without it
		p.setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing the item while it holds a bitmap must not fail, and the copy read back has a
		// null thumbnail.
		new ObjectOutputStream(bytes).writeObject(p);
		ImageData copy = (ImageData) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Trip", copy.album);
		assertNull(copy.thumbnail);
	}

	@Test
	public void providerRowsGiveDetailsBucketAndThumbnailRowId() {
		// Registers the provider under "media", the authority MediaStore URIs use, so the
		// adapter's queries reach it.
		Robolectric.setupContentProvider(OneRowProvider.class, "media");
		OneRowProvider.THUMB.put("_id", 7);
		OneRowProvider.THUMB.put("image_id", 42);
		OneRowProvider.THUMB.put("video_id", 42);
		OneRowProvider.MEDIA.put("_id", 42);
		OneRowProvider.MEDIA.put("_display_name", "beach.jpg");
		OneRowProvider.MEDIA.put("bucket_id", 555);
		OneRowProvider.MEDIA.put("bucket_display_name", "Holiday");
		OneRowProvider.MEDIA.put("orientation", 90);
		OneRowProvider.MEDIA.put("duration", 3000L);
		OneRowProvider.MEDIA.put("_data", "/sdcard/DCIM/Holiday/beach.jpg");

		// No URI is given, so the item comes from provider rows looked up by media id 42.
		ImageData p = (ImageData) adapter.createItem(null, 42, 1);
		VideoEntry v = (VideoEntry) adapter.createItem(null, 42, 5);

		// The field named rotation holds 7, the _id of the thumbnail row, and not the orientation
		// value 90.
		assertEquals(7, p.rotation);
		assertEquals(555, p.bucketId);
		assertEquals("Holiday", p.album);
		assertEquals("/sdcard/DCIM/Holiday/beach.jpg", p.filePath);
		assertEquals(7, v.rotation);
		assertEquals(555, v.bucketId);
		assertEquals(3000L, v.duration);
	}

	/**
	 * Writes three bytes and fixes the modified time, so the date check above has a known input.
	 */
	private static File write(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		file.setLastModified(1500000000123L);
		return file;
	}
}
