/*
 * Carries the settings for opening the gallery: a mode and starting thumbnail index fixed at
 * construction, plus an album, a starting album index and three flags that may change afterwards.
 * Mutable fields are volatile, so the unsynchronized getters see the latest value, while setters
 * are synchronized on the instance.
 */
package com.privono.lib.album;

/**
 * Configuration for how the gallery will be displayed. Determines mode, what album to use, whether 
 * we want images to be destroyed, and which index to start at for the thumbnails
 */
public final class GalleryConfig {
    /**
     * Starts at 0 and changes only through setStartAlbumIndex, independently of startThumbIndex.
     */
    private volatile int startAlbumIndex = 0;
    private volatile Album album = null;
    /**
     * Defaults to true, so images are destroyed unless a caller turns this off.
     */
    private volatile boolean destroyImages = true;
    private volatile boolean refreshGallery = false;
    private volatile boolean measureLayout = false;
    /**
     * Only the value 1 has its own name in toString; every other value is reported as Thumbnail.
     */
    private final int mode;
    private final int startThumbIndex;

    public GalleryConfig(int mode, int thumbIndex) {
        this.mode = mode;
        this.startThumbIndex = thumbIndex;
    }

    public Album getAlbum() {
        return album;
    }

    public synchronized void setAlbum(Album album) {
        this.album = album;
    }

    public boolean isDestroyImages() {
        return destroyImages;
    }

    public synchronized void setDestroyImages(boolean destroyImages) {
        this.destroyImages = destroyImages;
    }

    public boolean isRefreshGallery() {
        return refreshGallery;
    }

    public synchronized void setRefreshGallery(boolean refreshGallery) {
        this.refreshGallery = refreshGallery;
    }

    public boolean isMeasureLayout() {
        return measureLayout;
    }

    public synchronized void setMeasureLayout(boolean measureLayout) {
        this.measureLayout = measureLayout;
    }

    public int getMode() {
        return mode;
    }

    public int getStartThumbIndex() {
        return startThumbIndex;
    }

    public int getStartAlbumIndex() {
        return startAlbumIndex;
    }

    public synchronized void setStartAlbumIndex(int startAlbumIndex) {
        this.startAlbumIndex = startAlbumIndex;
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // Any mode other than 1 keeps this default, e.g. mode 0 or mode 2 both print "Mode:
        // Thumbnail".
        String modeString = "Thumbnail";
        if (mode == 1) {
            modeString = "GalleryOverlay";
        }
        sb.append("Mode: ").append(modeString);
        sb.append(", startThumbIndex: ").append(this.startThumbIndex);
        sb.append(", startAlbumIndex: ").append(this.startAlbumIndex);
        sb.append(", album: ").append(album);
        sb.append(", destroyImages: ").append(destroyImages);
        sb.append(", refreshGallery: ").append(refreshGallery);
        sb.append(", measureLayout: ").append(measureLayout);
        return sb.toString();
    }
}
