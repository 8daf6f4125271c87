/*
 * Stores, loads and deletes cached bitmaps in directories resolved through StorageUtils:
 * thumbnails per media entry, rendered thumbnail pages, and thumbnails keyed by file path. Each
 * cache file name is built from the call's arguments by a private helper, so a load finds a bitmap
 * only when given the same values that were used to save it. Page names key on layout and
 * orientation, entry names on id, stamp and type, and file names on the path's hash, with the type
 * also choosing between the tmp and file directories. Load, save and delete methods catch
 * exceptions and answer null or false instead of throwing.
 */
package com.privono.lib.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privono.lib.viewer.ThumbnailPage;

import java.io.File;

/**
 * Thumnail file utility routines.
 */
public final class PhotoThumbnailUtil {

    /**
     * Public and mutable; saveThumbnail and saveFileThumbnail use it, while page bitmaps take
     * their quality from PhotoSettings instead.
     */
    public static int jpegQuality = 75;
    private static final String cacheDirectory = "FishBowlPhoto/.cache";
    private static final String pageCacheDirectory = "FishBowlPhoto/.cache/page";
    private static final String tmpDirectory = "FishBowlPhoto/.cache/.ztmp";
    private static final String fileDirectory = "FishBowlPhoto/.cache/file";

    public static Bitmap loadPageBitmap(int entryId, int pageNumber, boolean portrait,
                                        int pageWidth, int pageHeight, int colGap, int rowGap,
                                        int gridCellSize, boolean showText, int forceCheckFlag, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // A negative page number answers null without touching storage.
        if (pageNumber >= 0) {
            try {
                String fileName = pageFileName(entryId, pageNumber, portrait, pageWidth, pageHeight, colGap, rowGap, gridCellSize, showText, forceCheckFlag);
                bitmap = StorageUtils.decodeBitmap(pageCacheDirectory, fileName, options);
            } catch (Exception ex) {
                AppLog.logError("PhotoThumbnailUtil", ex, null);
            }
        }
        return bitmap;
    }

    public static File cachePageBitmap(int entryId, ThumbnailPage thumbnailPage, boolean isPortrait,
                                       int pageWidth, int pageHeight, int colGap, int rowGap,
                                       int gridCellSize, boolean showText, int forceCheckFlag) {
        File file = null;
        if (thumbnailPage != null) {
            try {
                // The page number comes from the ThumbnailPage, so loadPageBitmap must be given
                // that number, with the same layout values, to read this file back.
                String fileName = pageFileName(entryId, thumbnailPage.getPageNumber(), isPortrait,
                        pageWidth, pageHeight, colGap, rowGap, gridCellSize, showText, forceCheckFlag);
                Bitmap bitmap = thumbnailPage.getBitmap();
                // A page without a bitmap writes nothing and returns null.
                if (bitmap != null) {
                    file = StorageUtils.saveBitmap(pageCacheDirectory, fileName, bitmap, PhotoSettings.getJpegQuality());
                }
            } catch (Exception ex) {
                AppLog.logError("PhotoThumbnailUtil", ex, null);
            }
        }
        return file;
    }

    public static boolean deleteCachedPages(int entryId, ThumbnailPage thumbnailPage, boolean isPortrait,
                                            int pageWidth, int pageHeight, int colGap, int rowGap,
                                            int gridCellSize, boolean showText) {
        boolean fileDeleted = false;
        if (thumbnailPage != null) {
            try {
                File cacheDir = new File(StorageUtils.resolvePreferredPath(pageCacheDirectory));
                if (cacheDir.exists()) {
                    // The span value is picked by orientation as in pageFileName; forceCheckFlag
                    // is not passed, and which names match is up to CacheNameFilter.
                    String[] cacheFiles
                            = cacheDir.list(new CacheNameFilter(entryId, thumbnailPage.getPageNumber(),
                            isPortrait, (isPortrait ? PhotoSettings.getMaxSpanX() : PhotoSettings.getMaxSpanY()),
                            pageWidth, pageHeight, colGap, rowGap, gridCellSize, showText));

                    // The result turns true as soon as one matching name is listed, whatever
                    // deleteFileIn reports.
                    for (String cacheFileName : cacheFiles) {
                        StorageUtils.deleteFileIn(pageCacheDirectory, cacheFileName);
                        fileDeleted = true;
                    }
                }
            } catch (Exception ex) {
                AppLog.logError("PhotoThumbnailUtil", ex, null);
            }
        }
        return fileDeleted;
    }

    public static boolean deleteCachedPagesById(int entryId) {

        boolean fileDeleted = false;
        try {
            File cacheDir = new File(StorageUtils.resolvePreferredPath(pageCacheDirectory));
            if (cacheDir.exists()) {
                // Every page file of the entry that IndexPrefixFilter accepts is removed, whatever
                // layout it was saved under.
                String[] cacheFiles
                        = cacheDir.list(new IndexPrefixFilter(entryId));

                for (String cacheFileName : cacheFiles) {
                    StorageUtils.deleteFileIn(pageCacheDirectory, cacheFileName);
                    fileDeleted = true;
                }
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoThumbnailUtil", ex, null);
        }
        return fileDeleted;
    }

    public static Bitmap loadThumbnail(
            int id, long stamp, int entryType, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // Ids of zero or below answer null; the stamp and type must equal the ones used when
        // saving.
        if (id > 0) {
            try {
                bitmap = StorageUtils.decodeBitmap(cacheDirectory, thumbnailName(id, stamp, entryType), options);
            } catch (Exception ex) {
                AppLog.logError("PhotoThumbnailUtil", ex, null);
            }
        }
        return bitmap;
    }

    public static File saveThumbnail(Bitmap bitmap, int id, int entryType, long stamp) {
        File file = null;
        if (id > 0 && bitmap != null) {
            try {
                // A zero stamp is thrown inside the try, so it is only logged and nothing is
                // written; loadThumbnail and deleteThumbnail do not check the stamp.
                if (stamp == 0)
                    throw new Exception(
                            "writeThumbnailToCacheFile - Unique Id (hashcode) should not be 0 for imageId: " + id);
                file = StorageUtils.saveBitmap(cacheDirectory,
                        thumbnailName(id, stamp, entryType), bitmap, PhotoThumbnailUtil.jpegQuality);
            } catch (Exception ex) {
                AppLog.logError("PhotoThumbnailUtil", ex, null);
            }
        }
        return file;
    }

    // Entry types: 3 external image, 4 internal image, 7 external video, 8 internal video.
    private static String thumbnailName(int id, long stamp, int entryType) {
        // Example: id 42, stamp 1001, type 4 gives "42-1001.int"; any type outside the four listed
        // ends in ".unk".
        StringBuffer sb = new StringBuffer();
        sb.append(id).append("-").append(stamp);
        if (entryType == 3)
            sb.append(".ext");
        else if (entryType == 4)
            sb.append(".int");
        else if (entryType == 7) {
            sb.append(".vext");
        } else if (entryType == 8) {
            sb.append(".vint");
        } else {
            sb.append(".unk");
        }
        return sb.toString();
    }

    public static Bitmap loadFileThumbnail(String filePath, int entryType,
                                           BitmapFactory.Options options) {

        Bitmap bitmap = null;
        try {
            if (filePath != null) {
                // isFileThumbnailType decides both the directory here and the extension in
                // fileCacheName, and save, delete and fileCachePath make the same choice, so all
                // four stay in step.
                if (MediaStoreUris.isFileThumbnailType(entryType))
                    bitmap = StorageUtils.decodeBitmap(tmpDirectory,
                            fileCacheName(filePath, entryType), options);
                else
                    bitmap = StorageUtils.decodeBitmap(fileDirectory,
                            fileCacheName(filePath, entryType), options);
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoThumbnailUtil", ex, null);
        }
        return bitmap;
    }

    public static File saveFileThumbnail(Bitmap bitmap, String filePath, int entryType) {

        File file = null;
        try {
            if (filePath != null) {
                // The bitmap goes straight to StorageUtils.saveBitmap; only a null path is
                // screened here.
                if (MediaStoreUris.isFileThumbnailType(entryType))
                    file = StorageUtils.saveBitmap(tmpDirectory,
                            fileCacheName(filePath, entryType), bitmap, jpegQuality);
                else
                    file = StorageUtils.saveBitmap(fileDirectory,
                            fileCacheName(filePath, entryType), bitmap, PhotoThumbnailUtil.jpegQuality);
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoThumbnailUtil", ex, null);
        }
        return file;
    }

    public static boolean deleteFileThumbnail(String filePath, int entryType) {

        boolean fileDeleted = false;
        try {
            if (filePath != null) {
                // Returns deleteFileIn's own result, unlike the page deletes, which report only
                // that matching names were found.
                if (MediaStoreUris.isFileThumbnailType(entryType))
                    fileDeleted = StorageUtils.deleteFileIn(tmpDirectory,
                            fileCacheName(filePath, entryType));
                else
                    fileDeleted = StorageUtils.deleteFileIn(fileDirectory,
                            fileCacheName(filePath, entryType));
            }
        } catch (Exception ex) {
            AppLog.logError("PhotoThumbnailUtil", ex, null);
        }
        return fileDeleted;
    }

    private static String fileCacheName(String filePath, int entryType) {
        StringBuffer sb = new StringBuffer();
        // The key is String.hashCode of the path as given, with no lowercasing, so paths differing
        // in case get separate files and paths with equal hashes share one. Example: a hash of 123
        // for a non file-thumbnail type gives "123.pbc".
        sb.append(filePath.hashCode()).append(".");
        if (MediaStoreUris.isFileThumbnailType(entryType))
            sb.append("fbc");
        else
            sb.append("pbc");
        return sb.toString();
    }

    public static String fileCachePath(String filePath, int entryType) {
        // Joins the preferred storage root, the directory and the name that save would use,
        // without checking that the file exists.
        StringBuffer sb = new StringBuffer(StorageUtils.getPreferredStorage().getFile().getAbsolutePath());
        sb.append("/");
        if (MediaStoreUris.isFileThumbnailType(entryType))
            sb.append(tmpDirectory);
        else
            sb.append(fileDirectory);
        sb.append("/").append(fileCacheName(filePath, entryType));
        return sb.toString();
    }

    public static boolean deleteThumbnail(int id, long stamp, int entryType) {
        boolean fileDeleted = false;
        // Removes only the file whose id, stamp and type all match the saved name.
        if (id > 0) {
            try {
                fileDeleted = StorageUtils.deleteFileIn(cacheDirectory,
                        thumbnailName(id, stamp, entryType));
            } catch (Exception ex) {
                AppLog.logError("PhotoThumbnailUtil", ex, null);
            }
        }
        return fileDeleted;
    }

    public static boolean deleteMediaEntry(ContentResolver contentResolver, int id, int entryType) {

        boolean deleted = false;
        try {
            // Success means delete did not throw; the row count it returns is ignored, so true
            // does not show that a row was removed.
            contentResolver.delete(
                    ContentUris.withAppendedId(MediaStoreUris.uriForType(entryType), id), null, null);
            deleted = true;
        } catch (Exception ex) {
        }
        return deleted;
    }

    private static String pageFileName(int entryId, int pageNumber, boolean isPortrait,
                                       int pageWidth, int pageHeight, int colGap, int rowGap,
                                       int gridCellSize, boolean showText, int forceCheckFlag) {
        StringBuffer sb = new StringBuffer();
        // Example: entry 5, page 2, portrait with max span X of 4, page 480 by 800, gaps 2 and 2,
        // cell 120, text shown, flag 0 gives "p-5_2_p_4_3_480_800_2_2_120_1_0.ext".
        sb.append("p-").append(entryId).append("_");
        sb.append(pageNumber).append("_");
        sb.append(isPortrait ? "p" : "l").append("_");
        // The span is read from PhotoSettings at call time, so after it changes, pages saved under
        // the old value no longer match by name.
        sb.append((isPortrait ? PhotoSettings.getMaxSpanX() : PhotoSettings.getMaxSpanY())).append("_");
        sb.append(3).append("_");
        sb.append(pageWidth).append("_");
        sb.append(pageHeight).append("_");
        sb.append(colGap).append("_");
        sb.append(rowGap).append("_");
        sb.append(gridCellSize).append("_");
        sb.append((showText ? 1 : 0)).append("_");
        sb.append(forceCheckFlag);
        sb.append(".ext");

        return sb.toString();
    }
}
