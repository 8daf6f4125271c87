package com.privono.lib.fileviewer;

import com.privono.lib.util.AlbumIdCache;

import java.io.File;

/**
 * Holds the fixed inputs of one directory scan (root, album cache, hidden-files flag) plus
 * volatile fields for the selection, label and progress, which can change after construction. The
 * setters are synchronized, and the getters read the volatile fields directly.
 */
public final class ScanState {

    private final File root;
    private final AlbumIdCache cache;
    private final boolean includeHidden;
    /**
     * Stays null until set, so getSelectedIds may return null.
     */
    private volatile Integer[] selectedIds = null;
    private volatile String label = null;
    private volatile int progress = 0;

    ScanState(File root, AlbumIdCache cache, boolean includeHidden) {
        this.root = root;
        this.cache = cache;
        this.includeHidden = includeHidden;
    }

    public final AlbumIdCache getCache() {
        return cache;
    }

    public final File getRoot() {
        return root;
    }

    public final boolean isIncludeHidden() {
        return includeHidden;
    }

    public final synchronized void setSelectedIds(Integer[] selectedIds) {
        this.selectedIds = selectedIds;
    }

    public final Integer[] getSelectedIds() {
        return selectedIds;
    }

    public final int getProgress() {
        return progress;
    }

    public final synchronized void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public final String toString() {
        // Represents the scan by its root's absolute path.
        return root.getAbsolutePath();
    }
}
