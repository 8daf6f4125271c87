/*
 * Extends MediaItem with video metadata held in public volatile fields and turns it into two
 * outputs. toContentValues builds a MediaStore video row for a given file, filling each missing
 * field with a default, and describe builds a multi-line readable summary, looking up an address
 * through Geocoder when the coordinates are non-zero. Both catch any exception and log it under
 * the tag VideoData; toContentValues then returns null, while describe keeps the text built so
 * far.
 */
package com.privono.lib.album;

import android.content.ContentValues;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.provider.MediaStore.Video;

import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;

import java.io.File;
import java.util.List;

/**
 * Contains all the metadata for a video entry. 
 */
public final class VideoEntry extends MediaItem {
    public volatile int bucketId = 0;
    public volatile String album = null;
    public volatile long size = 0;
    /**
     * A location of exactly 0.0 for both coordinates is treated as no location by describe.
     */
    public volatile double latitude = 0.0;
    public volatile double longitude = 0.0;
    public volatile String title = null;
    public volatile String description = null;
    public volatile long duration = 0;
    public volatile String artist = null;
    public volatile String videoAlbum = null;
    public volatile String language = null;
    public volatile String resolution = null;

    public VideoEntry(int dataType, int dbId, int orientation, long dateTaken) {
        super(dataType, dbId, orientation, dateTaken, (short) 0);
    }

    public VideoEntry(String filePath, int dataType) {
        super(filePath, dataType, (short) 0);
    }

    public final ContentValues toContentValues(File file) {
        try {
            ContentValues values = new ContentValues(14);
            final VideoEntry entry = this;
            // A missing title falls back to StorageUtils.stripExtension of the file name; a
            // missing display name uses the full file name.
            final String title = (entry != null && entry.title != null) ? entry.title : StorageUtils
                    .stripExtension(file.getName());
            final String displayName = (entry != null && entry.displayName != null) ? entry.displayName : file.getName();
            final String description = (entry != null && entry.description != null) ? entry.description : "";
            // Missing text fields become empty strings, but a missing MIME type becomes video/mp4.
            final String mimeType = (entry != null && entry.mimeType != null) ? entry.mimeType : "video/mp4";

            final double latitude = (entry != null && entry.latitude != 0) ? entry.latitude : 0;
            final double longitude = (entry != null && entry.longitude != 0) ? entry.longitude : 0;
            // A date taken that is zero, negative or later than now is replaced with the current
            // time; e.g. a stored 0 yields the time this method runs.
            final long dateTaken = (entry != null && entry.dateTaken > 0 && entry.dateTaken < System
                    .currentTimeMillis()) ? entry.dateTaken : System.currentTimeMillis();
            // Size is read from the file on disk, not from the size field, so it reflects the file
            // as it is at this call.
            final long size = file.length();
            final long duration = (entry != null && entry.duration > 0) ? entry.duration : 0;
            final String artist = (entry != null && entry.artist != null) ? entry.artist : "";
            final String album = (entry != null && entry.videoAlbum != null) ? entry.videoAlbum : "";
            final String language = (entry != null && entry.language != null) ? entry.language : "";
            final String resolution = (entry != null && entry.resolution != null) ? entry.resolution : "";

            values.put(Video.Media.TITLE, title);
            values.put(Video.Media.DESCRIPTION, description);
            values.put(Video.Media.DISPLAY_NAME, displayName);
            values.put(Video.Media.MIME_TYPE, mimeType);
            values.put(Video.Media.LATITUDE, latitude);
            values.put(Video.Media.LONGITUDE, longitude);
            // getCanonicalPath can throw IOException, which the catch below turns into a null
            // return.
            values.put(Video.Media.DATA, file.getCanonicalPath());
            values.put(Video.Media.SIZE, size);
            values.put(Video.Media.DATE_TAKEN, dateTaken);
            values.put(Video.Media.DURATION, duration);
            values.put(Video.Media.ARTIST, artist);
            values.put(Video.Media.ALBUM, album);
            values.put(Video.Media.LANGUAGE, language);
            values.put(Video.Media.RESOLUTION, resolution);

            return values;
        } catch (Exception e) {
            // Any failure while building the values, including a null file, ends here, so callers
            // must handle a null result.
            AppLog.logError("VideoData", e, null);
            return null;
        }
    }

    public final String describe(Context context) {
        final StringBuffer sb = new StringBuffer();
        // For thumbnail source types the filename and folder lines are left out.
        boolean isTN = MediaStoreUris.isFileThumbnailType(sourceType);

        sb.append("Name: ").append(((displayName == null) ? "N/A" : displayName));
        sb.append("\nAlbum: ").append(((album == null) ? "N/A" : album));
        sb.append("\nDate Taken: ").append(PhotoUtil.formatDateTime(dateTaken));
        // dateAdded is multiplied by 1000, so it is taken as seconds while dateTaken is already
        // milliseconds; e.g. 5 becomes 5000.
        sb.append("\nDate Added: ").append(PhotoUtil.formatDateTime(dateAdded * 1000L));
        sb.append("\nResolution: ").append(((resolution == null) ? "N/A" : resolution));
        sb.append("\nVideo Album: ").append(((videoAlbum == null) ? "N/A" : videoAlbum));
        sb.append("\nArtist: ").append(((artist == null) ? "N/A" : artist));
        sb.append("\nLanguage: ").append(((language == null) ? "N/A" : language));
        sb.append("\nDuration: ").append(duration);
        sb.append("\nSize: ").append(size).append(" bytes");
        sb.append("\nMIME Type: ").append(((mimeType == null) ? "N/A" : mimeType));
        if (!isTN) {
            try {
                File imageFile = new File(filePath);
                String localName = imageFile.getName();
                String localPath = imageFile.getParent();
                sb.append("\nFilename: ").append(((localName == null) ? "N/A" : localName));
                sb.append("\nFolder: ").append(((localPath == null) ? "N/A" : localPath));
            } catch (Exception e) {
                AppLog.logError("VideoData", e, null);
            }
        }

        sb.append("\nLocation: ");
        // Either coordinate being non-zero triggers a lookup, so a point on the equator or the
        // prime meridian still gets one.
        if (latitude != 0 || longitude != 0) {
            try {
                Geocoder gc = new Geocoder(context);
                // Asks for at most one match; getFromLocation is a synchronous call, so describe
                // waits for it.
                List<Address> addresses = gc.getFromLocation(latitude, longitude, 1);
                Address address = (addresses != null && addresses.size() > 0) ? addresses.get(0) : null;
                if (address != null) {
                    sb.append(address.getAddressLine(0)).append(", ");
                    sb.append(address.getLocality()).append(", ");
                    sb.append(address.getCountryCode());
                } else {
                    // When no address is found, the raw coordinates are printed in decimal degrees
                    // via Location.convert.
                    sb.append(android.location.Location.convert(latitude, Location.FORMAT_DEGREES)).append(", ");
                    sb.append(android.location.Location.convert(longitude, Location.FORMAT_DEGREES));
                }
            } catch (Exception e) {
                // If the lookup throws, the Location line keeps only its label and the description
                // continues with the source type.
                AppLog.logError("VideoData", e, null);
            }
        } else {
            sb.append("N/A");
        }
        sb.append("\nSource Type: ").append(sourceType);
        return sb.toString();
    }
}
