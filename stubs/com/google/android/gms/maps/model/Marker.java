/*
 * Stand-in for the Google Maps SDK's Marker: a marker kept by the stand-in GoogleMap, which
 * builds its info window when it is shown.
 */
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean infoWindowShown;
    private final List<Marker> owner;
    private final Consumer<Marker> showInfoWindow;

    public Marker(String id, MarkerOptions options, List<Marker> owner, Consumer<Marker> showInfoWindow) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.owner = owner;
        this.showInfoWindow = showInfoWindow;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        showInfoWindow.accept(this);
    }

    public void hideInfoWindow() {
        // Only clears this flag; the map's built info window stays set, unlike the SDK, which
        // closes it.
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
    }
}
