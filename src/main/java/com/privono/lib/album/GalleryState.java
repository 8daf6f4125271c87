/*
 * Holds the live state of the gallery view: the current album, thumbnail and gallery indexes, the
 * rendered thumbnails, several SparseIntTracker caches, an album id cache, a shuffle order, the
 * photo sensor, the current view size and up sides, the slideshow flag and the mode. Every field
 * is volatile and every setter is synchronized, so readers on any thread see the most recent write
 * without taking the lock. toString copies the reference fields whose size or sides it queries
 * into locals first, so each null check and the call after it use the same object.
 */
package com.privono.lib.album;

import com.privono.lib.util.AlbumIdCache;
import com.privono.lib.util.ShuffleOrder;
import com.privono.lib.util.SparseIntTracker;
import com.privono.lib.viewer.PhotoRenderer;
import com.privono.lib.viewer.PhotoSensor;
import com.privono.lib.viewer.PhotoSensor.Side;

import java.util.LinkedList;

public final class GalleryState {
    private volatile Album bid = null;
    private volatile int tnIndex = 0;
    private volatile int galleryIndex = 0;
    private volatile boolean pending = false;
    private volatile LinkedList<PhotoRenderer> thumbnails = null;
    private volatile String albumName = null;
    private volatile AlbumIdCache albumIdCache = null;
    private volatile SparseIntTracker thumbExtCache = null;
    private volatile SparseIntTracker thumbIntCache = null;
    private volatile SparseIntTracker videoThumbCache = null;
    private volatile SparseIntTracker galleryCache = null;
    private volatile ShuffleOrder shuffle = null;
    private volatile PhotoSensor sensor = null;

    /**
     * Width and height start at 0 until a caller sets them, so toString shows "cur w,h: 0,0" in
     * that state.
     */
    private volatile int currentWidth = 0;
    private volatile int currentHeight = 0;
    /**
     * Both up sides start as Side.UNKNOWN rather than null, and toString prints them through
     * PhotoSensor.sideName.
     */
    private volatile Side currentUpV = Side.UNKNOWN;
    private volatile Side currentUpH = Side.UNKNOWN;
    private volatile boolean slideshow = false;
    /**
     * Starts at -1, which toString reports as Unknown; 0 prints as Thumbnail and 1 as Gallery
     * Overlay.
     */
    private volatile int mode = -1;

    // ---- accessors ----

    public Album getBid() {
        return bid;
    }

    public synchronized void setBid(Album bid) {
        this.bid = bid;
    }

    public int getTnIndex() {
        return tnIndex;
    }

    public synchronized void setTnIndex(int tnIndex) {
        this.tnIndex = tnIndex;
    }

    public int getGalleryIndex() {
        return galleryIndex;
    }

    public synchronized void setGalleryIndex(int galleryIndex) {
        this.galleryIndex = galleryIndex;
    }

    public synchronized void setPending(boolean pending) {
        this.pending = pending;
    }

    public synchronized void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public LinkedList<PhotoRenderer> getThumbnails() {
        return thumbnails;
    }

    public synchronized void setThumbnails(LinkedList<PhotoRenderer> thumbnails) {
        this.thumbnails = thumbnails;
    }

    public AlbumIdCache getAlbumIdCache() {
        return albumIdCache;
    }

    public synchronized void setAlbumIdCache(AlbumIdCache albumIdCache) {
        this.albumIdCache = albumIdCache;
    }

    public SparseIntTracker getThumbExtCache() {
        return thumbExtCache;
    }

    public synchronized void setThumbExtCache(SparseIntTracker thumbExtCache) {
        this.thumbExtCache = thumbExtCache;
    }

    public SparseIntTracker getThumbIntCache() {
        return thumbIntCache;
    }

    public synchronized void setThumbIntCache(SparseIntTracker thumbIntCache) {
        this.thumbIntCache = thumbIntCache;
    }

    public SparseIntTracker getVideoThumbCache() {
        return videoThumbCache;
    }

    public synchronized void setVideoThumbCache(SparseIntTracker videoThumbCache) {
        this.videoThumbCache = videoThumbCache;
    }

    public SparseIntTracker getGalleryCache() {
        return galleryCache;
    }

    public synchronized void setGalleryCache(SparseIntTracker galleryCache) {
        this.galleryCache = galleryCache;
    }

    public ShuffleOrder getShuffle() {
        return shuffle;
    }

    public synchronized void setShuffle(ShuffleOrder shuffle) {
        this.shuffle = shuffle;
    }

    public PhotoSensor getSensor() {
        return sensor;
    }

    public synchronized void setSensor(PhotoSensor sensor) {
        this.sensor = sensor;
    }

    public int getMode() {
        return mode;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public final String toString() {
        // Snapshot volatile fields once for thread-safe debug printing
        final Album bidSnap = this.bid;
        final AlbumIdCache tcSnap = this.albumIdCache;
        final SparseIntTracker icSnap = this.thumbExtCache;
        final SparseIntTracker ticSnap = this.thumbIntCache;
        final SparseIntTracker vicSnap = this.videoThumbCache;
        final LinkedList<PhotoRenderer> mIMS = this.thumbnails;
        final int modeSnap = this.mode;
        final PhotoSensor sensorSnap = this.sensor;

        // Each size stays null when its cache is unset, and StringBuffer.append prints a null
        // Integer as the word null, e.g. an unset thumbIntCache gives "ithumbintcache: null".
        final Integer tcSize = tcSnap == null ? null : Integer.valueOf(tcSnap.size());
        final Integer icSize = icSnap == null ? null : Integer.valueOf(icSnap.size());
        final Integer ticSize = ticSnap == null ? null : Integer.valueOf(ticSnap.size());
        final Integer vicSize = vicSnap == null ? null : Integer.valueOf(vicSnap.size());
        // The null check and size() both use the local copy, so another thread swapping the
        // thumbnails field between them does not change which list is measured.
        final Integer mIMSSize = mIMS == null ? null : Integer.valueOf(mIMS.size());
        String modeString = "Unknown";
        if (modeSnap == 1) modeString = "Gallery Overlay";
        else if (modeSnap == 0) modeString = "Thumbnail";
        // Both sides stay null when no sensor is set; sideName prints null as Unknown.
        Side sensorH = null, sensorV = null;
        if (sensorSnap != null) {
            sensorH = sensorSnap.getHorizontalSide();
            sensorV = sensorSnap.getVerticalSide();
        }
        StringBuffer sb = new StringBuffer();
        // bid gets an explicit null check and prints the word null when unset.
        sb.append("bid: ").append((bidSnap == null) ? "null" : bidSnap.toString());
        sb.append(", tnIndex: ").append(tnIndex);
        sb.append(", galleryIndex: ").append(galleryIndex);
        // The printed labels are fixed debug names: acache is the AlbumIdCache size, and
        // videoThumbCache is printed under vthumbextcache.
        sb.append(", acache : ").append(tcSize);
        sb.append(", ithumbextcache: ").append(icSize);
        sb.append(", ithumbintcache: ").append(ticSize);
        sb.append(", vthumbextcache: ").append(vicSize);
        sb.append("\ncur w,h: ").append(currentWidth).append(",").append(currentHeight);
        // The current up sides are whatever callers last set, while the sensor sides on the next
        // line are read from the sensor during this call, so the two pairs can differ.
        sb.append(", current up (h,v): ").append(PhotoSensor.sideName(currentUpH)).append(",").append(PhotoSensor.sideName(currentUpV));
        sb.append(", sensor up (h,v): ").append(PhotoSensor.sideName(sensorH)).append(",").append(PhotoSensor.sideName(sensorV));
        sb.append(", mimages: ").append(mIMSSize);
        sb.append(", mode: ").append(modeString);
        sb.append(", slideshow: ").append(this.slideshow);
        // shuffle is appended through its own toString, or as null when unset.
        sb.append(", shuffle: ").append(this.shuffle);
        return sb.toString();
    }

    public int getCurrentWidth() {
        return currentWidth;
    }

    public synchronized void setCurrentWidth(int currentWidth) {
        this.currentWidth = currentWidth;
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public synchronized void setCurrentHeight(int currentHeight) {
        this.currentHeight = currentHeight;
    }

    public Side getCurrentUpV() {
        return currentUpV;
    }

    public synchronized void setCurrentUpV(Side currentUpV) {
        this.currentUpV = currentUpV;
    }

    public Side getCurrentUpH() {
        return currentUpH;
    }

    public synchronized void setCurrentUpH(Side currentUpH) {
        this.currentUpH = currentUpH;
    }

    /**
     * Unlike the other getters, this reader is synchronized as well as reading a volatile field.
     */
    public synchronized boolean isSlideshow() {
        return slideshow;
    }

    public synchronized void setSlideshow(boolean slideshow) {
        this.slideshow = slideshow;
    }
}
