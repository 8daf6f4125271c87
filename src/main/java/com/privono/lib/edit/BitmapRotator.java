package com.privono.lib.edit;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Rotates bitmaps for the edit and share jobs; ImageRotation.rotate is the same function.
 */
public final class BitmapRotator {

    private BitmapRotator() {
    }

    /**
     * Returns the bitmap turned clockwise by degrees. A multiple of 360 returns the input itself;
     * otherwise the input is recycled once the rotated copy exists, since callers drop it.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }
}
