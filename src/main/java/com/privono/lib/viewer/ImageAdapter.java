package com.privono.lib.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.Album;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.RecordCache;
import com.privono.lib.album.VideoEntry;
import com.privono.lib.photolist.PhotoListMaster;
import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.AlbumMetaData;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.BitmapCache;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoThumbnailUtil;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.ShuffleOrder;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.SparseIntTracker;
import com.privono.photo.metadata.AppStatsManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Image Adapter Class
 */
public class ImageAdapter {
	/**
	 * getImageDetails reads this projection by fixed index (4 = size, 6 = orientation, 13 = file
	 * path and so on), so the order here and the indices there must change together.
	 */
	private static final String[] imageColumns = { Images.Media._ID, Images.Media.DISPLAY_NAME,
		Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME,
		Images.Media.SIZE, Images.Media.MIME_TYPE, Images.Media.ORIENTATION,
		Images.Media.DATE_TAKEN, Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED,
		Images.Media.TITLE, Images.Media.DESCRIPTION, Images.Media.MINI_THUMB_MAGIC,
		Images.Media.DATA, Images.Media.LATITUDE, Images.Media.LONGITUDE };
	/**
	 * getVideoDetails reads this projection by index 0 to 19, so the order here and the indices
	 * there must change together.
	 */
	private static final String[] videoColumns = { Video.Media._ID, Video.Media.DISPLAY_NAME,
		Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME,
		Video.Media.SIZE, Video.Media.MIME_TYPE, Video.Media.DURATION,
		Video.Media.DATE_TAKEN, Video.Media.DATE_ADDED, Video.Media.DATE_MODIFIED,
		Video.Media.TITLE, Video.Media.DESCRIPTION, Video.Media.MINI_THUMB_MAGIC,
		Video.Media.DATA, Video.Media.LATITUDE, Video.Media.LONGITUDE,
		Video.Media.ALBUM, Video.Media.ARTIST, Video.Media.LANGUAGE,
		Video.Media.RESOLUTION };
	/**
	 * findIdAt and findMediaRowId read column 0 as the row id and column 1 as the media ID.
	 */
	private static final String[] imageIdColumns = { Images.Media._ID, Images.Thumbnails.IMAGE_ID };
	private static final String[] videoIdColumns = { Video.Media._ID, Video.Thumbnails.VIDEO_ID };
	
	private final AtomicInteger failureCount = new AtomicInteger(0);
	// Number of items in the current list
	private volatile int itemCount = 0;
	private final ReentrantLock albumLock = new ReentrantLock(); // Prevent simultaneous reads of album cache
	// Guards building the album cache
	private final ReentrantLock albumBuildLock = new ReentrantLock();
	private volatile AlbumIdCache albumCache = null;
	protected volatile PhotoListMaster loader = null;
	private volatile SparseIntTracker imageIdWindow = new SparseIntTracker();
	private volatile SparseIntTracker bucketIdWindow = new SparseIntTracker();
	private volatile SparseIntTracker videoIdWindow = new SparseIntTracker();
	private volatile SparseIntTracker videoBucketWindow = new SparseIntTracker();
	// Flags indicating if each window is ready for look-ups
	private volatile boolean imageWindowReady = false;
	private volatile boolean bucketWindowReady = false;
	private volatile boolean videoWindowReady = false;
	private volatile boolean videoBucketWindowReady = false;
	private final ReentrantLock imageWindowLock = new ReentrantLock();
	private final ReentrantLock bucketWindowLock = new ReentrantLock();
	private final ReentrantLock videoWindowLock = new ReentrantLock();
	private final ReentrantLock videoBucketWindowLock = new ReentrantLock();
	private final ReentrantLock taskLock = new ReentrantLock();
	protected volatile ShuffleOrder currentTask = null;
	private volatile BitmapCache iconCache = new BitmapCache();
	private final ReentrantLock ninePatchLock = new ReentrantLock();
	private final ReentrantLock titleBarLock = new ReentrantLock();
	private final ReentrantLock favoriteLock = new ReentrantLock();
	private final ReentrantLock placeholderLock = new ReentrantLock();
	private volatile NinePatch frameNinePatch = null;
	private volatile Drawable titleBarDrawable = null;
	private volatile Drawable favoriteBackground = null;
	private volatile Drawable placeholderDrawable = null;
	protected volatile Activity activity;
	protected volatile ContentResolver contentResolver;
	// Paint object setup.
	private final Paint textPaint;
	private final Paint bitmapPaint;
	private final Paint framePaint;
	
	/**
	 * ImageAdapter constructor
	 * @param context Activity
	 */
	public ImageAdapter(Activity context) {
		// If this fails, the error is logged and contentResolver stays null, but the paints and
		// album cache are still created.
		try {
			activity = context;
			contentResolver = activity.getContentResolver();
			
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, "FATAL ERROR: Unable to initialize Image Adapter");
		}
		// ---paint for text---
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStrokeWidth(1F);
		// Alpha byte 0xAA is 170 of 255, about two-thirds opacity.
		textPaint.setColor(0xAA6699FF);
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setTextSize(16F);
		textPaint.setTextAlign(Align.CENTER);
		// bitmap
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		bitmapPaint.setAntiAlias(true);
		// frame
		framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(PhotoSettings.getFrameColor());
		framePaint.setStrokeWidth(6F);
		// album cache
		albumCache = new AlbumIdCache();
	}
	
	/**
	 * Get the number of items in the adapter.
	 */
	public final int getItemCount() {
		return itemCount;
	}
	
	/**
	 * Load a list of mixed image IDs or bucket IDs
	 * @param idArray
	 * @return boolean
	 */
	public final boolean loadIds(int[] idArray) {
		boolean result = false;
		try {
			// The previous loader is reset before being replaced. itemCount is not updated here,
			// only by applyFilter.
			if (loader != null) {
				loader.reset();
			}
			// Create a new instance of the adapter without using photo cursors.
			loader = new PhotoListMaster(activity, idArray, PhotoSettings.getPageSortOrder());
			result = true;
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		}
		return result;
	}
	
	/**
	 * Reload the adapter.
	 */
	public final boolean reload() {
		Album album = new Album(Integer.MIN_VALUE);
		return applyFilter(album);
	}
	
	/**
	 * Apply a field filter to the adapter.
	 */
	public final boolean applyFilter(Album album) {
		boolean result = false;
		try {
			// Requires loadIds to have run first; with no loader the exception is caught and false
			// is returned.
			loader.reload(album); // apply the filter
			// itemCount changes only here, so getItemCount reflects the last successful filter.
			itemCount = loader.size();
			if (PhotoSettings.isShareAllowed()) {
				startSearchTask(album);
			}
			result = true;
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		}
		return result;
	}
	
	/**
	 * Start a filtering thread and create a shuffled array index
	 */
	public final void startSearchTask(Album album) throws Exception {
		try {
			taskLock.lock();
			// A new shuffle is built when there is no task, the task was built for a different
			// album, or its capped size no longer equals itemCount.
			if ((currentTask == null) || ((currentTask != null) && (!currentTask.matchesSource(album))) || (currentTask.getCappedSize() != itemCount)) {
				currentTask = new ShuffleOrder(album, itemCount);
				currentTask.shuffle();
			}
		} finally {
			taskLock.unlock();
		}
	}
	
	/**
	 * Uses two techniques to find the rowid that matches the mediaId.
	 * Try lookups in the cached window of thumbnail IDs first.  Otherwise, query the
	 * provider directly for the single mediaId.
	 * @param mediaId
	 * @param mediaType
	 * @return rowId
	 */
	public final int findIdAt(int mediaId, int mediaType) {
		// Maps a media ID to its thumbnail row id. Types 1, 5, 2 and 6 each have their own window,
		// tracker and lock; any other type returns 0 at once. Returns 0 whenever no row id is
		// found, including after an exception.
		int id = 0;
		Cursor c = null;
		SparseIntTracker windowTracker;
		ReentrantLock windowLock;
		boolean isReady = false, found = false;
		// Choose the right window
		if (mediaType == 1) {
			windowLock = imageWindowLock;
			windowTracker = imageIdWindow;
			// The ready flag is read before the lock is taken, so a window reset between here and
			// the lock still counts as ready for this call.
			isReady = imageWindowReady;
		} else if (mediaType == 5) {
			windowLock = videoWindowLock;
			windowTracker = videoIdWindow;
			isReady = videoWindowReady;
		} else if (mediaType == 2) {
			windowLock = bucketWindowLock;
			windowTracker = bucketIdWindow;
			isReady = bucketWindowReady;
		} else if (mediaType == 6) {
			windowLock = videoBucketWindowLock;
			windowTracker = videoBucketWindow;
			isReady = videoBucketWindowReady;
		} else {
			return id;
		}
		// Now perform the lookup in the appropriate window
		try {
			windowLock.lock();
			// Grab a new window unless the id falls within the ready window
			if (!isReady || mediaId < windowTracker.getFirstIndex()) {
				String selection = null;
				String[] selectionArgs = null;
				// A lower bound of 0 means start from the top: no selection is applied, so the
				// query returns the highest media IDs first.
				if (windowTracker.getFirstIndex() > 0) {
					if (MediaStoreUris.isVideoType(mediaType)) {
						selection = Video.Thumbnails.VIDEO_ID + " < ?";
					} else {
						selection = Images.Thumbnails.IMAGE_ID + " < ?";
					}
					selectionArgs = new String[] { Integer.toString(windowTracker.getFirstIndex()) };
				}
				// Rows come back ordered by media ID descending, so each window covers a
				// contiguous run of IDs just below the previous one.
				if (MediaStoreUris.isVideoType(mediaType)) {
					c = contentResolver.query(MediaStoreUris.uriForType(MediaStoreUris.toProviderType(mediaType)),
							videoIdColumns, selection, selectionArgs, Video.Thumbnails.VIDEO_ID + " DESC, " + Video.Thumbnails._ID + " ASC");
				} else {
					c = contentResolver.query(MediaStoreUris.uriForType(MediaStoreUris.toProviderType(mediaType)),
							imageIdColumns, selection, selectionArgs, Images.Thumbnails.IMAGE_ID + " DESC, " + Images.Thumbnails._ID + " ASC");
				}
				if (c != null) {
					// Fetch list of IDs within the current window
					if (c.moveToFirst()) {
						int count = 0;
						do {
							// key = mediaid, value = rowid
							windowTracker.put(c.getInt(1), c.getInt(0));
							// Avoid reading in too many rows
							if (++count >= 1024) { break; }
						} while (c.moveToNext());
						// After the cap the lower bound becomes the media ID of the last stored
						// row. The next fetch asks for IDs strictly below it, so no row is read
						// twice. For example, if the 1024th row has media ID 5000, the next window
						// starts at 4999 and goes down.
						if (!c.isAfterLast()) {
							windowTracker.setFirstIndex(c.getInt(1)); // advance to next window
						} else {
							// Reached the end of the cursor, cannot advance to next window
							windowTracker.setFirstIndex(0);
						}
					} else {
						// Empty result, so cannot advance to next window
						windowTracker.setFirstIndex(0);
					}
				}
				// Mark the window as ready for look-ups
				if (mediaType == 1) {
					imageWindowReady = true;
				} else if (mediaType == 5) {
					videoWindowReady = true;
				} else if (mediaType == 2) {
					bucketWindowReady = true;
				} else if (mediaType == 6) {
					videoBucketWindowReady = true;
				}
				// Close the cursor
				PhotoUtil.closeCursor(c);
			}
			// Use the window
			if (windowTracker.hasValue(mediaId)) {
				id = windowTracker.valueAt(mediaId); // rid
				found = true;
			} else if (mediaId < windowTracker.getFirstIndex() || mediaId > windowTracker.getLastIndex()) {
				// Lookup rowid of mediaId in SQL, then update the window
				int result = findMediaRowId(mediaId, mediaType);
				if (result > 0) {
					windowTracker.put(mediaId, result);
					id = result;
					found = true;
				}
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		} finally {
			windowLock.unlock();
			// Close the cursor if we reach the end without performing a lookup
			PhotoUtil.closeCursor(c);
		}
		return found ? id : 0;
	}
	
	/**
	 * Attempt a deep scan lookup in SQL to find the rowid of a single media ID.
	 * @param mediaId
	 * @param type
	 * @return id (0 if not found)
	 */
	private int findMediaRowId(int mediaId, int type) {
		// Takes the highest row id for the media ID, because the query sorts by _ID DESC. Returns
		// 0 when there is no row, the cursor is null, or the query fails.
		Cursor c = null;
		int id = 0;
		try {
			if (MediaStoreUris.isVideoType(type)) {
				c = contentResolver.query(MediaStoreUris.uriForType(MediaStoreUris.toProviderType(type)),
						videoIdColumns, Video.Thumbnails.VIDEO_ID + " = ?", new String[] { Integer.toString(mediaId) }, Video.Thumbnails._ID + " DESC");
			} else {
				c = contentResolver.query(MediaStoreUris.uriForType(MediaStoreUris.toProviderType(type)),
						imageIdColumns, Images.Thumbnails.IMAGE_ID + " = ?", new String[] { Integer.toString(mediaId) }, Images.Thumbnails._ID + " DESC");
			}
			if ((c != null) && c.moveToFirst()) {
				id = c.getInt(0);
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		} finally {
			PhotoUtil.closeCursor(c);
		}
		return id;
	}
	
	/**
	 * Get an MediaItem from the adapter
	 * @param index
	 * @return item
	 */
	public final MediaItem getItem(int index) {
		return getItemInternal(index, 0, false);
	}
	
	/**
	 * Get an MediaItem from the adapter with thumbnail.
	 * @param index
	 * @param sampleSize
	 * @return item
	 */
	public final MediaItem getItemAndDetails(int index, int sampleSize) {
		return getItemInternal(index, sampleSize, true);
	}
	
	/**
	 * Get an MediaItem from the adapter
	 * @param position
	 * @param sampleSize
	 * @param useThumbnail
	 * @return item
	 */
	protected MediaItem getItemInternal(int position, int sampleSize, boolean useThumbnail) {
		MediaItem mediaItem = null;
		try {
			// When sharing is allowed and a shuffle exists, the visible position is remapped to
			// its place in the shuffled order before the loader is read.
			if (PhotoSettings.isShareAllowed() && (currentTask != null)) {
				position = currentTask.mappedIndex(position); // re-map the location
			}
			// A position at or past loader.size() yields null. Negative positions are not checked
			// here.
			if (position < loader.size()) {
				mediaItem = new MediaItem(//
						loader.getBucketIdAt(position),//
						-1,//
						loader.getIdAt(position), //
						loader.getDateAt(position), //
						loader.getFlagsAt(position));
				// Now acquire the bitmap
				if (useThumbnail) {
					// The row id is stored through setRotation and then passed as the rotation
					// argument of getThumbnail. loadBitmap uses that argument as the row id in the
					// content URI.
					int rid = findIdAt(mediaItem.itemId, mediaItem.sourceType);
					mediaItem.setRotation(rid);
					Bitmap thumb = getThumbnail(mediaItem.rotation, mediaItem.itemId, MediaStoreUris.toProviderType(mediaItem.sourceType), mediaItem.timestamp, sampleSize);
					mediaItem.setThumbnail(thumb);
				}
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
			mediaItem = null;
		}
		return mediaItem;
	}
	
	/**
	 * Get a thumbnail from the adapter
	 * @param rotation
	 * @param id
	 * @param type
	 * @param timestamp
	 * @param scale
	 * @return bitmap
	 */
	public final Bitmap getThumbnail(int rotation, int id, int type, long timestamp, int scale) {
		return loadBitmap(rotation, id, type, timestamp, scale, true, false);
	}
	
	/**
	 * Get a thumbnail from the adapter
	 * @param id
	 * @param type
	 * @param timestamp
	 * @param reqWidth
	 * @param reqHeight
	 * @return bitmap
	 */
	public final Bitmap getThumbnailBySize(int id, int type, long timestamp, int reqWidth, int reqHeight) {
		return loadThumbnail(id, type, timestamp, reqWidth, reqHeight, null, false);
	}
	
	/**
	 * Load a thumbnail scaled to the requested size.
	 * @param id
	 * @param type
	 * @param timestamp
	 * @param requestedWidth
	 * @param requestedHeight
	 * @param options
	 * @param returnOriginal
	 * @return bitmap
	 */
	private Bitmap loadThumbnail(int id, int type, long timestamp, int requestedWidth, int requestedHeight,
			BitmapFactory.Options options, boolean returnOriginal) {
		// Dry run with bounds only
		Bitmap bitmap = null;
		// The item id is used as the row id for the bounds read. Missing or zero-sized bounds
		// return null before any decode.
		BitmapFactory.Options justBounds = getImageOptions(id, type);
		if (justBounds == null) return bitmap;
		if (justBounds.outHeight == 0 || justBounds.outWidth == 0) return bitmap;
		// Now perform calculation
		int scale = PhotoUtil.calculateInSampleSize(justBounds, requestedWidth, requestedHeight);
		// Pass back the options?
		if (options != null) {
			// The caller's options receive the raw sample size before the clamp below, so it may
			// be 0 or negative.
			options.inSampleSize = scale;
			options.outHeight = justBounds.outHeight;
			options.outWidth = justBounds.outWidth;
		}
		// Clamps the sample size to at least 1. The same id is passed as both row id and media ID,
		// and thumbnails are disabled, so the full image is opened directly.
		if (scale <= 0) { scale = 1; }
		bitmap = loadBitmap(id, id, type, timestamp, scale, false, returnOriginal);
		return bitmap;
	}
	
	/**
	 * Load a bitmap for an existing image ID.
	 * @param rotation
	 * @param id
	 * @param type
	 * @param timestamp
	 * @param scale
	 * @param useThumbnails
	 * @param returnOriginal
	 * @return bitmap
	 */
	private Bitmap loadBitmap(int rotation, int id, int type, long timestamp, int scale, boolean useThumbnails, boolean returnOriginal) {
		BitmapFactory.Options options = createDecodeOptions(scale, useThumbnails, returnOriginal);
		Bitmap bitmap = null;
		ParcelFileDescriptor pfd = null;
		try {
			// provider image type
			if (type == 0) {
				// Type 0 falls back to provider type 3 for thumbnails or 1 for full images.
				type = useThumbnails ? 3 : 1;
			}
			Uri contentUri = ContentUris.withAppendedId(MediaStoreUris.uriForType(type), rotation);
			// Now read the thumbnail
			if (useThumbnails && (rotation == 0 || failureCount.get() > 3)) {
				bitmap = decodeThumbnail(rotation, id, type, timestamp, options);
			} else {
				pfd = contentResolver.openFileDescriptor(contentUri, "r");
				bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
			}
			// A null decode in thumbnail mode counts as a failure and retries through
			// decodeThumbnail.
			if (bitmap == null && useThumbnails) {
				failureCount.incrementAndGet();
				bitmap = decodeThumbnail(rotation, id, type, timestamp, options);
			}
		} catch (FileNotFoundException fnf) {
			// cleanup and either do nothing if already a regular thumbnail
			// or fall back to decodeThumbnail()
			closeQuietly(pfd);
			pfd = null;
			// A missing file falls back to decodeThumbnail only in thumbnail mode. Full-image
			// loads return null.
			if (useThumbnails) {
				bitmap = decodeThumbnail(rotation, id, type, timestamp, options);
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		} finally {
			closeQuietly(pfd);
		}
		return bitmap;
	}
	
	/**
	 * Create standard optimized decode option.
	 * @param scale
	 * @param useThumbnails
	 * @param returnOriginal
	 * @return options
	 */
	protected static BitmapFactory.Options createDecodeOptions(int scale, boolean useThumbnails, boolean returnOriginal) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so a 512x384 decode needs
		// 393,216 bytes instead of 786,432. It is used for thumbnails, when 32-bit is off, and
		// when returnOriginal is set.
		if (useThumbnails || !PhotoSettings.isUse32bit() || returnOriginal) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		} else {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		options.inDither = false;
		// A scale of 0 or less leaves inSampleSize at its default, which decodes at full size.
		if (scale > 0) {
			options.inSampleSize = scale;
		}
		return options;
	}
	
	/**
	 * Decode the thumbnail for a mediaId, using the saved thumbnail cache when possible.
	 * @param rotation
	 * @param id
	 * @param type
	 * @param timestamp
	 * @param options
	 * @return bitmap
	 */
	private Bitmap decodeThumbnail(int rotation, int id, int type, long timestamp, BitmapFactory.Options options) {
		// Tries the saved thumbnail cache first and generates a thumbnail only on a miss. Video
		// types go through loadVideoThumbnail; image types are decoded through loadThumbnail with
		// returnOriginal set, which selects RGB_565.
		Bitmap bitmap = null;
		try {
			int requestedType = MediaStoreUris.toThumbnailType(type);
			// Saved thumbnail cache
			bitmap = PhotoThumbnailUtil.loadThumbnail(id, timestamp, type, options);
			if (bitmap == null) {
				BitmapFactory.Options temp = null;
				if (MediaStoreUris.isVideoType(requestedType)) {
					bitmap = loadVideoThumbnail(id, requestedType);
				} else {
					// source is image type
					temp = new BitmapFactory.Options();
					bitmap = loadThumbnail(id, requestedType, timestamp, 256, 87040, temp, true);
				}
				// Save the thumbnail if there was a cache miss
				if (bitmap != null && rotation >= 0) {
					// A generated thumbnail is saved only in low-memory mode and when the rotation
					// argument is 0 or more. For images it must also have needed downsampling
					// (inSampleSize above 1). Video thumbnails leave temp null and are always
					// eligible.
					if (PhotoSettings.isLowMemoryMode() && (temp == null || temp.inSampleSize > 1)) {
						PhotoThumbnailUtil.saveThumbnail(bitmap, id, type, timestamp);
					}
				}
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		}
		return bitmap;
	}
	
	@TargetApi(8)
	private Bitmap loadVideoThumbnail(int videoId, int type) {
		Bitmap video = null;
		try {
			// Internal types on SDK 8 or newer build the frame from the file path. If
			// getVideoDetails returns null, the exception is logged and null is returned.
			if (MediaStoreUris.isInternalType(type) && PhotoSettings.getSdkVersion() >= 8) {
				VideoEntry entry = getVideoDetails(videoId, type);
				// SDK minimum 8 is required to access 
				video = ThumbnailUtils.createVideoThumbnail(entry.filePath, MediaStore.Images.Thumbnails.MINI_KIND);
			} else {
				// All other cases ask the provider for its MINI_KIND thumbnail.
				video = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		}
		return video;
	}
	
	/**
	 * Get an image's details by mediaId
	 * @param id
	 * @param type
	 * @return details
	 */
	public final ImageData getImageDetails(int id, int type) {
		ImageData data = null;
		Cursor c = null;
		try {
			c = contentResolver.query(MediaStoreUris.uriForType(type), imageColumns,
					Images.Media._ID + " = ?", new String[] { Integer.toString(id) }, null);
			if ((c != null) && c.moveToFirst()) {
				long size = c.getLong(4);
				short orientation = c.getShort(6); // in degrees
				// Each details lookup also calls findIdAt, which may fetch a new window or query
				// the provider.
				int rid = findIdAt(id, type);
				data = new ImageData(id, rid, type, size, orientation);
				data.displayName = c.getString(1);
				data.bucketId = c.getInt(2);
				data.album = c.getString(3);
				data.size = size;
				data.mimeType = c.getString(5);
				data.dateTaken = c.getLong(7);
				data.dateAdded = c.getLong(8);
				data.dateModified = c.getLong(9);
				data.title = c.getString(10);
				data.description = c.getString(11);
				data.filePath = c.getString(13);
				data.latitude = c.getDouble(14);
				data.longitude = c.getDouble(15);
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
			data = null;
		} finally {
			PhotoUtil.closeCursor(c);
		}
		return data;
	}
	
	/**
	 * Get a video's details by mediaId
	 * @param videoId
	 * @param type
	 * @return videoDetails
	 */
	public final VideoEntry getVideoDetails(int videoId, int type) {
		VideoEntry videoDetails = null;
		Cursor c = null;
		try {
			c = contentResolver.query(MediaStoreUris.uriForType(type), videoColumns,
					Images.Media._ID + " = ?", new String[] { Integer.toString(videoId) }, null);
			if ((c != null) && c.moveToFirst()) {
				long size = c.getLong(4);
				int rid = findIdAt(videoId, type);
				videoDetails = new VideoEntry(videoId, rid, type, size);
				videoDetails.displayName = c.getString(1);
				videoDetails.bucketId = c.getInt(2);
				videoDetails.album = c.getString(3);
				videoDetails.size = size;
				videoDetails.mimeType = c.getString(5);
				videoDetails.duration = c.getLong(6);
				videoDetails.dateTaken = c.getLong(7);
				videoDetails.dateAdded = c.getLong(8);
				videoDetails.dateModified = c.getLong(9);
				videoDetails.title = c.getString(10);
				videoDetails.description = c.getString(11);
				videoDetails.filePath = c.getString(13);
				videoDetails.latitude = c.getDouble(14);
				videoDetails.longitude = c.getDouble(15);
				videoDetails.videoAlbum = c.getString(16);
				videoDetails.artist = c.getString(17);
				videoDetails.language = c.getString(18);
				videoDetails.resolution = c.getString(19);
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
			videoDetails = null;
		} finally {
			PhotoUtil.closeCursor(c);
		}
		return videoDetails;
	}
	
	/**
	 * Save a bitmap to file system.
	 * @param targetFolder
	 * @param fileName
	 * @param bitmap
	 * @param imageData
	 * @param newImage
	 * @param registerWithProvider
	 * @return uri of the saved image, or null on failure
	 */
	public final Uri saveBitmap(String targetFolder, String fileName, Bitmap bitmap, ImageData imageData, boolean newImage, boolean registerWithProvider) {
		Uri imageUri = null;
		try {
			// Saves at JPEG-style quality 85 before anything is registered.
			File rawImage = StorageUtils.saveBitmapTo(targetFolder, fileName, bitmap, 85, newImage);
			if (rawImage != null) {
				// Should we add the bitmap to the Content Provider?
				if (registerWithProvider) {
					imageUri = getOrInsertImageUri(rawImage, imageData);
					// If the provided data was empty, the operation failed
					if (imageUri == null) {
						deleteFile(rawImage);
						StorageUtils.deleteIfExists(rawImage);
					}
				} else {
					// Without registration the caller gets a file URI, not a content URI.
					imageUri = Uri.fromFile(rawImage);
				}
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		}
		return imageUri;
	}
	
	/**
	 * Delete an image item, its thumbnail, and the image from persistent storage.
	 * @param item
	 * @return success
	 */
	protected boolean removeItem(MediaItem item) {
		try {
			int type = item.sourceType;
			// Delete thumbnail by rowid, if available
			if (item.rotation > 0) {
				PhotoThumbnailUtil.deleteMediaEntry(contentResolver, item.rotation, MediaStoreUris.toProviderType(item.sourceType));
			}
			PhotoThumbnailUtil.deleteThumbnail(item.itemId, item.timestamp, MediaStoreUris.toProviderType(item.sourceType));
			// Delete the device's image using the original type
			Uri imageUri = ContentUris.withAppendedId(MediaStoreUris.uriForType(type), item.itemId);
			// Returns true only if the provider removed at least one row. Any exception is
			// swallowed and reported as false.
			if (contentResolver.delete(imageUri, null, null) > 0) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Return the image uri associated with the persisted file, inserting a new
	 * provider entry if none exists yet.
	 * @param file
	 * @param data
	 * @return uri
	 * @throws IOException
	 */
	public final Uri getOrInsertImageUri(File file, ImageData data) throws IOException {
		Uri uri = null;
		if (file != null) {
			// Reuses the existing provider row whose data path equals the file's canonical path,
			// and inserts a new row only when none exists. Returns null for a null file, a null
			// insert result or any failure.
			int mediaType = MediaStoreUris.imageProviderType(file);
			try {
				int id = findImageId(file, mediaType);
				if (id > 0) {
					uri = ContentUris.withAppendedId(MediaStoreUris.uriForType(mediaType), id);
				} else {
					// Obtain the data as content-values
					ContentValues contentValues = ImageData.toContentValues(data, file);
					if (contentValues != null) {
						uri = contentResolver.insert(MediaStoreUris.uriForType(mediaType), contentValues);
					}
				}
			} catch (Exception e) {
				AppLog.logError("ImageAdapter", e, null);
			} finally {
				PhotoUtil.closeCursor(null);
			}
		}
		return uri;
	}
	
	/**
	 * Find the image row for the given file path.
	 * @param imageFile
	 * @param mediaType
	 * @return id
	 */
	public final int findImageId(File imageFile, int mediaType) throws IOException {
		// Returns -1 when no row matches the canonical path or the cursor is null. IOException
		// from getCanonicalPath propagates to the caller.
		int id = -1;
		Cursor cursor = null;
		try {
			String[] projection = { Images.Media._ID };
			cursor = contentResolver.query(MediaStoreUris.uriForType(mediaType), projection,
					MediaStore.Images.Media.DATA + " = ?", new String[] { imageFile.getCanonicalPath() }, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return id;
			}
			id = cursor.getInt(0); // id
		} finally {
			PhotoUtil.closeCursor(cursor);
		}
		return id;
	}
	
	/**
	 * Return the uri of the video associated with the file, inserting a new
	 * provider entry if none exists yet.
	 * @param file
	 * @param videoEntry
	 * @return uri
	 * @throws IOException
	 */
	public final Uri getOrInsertVideoUri(File file, VideoEntry videoEntry) throws IOException {
		Uri uri = null;
		if (file != null) {
			int mediaType = MediaStoreUris.videoProviderType(file);
			try {
				int id = findVideoId(file, mediaType);
				if (id > 0) {
					uri = ContentUris.withAppendedId(MediaStoreUris.uriForType(mediaType), id);
				} else {
					ContentValues contentValues = videoEntry.toContentValues(file);
					if (contentValues != null) {
						uri = contentResolver.insert(MediaStoreUris.uriForType(mediaType), contentValues);
					}
				}
			} catch (Exception e) {
				AppLog.logError("ImageAdapter", e, null);
			} finally {
				PhotoUtil.closeCursor(null);
			}
		}
		return uri;
	}
	
	/**
	 * Find the video row for the given file path.
	 * @param videoFile
	 * @param mediaType
	 * @return id
	 */
	public final int findVideoId(File videoFile, int mediaType) throws IOException {
		// Returns -1 when no row matches the canonical path or the cursor is null.
		int id = -1;
		Cursor cursor = null;
		try {
			String[] projection = { Video.Media._ID };
			cursor = contentResolver.query(MediaStoreUris.uriForType(mediaType), projection,
					MediaStore.Video.Media.DATA + " = ?", new String[] { videoFile.getCanonicalPath() }, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return id;
			}
			id = cursor.getInt(0); // id
		} finally {
			PhotoUtil.closeCursor(cursor);
		}
		return id;
	}
	
	/**
	 * Delete an entry from the provider.  This method will not remove the local file.
	 * @param file
	 * @return success
	 */
	private boolean deleteFile(File file) {
		// Removes only the provider row for the file's canonical path; returns true only if a row
		// was deleted.
		boolean success = false;
		if (file != null) {
			Cursor cursor = null;
			try {
				int type;
				String[] projection = { Images.Media._ID };
				type = MediaStoreUris.imageProviderType(file);
				cursor = contentResolver.query(MediaStoreUris.uriForType(type), projection,
						MediaStore.Images.Media.DATA + " = ?", new String[] { file.getCanonicalPath() }, null);
				if (cursor != null && cursor.moveToFirst()) {
					int id = cursor.getInt(0); // id
					Uri uri = Uri.withAppendedPath(MediaStoreUris.uriForType(type), "" + id);
					success = (contentResolver.delete(uri, null, null) > 0) ? true : false;
				}
			} catch (Exception e) {
				AppLog.logError("ImageAdapter", e, null);
			} finally {
				PhotoUtil.closeCursor(cursor);
			}
		}
		return success;
	}
	
	/**
	 * Updates the title for an item.
	 * @param mediaId
	 * @param mediaType
	 * @param name
	 * @return number of rows updated
	 */
	public final int updateTitle(int mediaId, int mediaType, String name) {
		int rows = 0;
		try {
			if (mediaId > 0) {
				Uri uri = Uri.withAppendedPath(MediaStoreUris.uriForType(mediaType), "" + mediaId);
				ContentValues values = new ContentValues(1);
				values.put(Images.Media.TITLE, name);
				rows = contentResolver.update(uri, values, null, null);
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		}
		return rows;
	}
	
	/**
	 * Determine whether Android is using an external storage volume
	 */
	public final boolean isExternalVolume() {
		String[] projection = { "volume" };
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = contentResolver.query(MediaStore.getMediaScannerUri(),
					projection, null, null, null);
			// True only when the scanner reports exactly one row and its volume is "external".
			// Zero or several rows give false.
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		} finally {
			PhotoUtil.closeCursor(cursor);
		}
		return result;
	}
	
	/**
	 * Get the bitmap options of an item without loading the full-size or thumbnail.
	 * @param rid
	 * @param type
	 * @return imageOptions, which includes outWidth and outHeight pixel values.
	 */
	public final BitmapFactory.Options getImageOptions(int rid, int type) {
		BitmapFactory.Options info = null;
		// A row id of 0 or less returns null without opening anything.
		if (rid > 0) {
			try {
				Uri target = ContentUris.withAppendedId(MediaStoreUris.uriForType(type), rid);
				info = readBounds(target);
			} catch (Exception e) {
				AppLog.logError("ImageAdapter", e, null);
			}
		}
		return info;
	}
	
	/**
	 * Get a video options without loading the frame thumbnail.
	 * @param rid
	 * @param type
	 * @return videoOptions, which includes outWidth and outHeight pixel values.
	 */
	public final BitmapFactory.Options getVideoOptions(int rid, int type) {
		BitmapFactory.Options info = null;
		if (rid > 0) {
			try {
				Uri target = ContentUris.withAppendedId(MediaStoreUris.uriForType(type), rid);
				info = readBounds(target);
			} catch (Exception e) {
				AppLog.logError("ImageAdapter", e, null);
			}
		}
		return info;
	}
	
	/**
	 * Read the bounds of the content at the given uri without decoding the pixels.
	 * @param target
	 * @return options
	 */
	public final BitmapFactory.Options readBounds(Uri target) {
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes bounds only, so no pixel memory is allocated; only outWidth, outHeight and
			// outMimeType are filled. A missing file returns null without logging.
			options.inJustDecodeBounds = true;
			in = contentResolver.openInputStream(target);
			BitmapFactory.decodeStream(in, null, options);
			return options;
		} catch (FileNotFoundException fne) {
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		} finally {
			closeQuietly(in);
		}
		return null;
	}
	
	/**
	 * Call this as appropriate to ensure memory is reused as much as possible
	 */
	public final void clearCaches() {
		if (loader != null) {
			loader.reset();
		}
		clearIconCache();
	}
	
	/**
	 * Update the album cache object on the adapter.
	 * @param cache
	 */
	public final void setAlbumCache(AlbumIdCache cache) {
		if (cache != null) {
			// First make sure the current cache is frozen
			this.albumCache.clearAndFreeze();
			// Now update the cache object
			try {
				albumLock.lock();
				this.albumCache = cache;
			} finally {
				albumLock.unlock();
			}
		}
	}
	
	/**
	 * Update the image ID tracker object on the adapter.
	 * @param tracker
	 */
	public final void setImageIdWindow(SparseIntTracker tracker) {
		if (tracker != null) {
			try {
				imageWindowLock.lock();
				// The old tracker is cleared before being replaced, and the new one is marked
				// ready at once, so findIdAt will not refetch until an ID falls below its lower
				// bound.
				this.imageIdWindow.clear();
				this.imageIdWindow = tracker;
				imageWindowReady = true;
			} finally {
				imageWindowLock.unlock();
			}
		}
	}
	
	/**
	 * Update the bucket ID tracker object on the adapter.
	 * @param tracker
	 */
	public final void setBucketIdWindow(SparseIntTracker tracker) {
		if (tracker != null) {
			try {
				bucketWindowLock.lock();
				this.bucketIdWindow.clear();
				this.bucketIdWindow = tracker;
				bucketWindowReady = true;
			} finally {
				bucketWindowLock.unlock();
			}
		}
	}
	
	/**
	 * Update the video ID tracker object on the adapter.
	 * @param tracker
	 */
	public final void setVideoIdWindow(SparseIntTracker tracker) {
		if (tracker != null) {
			try {
				videoWindowLock.lock();
				this.videoIdWindow.clear();
				this.videoIdWindow = tracker;
				videoWindowReady = true;
			} finally {
				videoWindowLock.unlock();
			}
		}
	}
	
	/**
	 * Update the video bucket ID tracker object on the adapter.
	 * @param tracker
	 */
	public final void setVideoBucketWindow(SparseIntTracker tracker) {
		if (tracker != null) {
			try {
				videoBucketWindowLock.lock();
				this.videoBucketWindow.clear();
				this.videoBucketWindow = tracker;
				videoBucketWindowReady = true;
			} finally {
				videoBucketWindowLock.unlock();
			}
		}
	}
	
	/**
	 * Update the current task object.
	 * @param task
	 */
	public final void setTask(ShuffleOrder task) {
		try {
			taskLock.lock();
			// A null task is ignored and the current task kept. Otherwise the previous task is
			// reset before replacement.
			if (task == null) return;
			if (currentTask == null) {
				currentTask = task;
			} else {
				currentTask.reset();
				currentTask = task;
			}
		} finally {
			taskLock.unlock();
		}
	}
	
	/**
	 * Cancel the current task object.
	 */
	public final void cancelTask() {
		try {
			taskLock.lock();
			if (currentTask != null) {
				currentTask.reset();
				currentTask = null;
			}
		} finally {
			taskLock.unlock();
		}
	}
	
	/**
	 * Unsets the album cache so it must be re-built again.
	 */
	public final void resetAlbums() {
		// After clearAndFreeze, buildAlbumCache will run again because the cache is neither loaded
		// nor non-empty.
		albumCache.clearAndFreeze();
	}
	
	/**
	 * Resets all the windows.
	 */
	public final void resetWindows() {
		// Each window is cleared under its own lock and marked not ready, so the next findIdAt for
		// that type refetches from the top.
		try {
			imageWindowLock.lock();
			imageIdWindow.clear();
			imageWindowReady = false;
		} finally {
			imageWindowLock.unlock();
		}
		try {
			bucketWindowLock.lock();
			bucketIdWindow.clear();
			bucketWindowReady = false;
		} finally {
			bucketWindowLock.unlock();
		}
		try {
			videoWindowLock.lock();
			videoIdWindow.clear();
			videoWindowReady = false;
		} finally {
			videoWindowLock.unlock();
		}
		try {
			videoBucketWindowLock.lock();
			videoBucketWindow.clear();
			videoBucketWindowReady = false;
		} finally {
			videoBucketWindowLock.unlock();
		}
	}
	
	/**
	 * Build the album cache if not already built.
	 */
	public final void buildAlbumCache() {
		try {
			albumBuildLock.lock();
			// albumBuildLock serializes builds. Any cache that is already loaded or holds entries
			// is left as is.
			if (albumCache.isLoaded() || albumCache.size() > 0) return;
			// Start the load operation
			albumCache.unfreeze();
			RecordCache albumData = AlbumMetaData.loadAlbumMap();
			// Now build the album tree
			if (loader.refresh(albumCache, albumData)) {
				AppStatsManager.recordAlbums(albumCache.size());
				albumCache.sort(PhotoSettings.getAlbumSort());
				// Freeze the caches until updated again
				if (!albumCache.isFrozen()) {
					albumCache.markLoaded();
				}
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
		} finally {
			albumBuildLock.unlock();
		}
	}
	
	/**
	 * Save the contents of the albumCache to a file
	 * @return success
	 */
	public final boolean saveAlbumCache() {
		boolean built = albumCache.isLoaded();
		if (!built) return false;
		// Saving requires a loaded cache, a MediaAdapter instance, and both an album file and an
		// album index; otherwise it returns false.
		if (!(this instanceof MediaAdapter)) return false;
		if (AlbumMetaData.getAlbumFile() == null || AlbumMetaData.loadAlbumIndex() == null) return false;
		boolean success = false;
		// The saved data comes from a separate cache built by a new loader, not from the live
		// albumCache.
		AlbumIdCache idCache = buildAlbumIdCache();
		if (idCache != null) {
			success = AlbumMetaData.convertAlbumMetaData((MediaAdapter) this, idCache, albumCache);
		}
		return success;
	}
	
	/**
	 * Builds a fresh album cache from a new list loader.
	 * @return cache (null if the build failed)
	 */
	private AlbumIdCache buildAlbumIdCache() {
		AlbumIdCache cache = null;
		try {
			cache = new AlbumIdCache();
			// The fresh cache is returned only if refresh succeeds; otherwise null is returned.
			PhotoListMaster adapter = new PhotoListMaster(activity, null, PhotoSettings.getPageSortOrder(), true);
			// Prepare the album cache to accept data and build the index trees
			RecordCache albumData = AlbumMetaData.loadAlbumMap();
			// Group the albums into buckets with media items
			if (!adapter.refresh(cache, albumData)) {
				cache = null; // build failed, so throw away the cache
			}
		} catch (Exception e) {
			AppLog.logError("ImageAdapter", e, null);
			cache = null;
		}
		return cache;
	}
	
	/**
	 * Is the albumCache loaded?
	 */
	public final boolean isAlbumCacheReady() {
		return albumCache.isLoaded();
	}
	
	/**
	 * Closes the stream supressing any exception
	 * @param stream
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				// suppress
			}
		}
	}
	
	private static void closeQuietly(ParcelFileDescriptor pfd) {
		if (pfd != null) {
			try {
				pfd.close();
			} catch (Exception e) {
				// suppress
			}
		}
	}
	
	/**
	 * Clears the entire bitmap cache.
	 */
	public final void clearIconCache() {
		iconCache.recycleAll();
	}
	
	/**
	 * Fetch the hidden icon bitmap.
	 * @return hiddenIcon
	 */
	public final Bitmap getHiddenIcon() {
		return iconCache.getBitmap(activity, ResourceIds.Drawables.ic_hidden);
	}
	
	/**
	 * Fetch the locked icon bitmap.
	 * @return lockedIcon
	 */
	public final Bitmap getLockedIcon() {
		return iconCache.getBitmap(activity, ResourceIds.Drawables.ic_locked);
	}
	
	/**
	 * Fetch the mark icon bitmap.
	 * @return markIcon
	 */
	public final Bitmap getMarkIcon() {
		return iconCache.getBitmap(activity, ResourceIds.Drawables.mark_icon_glow);
	}
	
	public final Bitmap getVideoIcon() {
		return iconCache.getBitmap(activity, ResourceIds.Drawables.video_icon);
	}
	
	public final Bitmap getInvalidIcon() {
		return iconCache.getBitmap(activity, ResourceIds.Drawables.invalid_icon);
	}
	
	/**
	 * Fetch a nine-patch drawable resource created without scaling the resource.
	 * @return drawable
	 */
	public final NinePatch getSelectionFrame() {
		// Double-checked creation under ninePatchLock. The field is volatile, so other threads see
		// a fully built NinePatch. On OutOfMemoryError the field stays null and the next call
		// tries again.
		if (frameNinePatch == null) {
			try {
				ninePatchLock.lock();
				if (frameNinePatch == null) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inSampleSize = 1;
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), ResourceIds.Drawables.selected_frame_ice, opts);
					frameNinePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
				}
			} catch (OutOfMemoryError oom) {
				// Don't care, so suppress it
			} catch (Exception e) {
				AppLog.logError("ImageAdapter", e, null);
			} finally {
				ninePatchLock.unlock();
			}
		}
		return frameNinePatch;
	}
	
	/**
	 * Fetch the title bar drawable resource.
	 * @return drawable
	 */
	public final Drawable getTitleBarDrawable() {
		// Same double-checked pattern; a null drawable or an error leaves the field null for a
		// later retry.
		if (titleBarDrawable == null) {
			try {
				titleBarLock.lock();
				if (titleBarDrawable == null) {
					Drawable drawable = activity.getResources().getDrawable(ResourceIds.Drawables.gallery_title_bar);
					if (drawable != null) {
						titleBarDrawable = drawable;
					}
				}
			} catch (OutOfMemoryError oom) {
				// Don't care, so suppress it
			} catch (Exception e) {
				AppLog.logError("ImageAdapter", e, null);
			} finally {
				titleBarLock.unlock();
			}
		}
		return titleBarDrawable;
	}
	
	/**
	 * Fetch the favorite background drawable resource.
	 * @return drawable
	 */
	public final Drawable getFavoriteBackground() {
		if (favoriteBackground == null) {
			try {
				favoriteLock.lock();
				if (favoriteBackground == null) {
					Drawable drawable = activity.getResources().getDrawable(ResourceIds.Drawables.gallery_favorite_background);
					if (drawable != null) {
						favoriteBackground = drawable;
					}
				}
			} catch (OutOfMemoryError oom) {
				// Don't care, so suppress it
			} catch (Exception e) {
				AppLog.logError("ImageAdapter", e, null);
			} finally {
				favoriteLock.unlock();
			}
		}
		return favoriteBackground;
	}
	
	/**
	 * Get an album at bucketId
	 * @param bucketId
	 * @return album
	 */
	public final AlbumState getAlbumAt(int bucketId) {
		return albumCache.getByBucketId(bucketId);
	}
	
	/**
	 * Get an album at index
	 * @param index
	 * @return album
	 */
	public final AlbumState getAlbumByPosition(int index) {
		return albumCache.getAlbum(index);
	}
	
	/**
	 * Find the album offset from a bucket ID.
	 * @param bucketId
	 * @return index in buckets list
	 */
	public final int getAlbumOffset(int bucketId) {
		return albumCache.indexOfBucketId(bucketId);
	}
	
	/**
	 * Get an album by its name
	 * @param albumName
	 * @return album
	 */
	public final AlbumState getAlbumByName(String albumName) {
		return albumCache.findByName(albumName);
	}
	
	/**
	 * Get the albumCache instance.
	 * This returns null if the cache does not exist or is not loaded yet.
	 * @return cache
	 */
	public final AlbumIdCache getReadyAlbumCache() {
		AlbumIdCache cache = null;
		try {
			albumLock.lock();
			if (albumCache != null && albumCache.isLoaded()) {
				cache = albumCache;
			}
		} finally {
			albumLock.unlock();
		}
		return cache;
	}
	
	/**
	 * Get the contents of the album cache via the parcelable in Bundle
	 * @return bundle (empty while the albums are not loaded)
	 */
	public final Bundle getAlbumBundle() {
		Bundle bundle = albumCache.saveToBundle();
		return bundle != null ? bundle : new Bundle();
	}
	
	/**
	 * Get a copy of the albumCache instance
	 * @return cache (null if no cache is available)
	 */
	public final AlbumIdCache getAlbumCacheCopy() {
		AlbumIdCache copyCache = null;
		try {
			albumLock.lock();
			if (albumCache != null) {
				copyCache = albumCache.copy();
			}
		} finally {
			albumLock.unlock();
		}
		return copyCache;
	}
	
	/**
	 * Get the number of albums in the cache
	 * @return count (0 if no cache is available)
	 */
	public final int getAlbumCount() {
		int size = 0;
		try {
			albumLock.lock();
			if (albumCache != null) {
				size = albumCache.size();
			}
		} finally {
			albumLock.unlock();
		}
		return size;
	}
	
	/**
	 * Get all the albums as an array.
	 * @return albums (null if no cache is available)
	 */
	public final AlbumState[] getAlbums() {
		AlbumState[] array = null;
		try {
			albumLock.lock();
			if (albumCache != null) {
				array = albumCache.toArray();
			}
		} finally {
			albumLock.unlock();
		}
		return array;
	}
	
	/**
	 * Get an exposed copy of the image tracker object.  Null is returned for images
	 * if it is not available.
	 * @return tracker
	 */
	public final SparseIntTracker acquireImageIdWindow() {
		SparseIntTracker tracker = null;
		try {
			// Waits at most 500 ms. The tracker is returned only if the lock was obtained and the
			// window is ready. The returned object is the live tracker itself, and the lock is
			// released before return, so later window fetches can change it while the caller holds
			// it.
			if (imageWindowLock.tryLock(500, TimeUnit.MILLISECONDS) && imageWindowReady) {
				tracker = this.imageIdWindow;
			}
		} catch (InterruptedException ie) {
			AppLog.logError("ImageAdapter", ie, null);
		} finally {
			// Unlocks only when tryLock actually succeeded; a timeout or interrupt leaves nothing
			// to release.
			if (this.imageWindowLock.isHeldByCurrentThread()) {
				imageWindowLock.unlock();
			}
		}
		return tracker;
	}
	
	/**
	 * Get an exposed copy of the bucketId tracker object.  Null is returned if it is not available.
	 * @return tracker
	 */
	public final SparseIntTracker acquireBucketIdWindow() {
		SparseIntTracker tracker = null;
		try {
			if (bucketWindowLock.tryLock(500, TimeUnit.MILLISECONDS) && bucketWindowReady) {
				tracker = this.bucketIdWindow;
			}
		} catch (InterruptedException ie) {
			AppLog.logError("ImageAdapter", ie, null);
		} finally {
			if (this.bucketWindowLock.isHeldByCurrentThread()) {
				bucketWindowLock.unlock();
			}
		}
		return tracker;
	}
	
	/**
	 * Get an exposed copy of the videoId tracker object.  Null is returned if it is not available.
	 * @return tracker
	 */
	public final SparseIntTracker acquireVideoIdWindow() {
		SparseIntTracker tracker = null;
		try {
			if (videoWindowLock.tryLock(500, TimeUnit.MILLISECONDS) && videoWindowReady) {
				tracker = this.videoIdWindow;
			}
		} catch (InterruptedException ie) {
			AppLog.logError("ImageAdapter", ie, null);
		} finally {
			if (this.videoWindowLock.isHeldByCurrentThread()) {
				videoWindowLock.unlock();
			}
		}
		return tracker;
	}
	
	/**
	 * Get an exposed copy of the video bucket tracker object.  Null is returned if it is not available.
	 * @return tracker
	 */
	public final SparseIntTracker acquireVideoBucketWindow() {
		SparseIntTracker tracker = null;
		try {
			if (videoBucketWindowLock.tryLock(500, TimeUnit.MILLISECONDS) && videoBucketWindowReady) {
				tracker = this.videoBucketWindow;
			}
		} catch (InterruptedException ie) {
			AppLog.logError("ImageAdapter", ie, null);
		} finally {
			if (this.videoBucketWindowLock.isHeldByCurrentThread()) {
				videoBucketWindowLock.unlock();
			}
		}
		return tracker;
	}
	
	/**
	 * Fetch the current task
	 * @return task
	 */
	public final ShuffleOrder getCurrentTask() {
		return currentTask;
	}
}
