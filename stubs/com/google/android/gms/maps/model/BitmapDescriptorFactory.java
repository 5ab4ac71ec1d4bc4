/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory, with the SDK's hue values.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Needs no setup; the SDK's factory throws before maps are initialized.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_BLUE = 240.0f;
    public static final float HUE_VIOLET = 270.0f;

    public static BitmapDescriptor defaultMarker() {
        return defaultMarker(HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(-1, image);
    }
}
