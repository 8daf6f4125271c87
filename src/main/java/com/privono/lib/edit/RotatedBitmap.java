/*
 * Pairs a bitmap with a rotation in degrees and derives the size and transform of the rotated
 * image. The matrix and rotated sizes read the current bitmap and rotation on each call, so the
 * setters must run before them.
 */
package com.privono.lib.edit;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class RotatedBitmap {
    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final int getRotation() {
        return rotation;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Moves the bitmap centre to the origin, rotates, then shifts into the rotated box: for
     * 200x100 at 90 degrees, point (0,0) becomes (-100,-50), then (50,-100), then (100,0) inside a
     * 100x200 box.
     */
    public final Matrix getMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            int cx = bitmap.getWidth() / 2;
            int cy = bitmap.getHeight() / 2;
            matrix.preTranslate(-cx, -cy);
            matrix.postRotate(rotation);
            matrix.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
        }
        return matrix;
    }

    /**
     * Odd multiples of 90 swap width and height: 90, 270 and -90 give true, while 0, 180 and 45
     * give false.
     */
    private boolean isQuarterTurn() {
        return (rotation / 90) % 2 != 0;
    }

    public final int getRotatedHeight() {
        return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public final int getRotatedWidth() {
        return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
    }
}
