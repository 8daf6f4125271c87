/*
 * Holds the viewer's current position, size, rotation, identity and load and draw flags as public
 * volatile fields, so writes from one thread are seen by others, though a group of fields is not
 * updated as one unit.
 */
package com.privono.lib.viewer;

/**
 * Stores current state of view widget.
 */
public final class ViewState {
    
    public volatile int x = 0;
    public volatile int y = 0;
    public volatile int number = 0;
    public volatile int rotation = 0;
    public volatile int width = 0;
    public volatile int height = 0;
    
    public volatile int id = 0;
    public volatile int type = 0;
    public volatile long longId = 0;
    public volatile short orientation = 0;
    public volatile boolean drawn = false;
    public volatile boolean loaded = false;
    
    public volatile String photoRef = null;
    
    /**
     * Only id and photoRef are printed.
     */
    public String toString() {
        // An unset photoRef prints as null, since StringBuffer appends a null String as that text.
        final StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append(id).append(",");
        buf.append(photoRef).append("]");
        return buf.toString();
    }
}
