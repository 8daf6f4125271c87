/*
 * Base media entry, identified either by a numeric item id with a timestamp or by a URI; the other
 * form's fields get fixed values. Metadata fields are volatile and can be changed after
 * construction. The thumbnail is transient, so it is not serialized.
 */
package com.privono.lib.album;

import android.graphics.Bitmap;

import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;

import java.io.Serializable;

public class MediaItem implements Serializable {

	public transient volatile Bitmap thumbnail = null;
	public volatile int rotation = -1;
	public volatile short orientation = 0;
	public volatile String filePath = null;
	public volatile String mimeType = null;
	public volatile String displayName = null;
	public volatile long dateTaken = 0;
    public volatile long dateAdded = 0;
    public volatile long dateModified = 0;
	public final int itemId;
	public final int sourceType;
	public final long timestamp;
	public final String uri;

	public MediaItem(int itemId, int rotation, int sourceType, long ts, short orientation) {
		this.itemId = itemId;
		this.rotation = rotation;
		this.sourceType = sourceType;
		this.timestamp = ts;
		this.orientation = orientation;
        // Id-based items have no URI, which toString and exists use to tell the two forms apart.
        this.uri = null;
	}

    public MediaItem(String uri, int sourceType, short orientation) {
        this.uri = uri;
        this.sourceType = sourceType;
        this.orientation = orientation;
        // URI-based items get -1 for both id and timestamp.
        this.itemId = -1;
        this.timestamp = -1;
    }

	public final synchronized void setRotation(int r) {
		this.rotation = r;
	}

	public final synchronized void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public final synchronized boolean exists() {
        // Returns what StorageUtils.isTrashPath reports for the URI's file path, and false when
        // there is no URI.
        return ( this.uri != null ) ? StorageUtils.isTrashPath( UriUtil.fileUriToPath( this.uri, true)) : false;
	}

	public final synchronized void recycleThumbnail() {
		// Skips a bitmap that is already recycled; the field keeps its reference either way.
		if (this.thumbnail != null && !this.thumbnail.isRecycled()) {
			this.thumbnail.recycle();
		}
	}

    public String toString() {
        if ( this.uri == null) {
            StringBuffer s = new StringBuffer("id: ");
            s.append(this.itemId);
            return s.toString();
        } else {
            return this.uri;
        }
    }

}
