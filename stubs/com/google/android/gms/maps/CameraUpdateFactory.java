/*
 * Stand-in for the Google Maps SDK's CameraUpdateFactory. Bounds are fitted into the map's view
 * with Web Mercator arithmetic, as the SDK does.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    /**
     * The SDK throws IllegalStateException when this update meets a map not yet laid out; here the
     * fit uses whatever view size the map reports.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            double east = bounds.northeast.longitude < bounds.southwest.longitude
                    ? bounds.northeast.longitude + 360 : bounds.northeast.longitude;
            double width = Math.max((east - bounds.southwest.longitude) / 360, 1e-9);
            double height = Math.max(Projection.mercatorY(bounds.southwest.latitude)
                    - Projection.mercatorY(bounds.northeast.latitude), 1e-9);
            double zoomX = Math.log((map.getViewWidth() - 2.0 * padding) / (width * Projection.TILE_SIZE)) / Math.log(2);
            double zoomY = Math.log((map.getViewHeight() - 2.0 * padding) / (height * Projection.TILE_SIZE)) / Math.log(2);
            float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }
}
