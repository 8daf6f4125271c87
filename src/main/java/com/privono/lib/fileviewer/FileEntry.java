/*
 * Immutable description of one listed file, ordered so that entries group by type and then by
 * name.
 */
package com.privono.lib.fileviewer;

import com.privono.lib.album.AlbumState;

public final class FileEntry implements Comparable {

    private final String name;
    private final int type;
    private final long size;
    private final long lastModified;
    private final int badge;
    private final AlbumState galleryStatus;

    @Override
    public final int compareTo(Object arg) {
        // Unequal types order by type value, so type 0 (directories, as isDirectory defines) sorts
        // before type 1. Equal types compare names ignoring case, so "apple" precedes "Banana". A
        // non-FileEntry argument throws ClassCastException.
        FileEntry fe = (FileEntry) arg;
        return this.type == fe.type ? name.compareToIgnoreCase(fe.name) : this.type > fe.type ? 1 : -1;
    }

    FileEntry(String name, int type, int badge, long size, long lastModified, AlbumState galleryStatus) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.lastModified = lastModified;
        this.badge = badge;
        this.galleryStatus = galleryStatus;
    }

    public final String getName() {
        return name;
    }

    public final int getType() {
        return type;
    }

    public final long getBadge() {
        return badge;
    }

    public final AlbumState getGalleryStatus() {
        return galleryStatus;
    }

    public final boolean isDirectory() {
        return this.type == 0;
    }

}
