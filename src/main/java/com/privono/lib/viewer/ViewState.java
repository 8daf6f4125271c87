package com.privono.lib.viewer;

/**
 * Stores current state of view widget.
 */
public final class ViewState {
    
    /**
     * Each field is volatile on its own; a reader may see values from different updates mixed
     * together.
     */
    public volatile int left = 0;
    public volatile int top = 0;
    public volatile int velocityX = 0;
    public volatile int velocityY = 0;
    public volatile int viewWidth = 0;
    public volatile int viewHeight = 0;
    
    public volatile int scale = 0;
    public volatile int rotation = 0;
    public volatile long timestamp = 0;
    public volatile short mode = 0;
    public volatile boolean animating = false;
    public volatile boolean dirty = false;
    
    public volatile String label = null;
    
    /**
     * Only scale and label are printed.
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append(scale).append(",");
        buf.append(label).append("]");
        return buf.toString();
    }
}
