/*
 * Adds image metadata (bucket, album, size, location, title, description, dimensions) to a media
 * item. toContentValues builds the ten MediaStore image columns for a new file, taking each value
 * from an optional ImageData and falling back to the file or a default. describe renders the
 * item's details as multi-line text for display, with "N/A" for missing values.
 */
package com.privono.lib.album;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.privono.lib.util.AppLog;
import com.privono.lib.util.LocationHelper;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;

import java.io.File;

public final class ImageData extends MediaItem {

    public volatile int bucketId = 0;
    public volatile String album = null;
    public volatile long size = 0;
    public volatile double latitude = 0;
    public volatile double longitude = 0;
    public volatile String title = null;
    public volatile String description = null;
    public volatile int width = 0;
    public volatile int height = 0;


    public ImageData(int itemId, int rotation, int sourceType, long ts, short orientation) {
        super(itemId, rotation, sourceType, ts,  orientation);
    }

    public ImageData(String uri, int sourceType, short orientation) {
        super(uri, sourceType, orientation);
    }

    /*
     * Converts a data object from an existing entry, or from a File object to a ContentValues object that
     * can be added to the content resolver. If newImageData is specified it is used to determine the values
     * to set, otherwise the File object is queried.
     *
     * Returns null if the values could not be built.
     */
    public final static ContentValues toContentValues(ImageData newImageData, File newPhotoFile) {

        ContentValues v = null;

        // use the existing entry's values if present, otherwise fall back to the File object

        try {

            // Capacity 10 matches the ten columns put below.
            v = new ContentValues(10);

            // The title falls back to the file's name passed through StorageUtils.stripExtension,
            // and the display name falls back to the full file name.
            String title = ( newImageData != null && newImageData.title != null) ? newImageData.title : StorageUtils.stripExtension(newPhotoFile.getName());
            String displayName = ( newImageData != null && newImageData.displayName != null) ? newImageData.displayName : newPhotoFile.getName();
            String description = ( newImageData != null && newImageData.description != null) ? newImageData.description : "";
            // The MIME type defaults to "image/jpeg" when no ImageData or no type is given.
            String mimeType =  ( newImageData != null && newImageData.mimeType != null) ? newImageData.mimeType : "image/jpeg";

            // A missing value and 0 both give 0 here, as do the coordinates below, so 0 stands for
            // "none".
            short orientation = ( newImageData != null && newImageData.orientation != 0) ? newImageData.orientation : 0;
            double lat = ( newImageData != null && newImageData.latitude != 0) ? newImageData.latitude : 0;
            double lng = ( newImageData != null && newImageData.longitude != 0) ? newImageData.longitude : 0;
            // Every path reaches newPhotoFile here, so a null file, or an IOException from
            // getCanonicalPath, goes to the catch and the method returns null.
            String filePath = newPhotoFile.getCanonicalPath();
            long length = newPhotoFile.length();
            // Only a positive time that is not in the future is kept; for example, 0 or a future
            // value is replaced by the current time.
            long ts = ( newImageData != null && newImageData.dateTaken > 0 && newImageData.dateTaken < System.currentTimeMillis() ) ? newImageData.dateTaken : System.currentTimeMillis();

            v.put(MediaStore.Images.ImageColumns.TITLE, title);
            v.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
            v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
            v.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
            v.put(MediaStore.Images.ImageColumns.ORIENTATION, (int) orientation);
            v.put(MediaStore.Images.ImageColumns.DATA, filePath);
            v.put(MediaStore.Images.ImageColumns.LATITUDE, lat);
            v.put(MediaStore.Images.ImageColumns.LONGITUDE, lng);
            v.put(MediaStore.Images.ImageColumns.SIZE, length);
            v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, ts);


        } catch (Exception e) {
            AppLog.logError("ImageData", e, null);
            v = null;
        }

        return v;
    }

    /**
     * The file-name and folder lines appear only for items whose source type is not a file
     * thumbnail type.
     */
    public final String describe(Context context) {

        StringBuffer s = new StringBuffer();

        boolean isFileType =  MediaStoreUris.isFileThumbnailType( this.sourceType);

        s.append("Title: ").append(( this.title != null ) ? this.title : "N/A");
        s.append("\nAlbum: ").append(( this.album != null) ? this.album : "N/A");
        // dateAdded is multiplied by 1000 so both are in milliseconds; MediaStore keeps DATE_ADDED
        // in seconds, e.g. 1500000000 becomes 1500000000000.
        s.append("\nDate Taken: ").append(PhotoUtil.formatDateTime(dateTaken));
        s.append("\nDate Added: ").append(PhotoUtil.formatDateTime(dateAdded*1000));
        s.append("\nDescription: ").append(( this.description != null) ? this.description : "N/A");
        // Shown only when both sides are known; for example, 1920 by 1080 prints "1920 x 1080px".
        s.append("\nResolution: ").append(( this.width != 0 && this.height != 0 ) ? (this.width +" x "+ this.height+"px") : "N/A");

        String tmp = PhotoUtil.formatBytes(this.size, 0);
        // The Size line is left out entirely when formatBytes returns null.
        if ( tmp != null) {
            s.append("\nSize: ").append(tmp);
        }
        s.append("\nMIME Type: ").append(( this.mimeType != null) ? this.mimeType : "N/A");

        // file path details are skipped for file thumbnail types
        if ( !isFileType) {
            try {
                // A null filePath makes new File throw; the error is logged and both lines are
                // skipped.
                File f = new File(this.filePath);
                tmp = f.getName();
                s.append("\nFilename: ").append(( tmp != null) ? tmp : "N/A");
                // getParent is null for a bare name with no directory part, which prints "N/A".
                tmp = f.getParent();
                s.append("\nFolder: ").append(( tmp != null) ? tmp : "N/A");
            } catch (Exception e) {
                AppLog.logError("ImageData", e, null);
            }
        }

        // Coordinates of 0 are passed through unchanged, so the formatter decides what "no
        // location" prints.
        tmp = LocationHelper.formatAddress(context, this.latitude, this.longitude);
        s.append("\nLocation: ").append(( tmp != null) ? tmp : "N/A");
        s.append("\nSource Type: ").append( this.sourceType);

        return s.toString();
    }
}
