/*
 * Carries one move of media between albums. It holds the source albums, the mapping from source to
 * destination directory, the destination photo grouping, and a destination type (1 normal, 2
 * locker, 3 unlock). During the move, addSource and addDest fill two internal FileItemMaps, and
 * the three done flags are set one way by their mark methods. Accessors are synchronized on the
 * bundle.
 */
package com.privono.lib.album;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class MoveBundle {

    /**
     * Package-private, so other classes in this package can replace the list without the lock.
     */
    ArrayList<AlbumState> sourceAlbums;

    private HashMap<File, File> srcDirToDestDir;
    private final FileItemMap sourceMap = new FileItemMap();
    private final FileItemMap destMap = new FileItemMap();
    private final FileItemMap destDirPhotoMap;
    private String destAlbumName;
    private boolean detectDuplicate;
    // 1 = normal, 2 = locker, 3 = unlock
    private int destinationType = 1;

    private boolean lockerDone = false;
    private boolean unlockDone = false;
    private boolean normalDone = false;

    /**
     * The display name is the given name trimmed; with no name, it depends on the destination's
     * item count: 0 gives "(None)", 1 gives the first file's name, more gives "(Multiple)". The
     * count is of items, so one file holding 2 items still gives "(Multiple)".
     */
    public MoveBundle(ArrayList<AlbumState> sourceAlbums, HashMap<File, File> srcDirToDestDir, FileItemMap destDirPhotoMap, String destAlbumName, int destinationType) {

        this.sourceAlbums = sourceAlbums;
        this.srcDirToDestDir = srcDirToDestDir;

        this.destDirPhotoMap = destDirPhotoMap;

        try {

            if ( destAlbumName != null) {
                this.destAlbumName = destAlbumName.trim();
            } else if ( destDirPhotoMap.totalCount() <= 0) {
                this.destAlbumName = "(None)";
            } else if ( destDirPhotoMap.totalCount() == 1) {
                this.destAlbumName = destDirPhotoMap.firstFileName();
            } else {
                this.destAlbumName = "(Multiple)";
            }

        } catch (Exception e) {
            // For example, a null name together with a null destDirPhotoMap throws, and lands
            // here.
            this.destAlbumName = "(Unknown)";
        }

        // Duplicate detection starts on; disableDetectDuplicate is the only way to turn it off.
        this.detectDuplicate = true;
        // Stored unchecked; toString prints "Unknown!!" for values other than 1, 2 or 3.
        this.destinationType = destinationType;

    }

    public final synchronized String getDestAlbumName() {
        return this.destAlbumName;
    }

    public final synchronized void addSource(MediaItem item, File file) { this.sourceMap.add(item, file); }

    public final synchronized void addDest(MediaItem item, File file) { this.destMap.add(item, file); }

    /**
     * These are item totals across all files, not file counts.
     */
    public final synchronized int getSourceCount() { return this.sourceMap.totalCount(); }

    public final synchronized int getDestCount() { return this.destMap.totalCount(); }

    public final synchronized ArrayList<AlbumState> getSourceAlbums() {
        return this.sourceAlbums;
    }

    public final synchronized FileItemMap getDestDirPhotoMap() {
        return this.destDirPhotoMap;
    }

    public final synchronized HashMap<File, File> getSrcDirToDestDir() {
        return this.srcDirToDestDir;
    }

    public final synchronized boolean isDetectDuplicate() {
        return this.detectDuplicate;
    }

    public final synchronized void disableDetectDuplicate() {
        this.detectDuplicate = false;
    }

    public final synchronized int getDestinationType() {
        return this.destinationType;
    }

    public final synchronized boolean isLockerDone() {
        return this.lockerDone;
    }

    /**
     * The done flags have no reset; once set, they stay set for the bundle's life.
     */
    public final synchronized void markLockerDone() {
        this.lockerDone = true;
    }

    public final synchronized boolean isUnlockDone() {
        return this.unlockDone;
    }


    public final synchronized void markNormalDone() {
        this.normalDone = true;
    }

    public final synchronized boolean isNormalDone() {
        return this.normalDone;
    }

    public final synchronized void markUnlockDone() {
        this.unlockDone = true;
    }

    public final String toString() {

        StringBuffer s = new StringBuffer();

        // Collections are shown only by size, or "null" when absent.
        s.append("\nMovePhotoDataBundle - sourceAlbums: ").append( (this.sourceAlbums == null) ? null : this.sourceAlbums.size());
        s.append("\nMovePhotoDataBundle - srcDirToDestDir: ").append( (this.srcDirToDestDir == null) ? null : this.srcDirToDestDir.size());
        s.append("\nMovePhotoDataBundle - destDirPhotoMap: ").append( (this.destDirPhotoMap == null) ? null : this.destDirPhotoMap.totalCount());
        s.append("\nMovePhotoDataBundle - mDestAlbumDisplayName: ").append( (this.destAlbumName != null) ? this.destAlbumName : null);
        s.append("\nMovePhotoDataBundle - mDetectDuplicate: ").append( ( this.detectDuplicate));
        s.append("\nMovePhotoDataBundle - mDestinationType: ");

        if ( this.destinationType == 1) {
            s.append("Normal");
        } else if ( this.destinationType == 2) {
            s.append("Locker");
        } else if ( this.destinationType == 3) {
            s.append("Unlock");
        } else {
            s.append("Unknown!!");
        }

        return s.toString();
    }


}
