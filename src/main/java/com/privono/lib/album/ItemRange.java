/*
 * Wraps an array of media items with a range whose start is always 0 and whose end is whatever the
 * caller passes; the array is kept as given.
 */
package com.privono.lib.album;

public final class ItemRange {

    private final int start;
    private final int end;
    private final MediaItem[] items;

    public ItemRange(MediaItem[] items, int end) {
        this.items = items;
        this.start = 0;
        this.end = end;
    }

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }

    public final MediaItem[] getItems() {
        return this.items;
    }

}
