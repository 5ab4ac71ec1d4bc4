package com.ixtaro.mapover.utils;

import android.graphics.Bitmap;

/**
 * A decoded bitmap with the sample factor it was shrunk by: original pixels = bitmap pixels times
 * the scale.
 */
public class ScaledBitmap {
    private final Bitmap bitmap;
    private final int scale;

    public ScaledBitmap(Bitmap bitmap, int scale) {
        this.bitmap = bitmap;
        this.scale = scale;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getScale() {
        return scale;
    }
}
