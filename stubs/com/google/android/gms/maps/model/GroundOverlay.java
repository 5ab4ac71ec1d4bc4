/*
 * Stand-in for the Google Maps SDK's GroundOverlay: an image laid on the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final String id;
    private final GroundOverlayOptions options;
    private final List<GroundOverlay> owner;

    public GroundOverlay(String id, GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.id = id;
        // Changing the options later also changes this overlay, unlike the SDK, which copies them.
        this.options = options;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public BitmapDescriptor getImage() {
        return options.image;
    }

    public LatLngBounds getBounds() {
        return options.bounds;
    }

    public float getBearing() {
        return options.bearing;
    }

    public float getTransparency() {
        return options.transparency;
    }

    public void setTransparency(float transparency) {
        options.transparency = transparency;
    }

    public void remove() {
        owner.remove(this);
    }
}
