/*
 * Collects what an export should copy: media items, a destination directory, and raw paths that
 * addPath sorts into two lists by whether LockerFileNames.isTempFile accepts them. Callers add
 * entries, then read the lists back; the getters return the live lists.
 */
package com.privono.lib.album;

import com.privono.lib.locker.LockerFileNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Allows the caller to specify which files should be copied to the given destination. 
 */
public final class ExportPlan {
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private File destDir = null;
    private ArrayList<String> plainPaths = new ArrayList<String>();
    private ArrayList<String> lockedPaths = new ArrayList<String>();

    public File getDestDir() {
        return destDir;
    }

    public void setDestDir(File destDir) {
        this.destDir = destDir;
    }

    public void addItem(MediaItem item) {
        items.add(item);
    }

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public void addPath(String path) {
        // Each path lands in exactly one list, and duplicates are kept, since nothing checks for
        // them.
        if (LockerFileNames.isTempFile(path)) {
            lockedPaths.add(path);
        } else {
            plainPaths.add(path);
        }
    }

    public ArrayList<String> getPlainPaths() {
        return plainPaths;
    }

    public ArrayList<String> getLockedPaths() {
        return lockedPaths;
    }

    @Override
    public final String toString() {
        // Prints the destination, then one line per item through its toString.
        StringBuffer sb = new StringBuffer();
        sb.append("Dest Dir: ").append(destDir).append("\n");
        Iterator<MediaItem> iter = items.iterator();
        while (iter.hasNext()) {
            MediaItem item = (MediaItem) iter.next();
            sb.append(item).append("\n");
        }

        return sb.toString();
    }
}
