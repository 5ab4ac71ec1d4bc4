/*
 * Stand-in for the Google Maps SDK's Projection: Web Mercator between the map's view pixels and
 * LatLng, centred on the camera target.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE_SIZE = 256;
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, camera.zoom);
    }

    /**
     * Ignores the camera's tilt and bearing, which the SDK's projection takes into account.
     */
    public Point toScreenLocation(LatLng location) {
        double x = (location.longitude - camera.target.longitude) / 360 * worldSize() + width / 2.0;
        double y = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * worldSize() + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double longitude = camera.target.longitude + (point.x - width / 2.0) / worldSize() * 360;
        double y = mercatorY(camera.target.latitude) + (point.y - height / 2.0) / worldSize();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }
}
