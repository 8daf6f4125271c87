package com.privono.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The page seek bar: a SeekBar drawn and dragged vertically, progress 0 at the top. It tells its
 * listener when a drag starts and stops, as a horizontal SeekBar does.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    /** The page position a progress value stands for; progress counts positions from zero. */
    public int getPositionForProgress(int progress) {
        return Math.max(0, Math.min(progress, getMax()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The drawn thumb follows the rotated size, so the layout is redone
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        // The horizontal bar turned a quarter clockwise: its start is at the top
        c.rotate(90);
        c.translate(0, -getWidth());
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (listener != null) listener.onStartTrackingTouch(this);
            setPressed(true);
            trackTouch(event);
            return true;
        case MotionEvent.ACTION_MOVE:
            trackTouch(event);
            return true;
        case MotionEvent.ACTION_UP:
            trackTouch(event);
            setPressed(false);
            if (listener != null) listener.onStopTrackingTouch(this);
            return true;
        case MotionEvent.ACTION_CANCEL:
            setPressed(false);
            if (listener != null) listener.onStopTrackingTouch(this);
            return true;
        }
        return false;
    }

    private void trackTouch(MotionEvent event) {
        int height = getHeight() - getPaddingLeft() - getPaddingRight();
        if (height <= 0) return;
        float y = Math.max(0, Math.min(height, event.getY() - getPaddingLeft()));
        int progress = Math.round(getMax() * y / height);
        // setProgress tells the listener of the change
        if (progress != getProgress()) setProgress(progress);
    }
}
