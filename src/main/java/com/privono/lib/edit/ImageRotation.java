package com.privono.lib.edit;

import android.graphics.Bitmap;

/**
 * The share job's name for BitmapRotator.rotate.
 */
public final class ImageRotation {

    private ImageRotation() {
    }

    /** See BitmapRotator.rotate. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        return BitmapRotator.rotate(bitmap, degrees);
    }
}
