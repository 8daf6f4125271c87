package com.privono.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The album seek bar: a horizontal SeekBar whose progress is an album position, with its track
 * inset so positions line up with the rendered gallery thumbnails.
 */
public class SmoothSeekBar extends SeekBar {

    public SmoothSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Insets the track by offset pixels in all (half at each end), the size of one rendered
     * thumbnail, so the thumb's ends sit over the first and last thumbnail's centres.
     */
    public void setRawOffset(int offset) {
        int half = Math.max(0, offset) / 2;
        setPadding(half, getPaddingTop(), half, getPaddingBottom());
    }

    /** The album position a progress value stands for; progress counts positions from zero. */
    public int getPositionForProgress(int progress) {
        return Math.max(0, Math.min(progress, getMax()));
    }
}
