/*
 * Stand-in for the system media provider (authority "media"), which Robolectric, the app's host,
 * does not have. It is backed by SQLite and keeps a row per photo or video the way the system
 * scanner would: _data, bucket_id and bucket_display_name per folder, sizes, dates, MIME type,
 * orientation, width and height. It answers the app's queries, inserts, updates and deletes on
 * content://media/{external,internal}/{images,video}/{media,thumbnails}[/id], the media-scanner
 * URI, file opens, and MediaScannerConnection's "scan_file" call. Thumbnails are made when a
 * photo or video is entered (a video's from its first frame), as a scaled JPEG under .thumbnails
 * beside the volume's DCIM folder; an image/* open of a video gives its thumbnail.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {

	private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, "
			+ "_size INTEGER, _display_name TEXT, mime_type TEXT, title TEXT, description TEXT, "
			+ "date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0, "
			+ "bucket_id INTEGER, bucket_display_name TEXT, mini_thumb_magic INTEGER, "
			+ "latitude DOUBLE, longitude DOUBLE, width INTEGER, height INTEGER";
	private static final String THUMB_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, "
			+ "kind INTEGER, width INTEGER, height INTEGER";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ")");
				db.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ", duration INTEGER, album TEXT, "
						+ "artist TEXT, language TEXT, resolution TEXT)");
				db.execSQL("CREATE TABLE thumbnails (" + THUMB_COLUMNS + ", image_id INTEGER)");
				db.execSQL("CREATE TABLE videothumbnails (" + THUMB_COLUMNS + ", video_id INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table a URI names: images, video, thumbnails or videothumbnails; null for others. */
	private static String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.size() < 3) {
			return null;
		}
		boolean thumbs = "thumbnails".equals(s.get(2));
		if ("images".equals(s.get(1))) {
			return thumbs ? "thumbnails" : "images";
		}
		if ("video".equals(s.get(1))) {
			return thumbs ? "videothumbnails" : "video";
		}
		return null;
	}

	private static String volume(Uri uri) {
		String v = uri.getPathSegments().get(0);
		return v.startsWith("external") ? "external" : v;
	}

	private static long idOf(Uri uri) {
		List<String> s = uri.getPathSegments();
		return s.size() > 3 ? Long.parseLong(s.get(3)) : -1;
	}

	/** Adds the volume (and the row id of an item URI) to the caller's selection, as parameters. */
	private static String where(Uri uri, String selection) {
		String w = "volume = ?" + (idOf(uri) >= 0 ? " AND _id = ?" : "");
		return selection == null || selection.trim().isEmpty() ? w : w + " AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		long id = idOf(uri);
		int own = id >= 0 ? 2 : 1;
		String[] all = new String[own + (selectionArgs == null ? 0 : selectionArgs.length)];
		all[0] = volume(uri);
		if (id >= 0) {
			all[1] = Long.toString(id);
		}
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, all, own, selectionArgs.length);
		}
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table == null) {
			// the media-scanner URI: scans here run to the end at once, so none is in progress
			return new MatrixCursor(projection != null ? projection : new String[] { "volume" });
		}
		return helper.getReadableDatabase().query(table, projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		String table = table(uri);
		if (table == null || idOf(uri) < 0) {
			return null;
		}
		if (table.endsWith("thumbnails")) {
			return "image/jpeg";
		}
		try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table == null) {
			return null;
		}
		values = new ContentValues(values);
		values.put("volume", volume(uri));
		if (!table.endsWith("thumbnails") && values.getAsString("_data") != null) {
			describe(new File(values.getAsString("_data")), values);
		}
		long id = helper.getWritableDatabase().insert(table, null, values);
		if (id < 0) {
			return null;
		}
		Uri item = ContentUris.withAppendedId(uri, id);
		if ("images".equals(table) || "video".equals(table)) {
			makeThumbnail(uri, id, new File(values.getAsString("_data")), table);
		}
		notifyChange(uri);
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		if (table == null) {
			return 0;
		}
		int rows = helper.getWritableDatabase().update(table, values, where(uri, selection), args(uri, selectionArgs));
		notifyChange(uri);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		if (table == null) {
			return 0;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		if (table.equals("images") || table.equals("video")) {
			// the thumbnails of the deleted items go with them
			String thumbs = table.equals("images") ? "thumbnails" : "videothumbnails";
			String key = table.equals("images") ? "image_id" : "video_id";
			try (Cursor c = db.query(table, new String[] { "_id" }, where(uri, selection), args(uri, selectionArgs),
					null, null, null)) {
				while (c.moveToNext()) {
					deleteThumbnails(db, thumbs, key + " = ?", new String[] { c.getString(0) });
				}
			}
		} else {
			deleteThumbnails(db, table, where(uri, selection), args(uri, selectionArgs));
		}
		int rows = db.delete(table, where(uri, selection), args(uri, selectionArgs));
		notifyChange(uri);
		return rows;
	}

	private static void deleteThumbnails(SQLiteDatabase db, String table, String selection, String[] args) {
		try (Cursor c = db.query(table, new String[] { "_data" }, selection, args, null, null, null)) {
			while (c.moveToNext()) {
				if (c.getString(0) != null) {
					new File(c.getString(0)).delete();
				}
			}
		}
		db.delete(table, selection, args);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = null;
		if (table(uri) != null && idOf(uri) >= 0) {
			try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
				path = c.moveToFirst() ? c.getString(0) : null;
			}
		}
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	/** A thumbnail request (image/*) for a video is answered with the video's thumbnail. */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		if (!"video".equals(table(uri)) || !mimeTypeFilter.startsWith("image/")) {
			return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
		}
		try (Cursor c = helper.getReadableDatabase().query("videothumbnails", new String[] { "_data" }, "video_id = ?",
				new String[] { String.valueOf(idOf(uri)) }, null, null, null)) {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(c.getString(0)),
					ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}
	}

	/** MediaScannerConnection's scan: enters, refreshes or removes the row of one file. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method) || arg == null) {
			return null;
		}
		Bundle result = new Bundle();
		result.putParcelable("android.intent.extra.STREAM", scanFile(new File(arg)));
		return result;
	}

	/**
	 * Scans one file as the system scanner would and returns its item URI, or null when it is no
	 * photo or video (a removed file loses its row).
	 */
	public Uri scanFile(File file) {
		String mime = mimeType(file);
		// Like the system scanner, files in hidden folders (a name starting with a dot) get no row.
		if (mime == null || file.getAbsolutePath().contains("/.")) {
			return null;
		}
		String path = file.getAbsolutePath();
		Uri base = baseUri(path, mime);
		delete(base, "_data = ?", new String[] { path });
		if (!file.isFile()) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("_data", path);
		return insert(base, values);
	}

	/** Scans every photo and video under a folder, as a mount of the volume would. */
	public int scanTree(File dir) {
		int count = 0;
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists()) {
			return 0;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				count += scanTree(f);
			} else if (scanFile(f) != null) {
				count++;
			}
		}
		return count;
	}

	private static Uri baseUri(String path, String mime) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String vol = path.startsWith(root) ? "external" : "internal";
		return Uri.parse("content://media/" + vol + "/" + (mime.startsWith("video/") ? "video" : "images") + "/media");
	}

	private static String mimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		return mime != null && (mime.startsWith("image/") || mime.startsWith("video/")) ? mime : null;
	}

	/** Fills the columns the system scanner derives from the file itself. */
	private static void describe(File file, ContentValues values) {
		File parent = file.getParentFile();
		String name = file.getName();
		long modified = file.lastModified() / 1000;
		putIfAbsent(values, "_display_name", name);
		putIfAbsent(values, "title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		putIfAbsent(values, "mime_type", mimeType(file));
		putIfAbsent(values, "_size", file.length());
		putIfAbsent(values, "date_added", System.currentTimeMillis() / 1000);
		putIfAbsent(values, "date_modified", modified);
		putIfAbsent(values, "datetaken", file.lastModified());
		if (parent != null) {
			putIfAbsent(values, "bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
			putIfAbsent(values, "bucket_display_name", parent.getName());
		}
		String mime = values.getAsString("mime_type");
		if (mime != null && mime.startsWith("image/") && file.isFile()) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			putIfAbsent(values, "width", bounds.outWidth);
			putIfAbsent(values, "height", bounds.outHeight);
			putIfAbsent(values, "orientation", orientation(file));
		}
	}

	private static int orientation(File file) {
		try {
			switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private static void putIfAbsent(ContentValues values, String key, Object value) {
		if (values.containsKey(key) || value == null) {
			return;
		}
		if (value instanceof Long) {
			values.put(key, (Long) value);
		} else if (value instanceof Integer) {
			values.put(key, (Integer) value);
		} else {
			values.put(key, value.toString());
		}
	}

	/** The mini thumbnail (at most 512 px a side) of a photo, with its row in the thumbnails table. */
	private void makeThumbnail(Uri mediaUri, long id, File file, String table) {
		Bitmap bitmap;
		if ("video".equals(table)) {
			bitmap = firstFrame(file);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 512) {
				options.inSampleSize *= 2;
			}
			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		}
		if (bitmap == null) {
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
		dir.mkdirs();
		File thumb = new File(dir, table + id + ".jpg");
		try (FileOutputStream out = new FileOutputStream(thumb)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (IOException e) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("volume", volume(mediaUri));
		values.put("_data", thumb.getAbsolutePath());
		values.put("video".equals(table) ? "video_id" : "image_id", id);
		values.put("kind", 1);
		values.put("width", bitmap.getWidth());
		values.put("height", bitmap.getHeight());
		helper.getWritableDatabase().insert("video".equals(table) ? "videothumbnails" : "thumbnails", null, values);
	}

	/** A video's first frame, or null when it has none that can be read. */
	private static Bitmap firstFrame(File video) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video.getPath());
			return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	private void notifyChange(Uri uri) {
		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}
}
