/*
 * Holds per-screen state that must survive across UI changes. This includes the running background
 * task and progress dialogs, the slideshow delay, the current media item and position, lock
 * attempts, two run flags, and two storage state strings. Fields are volatile, and the accessors,
 * except getPhotoViewState, are synchronized on the object. toString gives a one-line status
 * followed by the gallery state.
 */
package com.privono.lib.album;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.privono.lib.util.PhotoSettings;

import java.util.ArrayList;

public final class ViewState {

    private volatile GalleryState photoViewState = null;
    private volatile AsyncTask runningTask = null;
    private volatile ProgressDialog progressDialog = null;
    private volatile ProgressDialog progressSpinner = null;
    /**
     * Read from PhotoSettings once, when the object is built; later settings changes reach it only
     * through setSlideshowDelay.
     */
    private volatile int slideshowDelay = PhotoSettings.getSlideshowDelay();

    private volatile MediaItem currentItem = null;
    private volatile int position = 0;
    private volatile ArrayList<Intent> pendingIntents = null;
    private volatile int lockAttempts = 0;
    private volatile boolean jobRan = false;
    private volatile boolean lcRan = false;

    private volatile String extState = null;
    private volatile String removableState = null;

    public final String toString() {

        StringBuffer s = new StringBuffer();
        // For each of these, a missing task or dialog prints "null" instead of its status or
        // progress.
        s.append("mRunningTask: ").append(this.runningTask== null ? null : this.runningTask.getStatus());

        s.append(", mProgressDialog : ").append(this.progressDialog== null ? null : this.progressDialog.getProgress());
        s.append(", mProgressDialogSpinner: ").append(this.progressSpinner== null ? null : this.progressSpinner.getProgress());
        s.append(", mSlideshowDelay: ").append(this.slideshowDelay);
        s.append(", lkAttempt: ").append(this.lockAttempts);
        s.append(", jobran: ").append(this.jobRan);
        s.append(", lcran: ").append(this.lcRan);
        s.append(", extstate: ").append(this.extState);
        s.append(", removablestate: ").append(this.removableState);

        s.append("\nphotoviewstate: ").append(( this.photoViewState == null ) ? "null" :  this.photoViewState.toString());
        return s.toString();

    }

    /**
     * Not synchronized, but the field is volatile, so the caller still sees the latest value set.
     */
    public final GalleryState getPhotoViewState() {
        return this.photoViewState;
    }

    public final synchronized void setPhotoViewState(GalleryState s) {
        this.photoViewState = s;
    }

    public final synchronized int getSlideshowDelay() {
        return this.slideshowDelay;
    }

    public final synchronized void setSlideshowDelay(int delay) {
        this.slideshowDelay = delay;
    }

    public final synchronized int getLockAttempts() {
        return this.lockAttempts;
    }

    /**
     * Stored as given, with no bounds; counting attempts is left to the caller.
     */
    public final synchronized void setLockAttempts(int lockAttempts) {
        this.lockAttempts = lockAttempts;
    }

    public final synchronized void reset() {

    }

    public final synchronized boolean isJobRan() {
        return this.jobRan;
    }

    public final synchronized void setJobRan(boolean ran) {
        // Both run flags stay as set until changed by their setters.
        this.jobRan = ran;
    }

    public final synchronized boolean isLcRan() {
        return this.lcRan;
    }

    public final synchronized void setLcRan(boolean ran) {
        this.lcRan = ran;
    }

    public final synchronized String getExtState() {
        return this.extState;
    }

    public final synchronized void setExtState(String extState) {
        this.extState = extState;
    }

    public final synchronized String getRemovableState() {
        return this.removableState;
    }

    public final synchronized void setRemovableState( String removableState) {
        this.removableState = removableState;
    }

    public final synchronized MediaItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The current item and the position are set by separate calls, so nothing here ties one to the
     * other.
     */
    public final synchronized void setCurrentItem(MediaItem currentItem) {
        this.currentItem = currentItem;
    }

    public final synchronized int getPosition() {
        return this.position;
    }

    public final synchronized void setPosition(int position) {
        this.position = position;
    }


}
