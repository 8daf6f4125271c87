/*
 * Holds the state of one copy job: the album items, label, target path, priority and recursive
 * flag fixed at construction, plus input, output and source-to-destination file maps that callers
 * set later. Five flags (started, scanned, finished, paused, failed) can only be raised and never
 * cleared, so a job only moves forward through them. Every accessor is synchronized on the
 * instance, so a flag raised or a map set on one thread is seen by others.
 */
package com.privono.lib.album;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class CopyJob {
    private FileItemMap input;
    private FileItemMap output;
    /**
     * Pairs each source file with the file it maps to; it stays null until setFileMap is called,
     * so getFileMap may return null.
     */
    private HashMap<File, File> fileMap;
    private boolean started = false;
    private boolean scanned = false;
    private boolean finished = false;
    private boolean paused = false;
    private boolean failed = false;
    /**
     * Defaults to 1, but the constructor always overwrites it with the caller's value.
     */
    private int priority = 1;
    private boolean recursive = false;

    private ArrayList<AlbumState> items;
    private String label;
    private String path;

    public CopyJob(ArrayList<AlbumState> items, String label, String path, int priority, boolean recursive) {
        this.items = items;
        this.label = label;
        this.path = path;
        this.priority = priority;
        this.recursive = recursive;
    }

    public synchronized ArrayList<AlbumState> getItems() {
        // Returns the list passed to the constructor, not a copy, so changes made through it are
        // shared with the caller.
        return items;
    }

    public synchronized void setInput(FileItemMap input) {
        this.input = input;
    }

    public synchronized void setFileMap(HashMap<File, File> map) {
        this.fileMap = map;
    }

    public synchronized HashMap<File, File> getFileMap() {
        return this.fileMap;
    }

    public synchronized boolean isStarted() {
        return this.started;
    }

    public synchronized void markStarted() {
        this.started = true;
    }

    public synchronized boolean isScanned() {
        return scanned;
    }

    public synchronized void markScanned() {
        this.scanned = true;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized void markFinished() {
        this.finished = true;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void markPaused() {
        this.paused = true;
    }

    public synchronized boolean isFailed() {
        return failed;
    }

    public synchronized void markFailed() {
        this.failed = true;
    }

    public synchronized int getPriority() {
        return priority;
    }

    public synchronized String getLabel() {
        return label;
    }

    public synchronized String getPath() {
        return this.path;
    }

    public synchronized FileItemMap getOutput() {
        return output;
    }

    public synchronized void setOutput(FileItemMap output) {
        this.output = output;
    }

    public synchronized boolean isRecursive() {
        return this.recursive;
    }
}
