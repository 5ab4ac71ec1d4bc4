/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor: the image of a marker or ground overlay,
 * either a default marker of a hue or a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    public float getHue() {
        return hue;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
