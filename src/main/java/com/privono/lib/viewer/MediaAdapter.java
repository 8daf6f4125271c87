/*
 * Adapts an album's media list into MediaItem objects, bitmaps and metadata for the viewer, on top
 * of ImageAdapter's shared loader, currentTask and contentResolver. When sharing is allowed and a
 * currentTask exists, display positions are mapped through that task before the loader is read, so
 * paging, neighbour lookup and first-image search all follow its order. Provider-type entries are
 * built from bucket ids and resolved by superclass helpers, while file-type entries are read
 * straight from disk, with EXIF or name-encoded fields filling their metadata. Bitmap loading
 * first asks for image bounds, picks a sample size, then decodes; file thumbnails may be cached
 * and later removed with the item.
 */
package com.privono.lib.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.privono.lib.album.Album;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.MediaItem;
import com.privono.lib.album.VideoEntry;
import com.privono.lib.locker.LockerFileNames;
import com.privono.lib.photolist.PhotoListMaster;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FileTypeMap;
import com.privono.lib.util.LocationHelper;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoThumbnailUtil;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;

public final class MediaAdapter extends ImageAdapter {
    private static final String LOG_TAG = "MediaAdapter";

    public MediaAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Parses the string and reads only the image dimensions; any failure, including a bad uri, is
     * logged and yields null, which decodeSampled treats as "cannot decode".
     */
    public final BitmapFactory.Options getBounds(String uri) {
        BitmapFactory.Options result = null;
        try {
            result = readBounds(Uri.parse(uri));
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return result;
    }

    /**
     * For file-type sources the bounds are read from the cached file at the path that
     * PhotoThumbnailUtil derives from str and i, not from str itself; other types read str
     * directly.
     */
    public final BitmapFactory.Options getBoundsForRotation(String str, int i) {
        BitmapFactory.Options options = null;
        try {
            options = readBounds(Uri.parse(MediaStoreUris.isFileType(i) ? UriUtil.toFileUri(PhotoThumbnailUtil.fileCachePath(str, i)) : str));
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return options;
    }

    /**
     * Provider-type items go through the superclass thumbnail path using the item's rotation, id
     * and converted type; everything else decodes from the uri at sample size 1, which lets file
     * types use their cached thumbnail. Failures give null.
     */
    public final Bitmap loadItemBitmap(MediaItem mediaItem) {
        try {
            if (MediaStoreUris.isProviderType(mediaItem.sourceType)) {
                return super.getThumbnail(mediaItem.rotation, mediaItem.itemId, MediaStoreUris.toProviderType(mediaItem.sourceType), mediaItem.timestamp, 1);
            }
            return loadBitmap(mediaItem.uri, mediaItem.sourceType, 1);
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
            return null;
        }
    }

    /**
     * Passing true for allowFileThumbnail makes file-type sources try the thumbnail cache first;
     * only this entry point enables that.
     */
    public final Bitmap loadBitmap(String str, int i, int i2) {
        return decodeBitmap(str, i, i2, true, false);
    }

    @Override
    protected final MediaItem getItemInternal(int position, int sampleSize, boolean loadContent) {
        MediaItem item;
        try {
            // In shuffled mode the incoming position is a display position and must be turned into
            // a loader index before any loader lookup.
            if (PhotoSettings.isShareAllowed() && currentTask != null) {
                position = currentTask.mappedIndex(position);
            }
            if (position < loader.size()) {
                int sourceType = loader.getIdAt(position);
                if (MediaStoreUris.isProviderType(sourceType)) {
                    item = new MediaItem(loader.getBucketIdAt(position), -1, sourceType, loader.getDateAt(position), loader.getFlagsAt(position));
                    if (loadContent) {
                        item.setRotation(findIdAt(item.itemId, item.sourceType));
                        item.setThumbnail(getThumbnail(item.rotation, item.itemId, MediaStoreUris.toProviderType(item.sourceType), item.timestamp, sampleSize));
                    }
                } else {
                    item = new MediaItem(loader.getNameAt(position), sourceType, loader.getFlagsAt(position));
                    if (loadContent) {
                        item.setThumbnail(loadBitmap(item.uri, sourceType, sampleSize));
                    }
                }
            } else {
                item = null;
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
            item = null;
        }
        return item;
    }

    /**
     * Non-positive reqWidth or reqHeight means "no limit" and is replaced inside decodeSampled;
     * the file thumbnail cache is never used here.
     */
    public final Bitmap loadBitmap(String uri, int sourceType, int reqWidth, int reqHeight) {
        return decodeSampled(uri, sourceType, reqWidth, reqHeight, null, false);
    }

    /**
     * Needs readable bounds with both dimensions non-zero, else returns null. When options is
     * given it is filled as an out parameter with the chosen inSampleSize and the original size,
     * which createThumbnail reads to decide whether to cache.
     */
    private Bitmap decodeSampled(String uri, int sourceType, int reqWidth, int reqHeight, BitmapFactory.Options options, boolean isEdit) {
        BitmapFactory.Options opts = getBounds(uri);
        if (opts == null) {
            return null;
        }
        if (opts.outHeight == 0 || opts.outWidth == 0) {
            return null;
        }
        // Example: reqWidth 0 and reqHeight 800 become 3780000 and 800, so only the height limits
        // the sample size.
        int sampleSize = PhotoUtil.calculateInSampleSize(opts, reqWidth <= 0 ? 3780000 : reqWidth, reqHeight <= 0 ? 3780000 : reqHeight);
        if (options != null) {
            options.inSampleSize = sampleSize;
            options.outHeight = opts.outHeight;
            options.outWidth = opts.outWidth;
        }
        // A sample size of zero or below is clamped to 1 so the decoder never gets an invalid
        // value.
        return decodeBitmap(uri, sourceType, sampleSize <= 0 ? 1 : sampleSize, false, isEdit);
    }

    /**
     * allowFileThumbnail is false when called from decodeSampled, so createThumbnail's own decode
     * reads the real file through the content resolver instead of looping back into the cache
     * lookup.
     */
    private Bitmap decodeBitmap(String uri, int sourceType, int sampleSize, boolean allowFileThumbnail, boolean shouldNormalize) {
        BitmapFactory.Options options = createDecodeOptions(sampleSize, allowFileThumbnail, shouldNormalize);
        Bitmap bitmap = null;
        try {
            if (MediaStoreUris.isFileType(sourceType) && allowFileThumbnail) {
                // On a cache miss a thumbnail is built from the source, which may also store it
                // for next time.
                bitmap = PhotoThumbnailUtil.loadFileThumbnail(uri, sourceType, options);
                if (bitmap == null) {
                    bitmap = createThumbnail(uri, sourceType);
                }
            } else {
                // Opens the uri read-only; the finally block closes the descriptor even when
                // decoding throws, and any error is logged with a null result.
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(Uri.parse(uri), "r");
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                } finally {
                    pfd.close();
                }
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return bitmap;
    }

    /**
     * Videos use the platform video thumbnail helper, guarded by the SDK check so older platforms
     * simply get null. Images are decoded with bounds 256 by 87040 and the normalize flag set.
     */
    @TargetApi(8)
    private Bitmap createThumbnail(String fileUri, int sourceType) {
        BitmapFactory.Options decodeOptions = null;
        Bitmap thumbnail = null;
        try {
            if (MediaStoreUris.isVideoType(sourceType)) {
                if (PhotoSettings.getSdkVersion() >= 8) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(UriUtil.fileUriToPath(fileUri, true), 1);
                }
            } else {
                decodeOptions = new BitmapFactory.Options();
                thumbnail = decodeSampled(fileUri, sourceType, 256, 87040, decodeOptions, true);
            }
            if (thumbnail != null) {
                // The thumbnail is saved only in low-memory mode and only when it is smaller than
                // the source: always for videos (decodeOptions stays null), and for images only if
                // inSampleSize is above 1. An image decoded at sample 1 is never cached.
                if (PhotoSettings.isLowMemoryMode() && (decodeOptions == null || decodeOptions.inSampleSize > 1)) {
                    PhotoThumbnailUtil.saveFileThumbnail(thumbnail, fileUri, sourceType);
                }
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return thumbnail;
    }

    public final MediaItem getNextItem(MediaItem mediaItem) {
        return findAdjacentItem(mediaItem, true);
    }

    public final MediaItem getPreviousItem(MediaItem mediaItem) {
        return findAdjacentItem(mediaItem, false);
    }

    /**
     * Locates the current item in the loader, converts it to a display position, then scans in
     * display order for the nearest image-type entry, skipping videos. Returns null when the
     * loader is missing, the item is not found, no image is found, or a provider entry's bucket id
     * is not positive.
     */
    private MediaItem findAdjacentItem(MediaItem current, boolean isForward) {
        try {
            if (loader == null) {
                return null;
            }
            boolean isProvider = MediaStoreUris.isProviderType(current.sourceType);
            boolean shouldShuffle = PhotoSettings.isShareAllowed();
            int index = isProvider ? loader.findIndex(current.itemId, current.sourceType) : loader.findIndexByName(current.uri, current.sourceType);
            if (index == -1) {
                return null;
            }
            if (shouldShuffle && currentTask != null) {
                // positionOf turns the loader index into a display position so the scan walks
                // display order; each candidate is mapped back through mappedIndex before the
                // loader is read.
                index = currentTask.positionOf(index);
            }
            int total = getItemCount();
            int loopGuard;
            if (isForward) {
                // From the last item, wrap around to the first one.
                loopGuard = index != total - 1 ? index : -1;
                index = 0;
                while (loopGuard < total - 1) {
                    index = shouldShuffle && currentTask != null ? currentTask.mappedIndex(loopGuard + 1) : loopGuard + 1;
                    if (MediaStoreUris.isImageType(loader.getIdAt(index))) {
                        break;
                    }
                    loopGuard++;
                }
                // Reaching total - 1 means every candidate was checked without a break, so there
                // is no next image.
                if (loopGuard >= total - 1) {
                    return null;
                }
            } else {
                // Backward mirror of the forward scan: from position 0 loopGuard becomes total and
                // all positions down to 0 are checked; from any other position only earlier
                // positions are checked, with no wrap.
                loopGuard = index == 0 ? total : index;
                index = 0;
                while (loopGuard > 0) {
                    index = shouldShuffle && currentTask != null ? currentTask.mappedIndex(loopGuard - 1) : loopGuard - 1;
                    if (MediaStoreUris.isImageType(loader.getIdAt(index))) {
                        break;
                    }
                    loopGuard--;
                }
                if (loopGuard <= 0) {
                    return null;
                }
            }
            int sourceType = loader.getIdAt(index);
            if (MediaStoreUris.isProviderType(sourceType)) {
                int bucket = loader.getBucketIdAt(index);
                // Only positive bucket ids produce an item; otherwise control falls through to the
                // null return.
                if (bucket > 0) {
                    return new MediaItem(bucket, -1, sourceType, loader.getDateAt(index), loader.getFlagsAt(index));
                }
            } else {
                String localPath = loader.getNameAt(index);
                if (localPath != null) {
                    return new MediaItem(localPath, sourceType, loader.getFlagsAt(index));
                }
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return null;
    }

    /**
     * Walks positions 0 to getItemCount() - 1 in display order and returns the first image-type
     * entry, building provider or name-based data accordingly; null if there is none or on error.
     */
    public final ImageData getFirstImage() {
        try {
            boolean shouldShuffle = PhotoSettings.isShareAllowed();
            int totalCount = getItemCount();
            for (int i = 0; i < totalCount; i++) {
                int index = i;
                if (shouldShuffle && currentTask != null) {
                    index = currentTask.mappedIndex(i);
                }
                int sourceType = loader.getIdAt(index);
                if (MediaStoreUris.isImageType(sourceType)) {
                    return MediaStoreUris.isProviderType(sourceType)
                            ? new ImageData(loader.getBucketIdAt(index), -1, sourceType, loader.getDateAt(index), loader.getFlagsAt(index))
                            : new ImageData(loader.getNameAt(index), sourceType, loader.getFlagsAt(index));
                }
            }
            return null;
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
            return null;
        }
    }

    /**
     * Builds photo metadata from the file alone and returns null for non-file types. Defaults come
     * from the file system, then are overridden by name-encoded fields for file-thumbnail types or
     * by EXIF for JPEG files.
     */
    private static ImageData readPhotoMetadata(String fileUri, int sourceType) {
        try {
            if (MediaStoreUris.isFileType(sourceType)) {
                ImageData photo = new ImageData(fileUri, sourceType, (short) 0);
                File file = new File(UriUtil.fileUriToPath(fileUri, true));
                String fileName = file.getName();
                photo.filePath = file.getCanonicalPath();
                photo.latitude = 0.0d;
                photo.longitude = 0.0d;
                photo.dateTaken = file.lastModified();
                // lastModified is in milliseconds while dateAdded is kept in seconds, e.g.
                // 5,432,100 ms gives 5,432.
                photo.dateAdded = photo.dateTaken / 1000;
                photo.dateModified = photo.dateAdded;
                photo.bucketId = PhotoUtil.pathHash(file.getParentFile());
                photo.album = file.getParentFile().getName();
                photo.size = file.length();
                photo.description = "";
                photo.orientation = (short) 0;
                photo.mimeType = FileTypeMap.mimeTypeOf(fileName);
                // For this type the display name, date taken and orientation are parsed from the
                // stored file name rather than from the file's own attributes.
                if (MediaStoreUris.isFileThumbnailType(sourceType)) {
                    photo.displayName = StorageUtils.stripExtension(LockerFileNames.extractTag(fileName));
                    photo.dateTaken = LockerFileNames.extractTimestamp(fileName);
                    photo.orientation = LockerFileNames.extractShort(fileName);
                } else {
                    photo.displayName = StorageUtils.stripExtension(fileName);
                    // EXIF is read only when the path's extension maps to a JPEG type; other
                    // formats keep orientation 0 and coordinates 0.0.
                    if (FileTypeMap.isJpegType(FileTypeMap.extensionToTypeId(photo.filePath))) {
                        try {
                            ExifInterface exifInterface = new ExifInterface(photo.filePath);
                            long time = PhotoUtil.parseExifTime(exifInterface.getAttribute("DateTime"));
                            // A non-positive parsed EXIF time is ignored so the file's
                            // modification time stays as the date taken.
                            if (time > 0) {
                                photo.dateTaken = time;
                            }
                            int i = 0;
                            // Standard EXIF orientation codes 6, 3 and 8 map to 90, 180 and 270
                            // degrees; any other value, including the missing-tag default 0,
                            // leaves 0.
                            switch (exifInterface.getAttributeInt("Orientation", 0)) {
                                case 6:
                                    i = 90;
                                    break;
                                case 3:
                                    i = 180;
                                    break;
                                case 8:
                                    i = 270;
                                    break;
                                default:
                                    break;
                            }
                            photo.orientation = (short) i;
                            photo.latitude = LocationHelper.parseGpsCoordinate(exifInterface.getAttribute("GPSLatitude"), exifInterface.getAttribute("GPSLatitudeRef"));
                            photo.longitude = LocationHelper.parseGpsCoordinate(exifInterface.getAttribute("GPSLongitude"), exifInterface.getAttribute("GPSLongitudeRef"));
                        } catch (Exception e) {
                        }
                    }
                }
                photo.title = photo.displayName;
                return photo;
            }
            return null;
        } catch (Exception e2) {
            AppLog.logError(LOG_TAG, e2, null);
            return null;
        }
    }

    /**
     * Same file-based approach as photos, returning null for non-file types, but with no EXIF
     * step; duration is 0 and the artist, language, resolution and album fields are null.
     */
    private static VideoEntry readVideoMetadata(String fileUri, int sourceType) {
        try {
            if (MediaStoreUris.isFileType(sourceType)) {
                VideoEntry video = new VideoEntry(fileUri, sourceType);
                File file = new File(UriUtil.fileUriToPath(fileUri, true));
                String fileName = file.getName();
                if (MediaStoreUris.isFileThumbnailType(sourceType)) {
                    video.displayName = LockerFileNames.extractTag(fileName);
                    video.dateTaken = LockerFileNames.extractTimestamp(fileName);
                    video.orientation = LockerFileNames.extractShort(fileName);
                } else {
                    video.displayName = StorageUtils.stripExtension(fileName);
                    video.dateTaken = file.lastModified();
                }
                // dateAdded always comes from the file's modification time, even when dateTaken
                // was parsed from the name.
                video.dateAdded = file.lastModified() / 1000;
                video.dateModified = video.dateAdded;
                video.mimeType = FileTypeMap.mimeTypeOf(fileName);
                video.bucketId = PhotoUtil.pathHash(file.getParentFile());
                video.album = file.getParentFile().getName();
                video.size = file.length();
                video.title = video.displayName;
                video.description = "";
                video.filePath = file.getCanonicalPath();
                video.latitude = 0.0d;
                video.longitude = 0.0d;
                video.duration = 0;
                video.videoAlbum = null;
                video.artist = null;
                video.language = null;
                video.resolution = null;
                return video;
            }
            return null;
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
            return null;
        }
    }

    /**
     * Rebuilds an item from scratch using its uri, id and type, so any fields changed on the old
     * object are not carried over.
     */
    public final MediaItem refreshItem(MediaItem mediaItem) {
        return createItem(mediaItem.uri, mediaItem.itemId, mediaItem.sourceType);
    }

    /**
     * Provider types are resolved by the superclass detail lookups using bucketId; file types are
     * read from disk. A type that is neither video nor image yields null.
     */
    public final MediaItem createItem(String fileUri, int bucketId, int sourceType) {
        MediaItem mediaItem = null;
        try {
            if (MediaStoreUris.isProviderType(sourceType)) {
                if (MediaStoreUris.isVideoType(sourceType)) {
                    mediaItem = getVideoDetails(bucketId, sourceType);
                } else if (MediaStoreUris.isImageType(sourceType)) {
                    mediaItem = getImageDetails(bucketId, sourceType);
                }
            } else if (MediaStoreUris.isVideoType(sourceType)) {
                mediaItem = readVideoMetadata(fileUri, sourceType);
            } else if (MediaStoreUris.isImageType(sourceType)) {
                mediaItem = readPhotoMetadata(fileUri, sourceType);
            }
        } catch (Exception e) {
            AppLog.logError(LOG_TAG, e, null);
        }
        return mediaItem;
    }

    /**
     * Tries to move the file and falls back to copying. With overwrite set, the destination must
     * be registered through the video or image uri helper; if that returns null the move or copy
     * is undone and null returned. A missing source throws FileNotFoundException to the caller,
     * while other errors are logged and give null.
     */
    public final File exportItem(MediaItem mediaItem, File destDir, String destName, boolean overwrite) throws FileNotFoundException {
        try {
            File source = new File(mediaItem.filePath);
            if (StorageUtils.fileExists(source)) {
                boolean moved = true;
                File dest = StorageUtils.moveFile(source, destDir, destName);
                if (dest == null) {
                    moved = false;
                    dest = StorageUtils.copyFile(source, destDir, destName);
                    if (dest == null) {
                        return null;
                    }
                }
                // The cast follows sourceType, so a video-type item must be a VideoEntry and an
                // image-type item an ImageData.
                if (overwrite && (MediaStoreUris.isVideoType(mediaItem.sourceType)
                        ? getOrInsertVideoUri(dest, (VideoEntry) mediaItem)
                        : getOrInsertImageUri(dest, (ImageData) mediaItem)) == null) {
                    if (!moved) {
                        StorageUtils.deleteIfExists(dest);
                    } else {
                        StorageUtils.moveFile(dest, source.getParentFile(), source.getName());
                    }
                    return null;
                } else if (removeItem(mediaItem)) {
                    if (!moved) {
                        StorageUtils.deleteIfExists(source);
                    }
                    return dest;
                } else {
                    return null;
                }
            }
            throw new FileNotFoundException("Source file doesn't exist: " + source);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e2) {
            AppLog.logError(LOG_TAG, e2, null);
            return null;
        }
    }

    @Override
    protected final boolean removeItem(MediaItem mediaItem) {
        boolean z = false;
        try {
            int sourceType = mediaItem.sourceType;
            if (MediaStoreUris.isFileType(sourceType)) {
                if (mediaItem.uri != null) {
                    PhotoThumbnailUtil.deleteFileThumbnail(mediaItem.uri, sourceType);
                }
                z = true;
            } else if (MediaStoreUris.isProviderType(sourceType)) {
                z = super.removeItem(mediaItem);
            } else {
                z = true;
            }
        } catch (Exception e) {
        }
        return z;
    }

    /**
     * Builds a fresh PhotoListMaster for the album and type filter, snapshots every entry into an
     * array, and resets the list on every exit path. An empty album gives null rather than an
     * empty array.
     */
    public final MediaItem[] loadItems(Album album, int[] filterTypes) {
        PhotoListMaster source = null;
        try {
            source = new PhotoListMaster(activity, filterTypes, PhotoSettings.getPageSortOrder());
            source.reload(album);
            int size = source.size();
            if (size > 0) {
                MediaItem[] results = new MediaItem[size];
                for (int i = 0; i < size; i++) {
                    int sourceType = source.getIdAt(i);
                    if (MediaStoreUris.isProviderType(sourceType)) {
                        results[i] = new MediaItem(source.getBucketIdAt(i), -1, sourceType, source.getDateAt(i), source.getFlagsAt(i));
                    } else {
                        results[i] = new MediaItem(source.getNameAt(i), sourceType, source.getFlagsAt(i));
                    }
                }
                if (source != null) {
                    try {
                        source.reset();
                    } catch (Exception e) {
                        AppLog.logError(LOG_TAG, e, null);
                    }
                }
                return results;
            }
            if (source != null) {
                try {
                    source.reset();
                } catch (Exception e2) {
                    AppLog.logError(LOG_TAG, e2, null);
                }
            }
            return null;
        } catch (Exception e3) {
            AppLog.logError(LOG_TAG, e3, null);
            if (source != null) {
                try {
                    source.reset();
                } catch (Exception e4) {
                    AppLog.logError(LOG_TAG, e4, null);
                }
            }
            return null;
        } catch (Throwable th) {
            if (source != null) {
                try {
                    source.reset();
                } catch (Exception e5) {
                    AppLog.logError(LOG_TAG, e5, null);
                }
            }
            throw th;
        }
    }

    /**
     * Uses a throwaway PhotoListMaster like loadItems and resets it on every path; -1 signals
     * failure so callers can tell it from an empty album's 0.
     */
    public final int countItems(Album album, int[] filterTypes) {
        PhotoListMaster source = null;
        try {
            source = new PhotoListMaster(activity, filterTypes, PhotoSettings.getPageSortOrder());
            source.reload(album);
            int size = source.size();
            if (source != null) {
                try {
                    source.reset();
                } catch (Exception e) {
                    AppLog.logError(LOG_TAG, e, null);
                }
            }
            return size;
        } catch (Exception e2) {
            AppLog.logError(LOG_TAG, e2, null);
            if (source != null) {
                try {
                    source.reset();
                } catch (Exception e3) {
                    AppLog.logError(LOG_TAG, e3, null);
                }
            }
            return -1;
        } catch (Throwable th) {
            if (source != null) {
                try {
                    source.reset();
                } catch (Exception e4) {
                    AppLog.logError(LOG_TAG, e4, null);
                }
            }
            throw th;
        }
    }
}
