package com.ixtaro.mapover.utils;

import android.graphics.Point;
import android.graphics.PointF;

import com.ixtaro.mapover.model.AppValidationException;
import com.ixtaro.mapover.model.Overlay;
import com.google.android.gms.maps.model.LatLng;

/**
 * Maps image pixels to LatLng using one rotation, a scale per axis and a translation anchored at
 * the first tie point.
 */
public class PointToLatLngTransform {

    private double scaleLat;
    private double scaleLng;
    private double translateLat;
    private double translateLng;
    private double rotation;
    private final Point startImagePoint;

    /**
     * Construct a PointToLatLngTransform used to transform an image point into a ground LatLng point.
     * Given the start and stop tie points, the transformation is a simple linear equation. This class
     * allows only two tie points during creation. The rotation angle is resolved from the difference
     * between the image angle and the geo angle of the line between the two tie points.
     * @param overlay The overlay to resolve the transform for.
     */
    public PointToLatLngTransform(Overlay overlay) throws AppValidationException {
        // The overlay's extended data must hold TiePoints at indices 0 and 1; any later entries
        // are ignored.
        startImagePoint = overlay.getExtendedData().get(0).getImagePoint();
        Point endImagePoint = overlay.getExtendedData().get(1).getImagePoint();
        LatLng startGeoPoint = overlay.getExtendedData().get(0).getGeoLatLng();
        LatLng endGeoPoint = overlay.getExtendedData().get(1).getGeoLatLng();
        double deltaGeoLat = endGeoPoint.latitude - startGeoPoint.latitude;
        double deltaGeoLng = endGeoPoint.longitude - startGeoPoint.longitude;
        double deltaImageX = endImagePoint.x - startImagePoint.x;
        double deltaImageY = endImagePoint.y - startImagePoint.y;

        // Rejected when both geo deltas are below 1e-4 degrees, since neither scale could be
        // solved; a large change on just one axis is accepted.
        if (Math.abs(deltaGeoLat) < 1e-4 && Math.abs(deltaGeoLng) < 1e-4)
        {
            throw new AppValidationException("Map reference points are too close. Select points that are further apart.");
        }
        if (Math.abs(deltaImageX) < 1 && Math.abs(deltaImageY) < 1)
        {
            throw new AppValidationException("Image reference points are the same. Select points that are further apart.");
        }

        // Account for some distortion due to mercator projection using the average latitude.
        double avgGeoLat = (startGeoPoint.latitude + endGeoPoint.latitude) / 2;

        // Image y grows downward, so it is negated to get a counterclockwise angle from +x, the
        // same convention as the geo angle.
        double azimuthRad = Math.atan2(-deltaImageY, deltaImageX);
        // The longitude delta is scaled by cos(avg latitude) so it is comparable to latitude; at
        // 60° a 0.002° longitude delta counts as 0.001.
        double geoAngleRad = Math.atan2(deltaGeoLat, deltaGeoLng * Math.cos(avgGeoLat * Math.PI / 180));

        rotation = -(azimuthRad - geoAngleRad);

        translateLat = startGeoPoint.latitude;
        translateLng = startGeoPoint.longitude;

        scaleLng = 0;
        // Each scale is solved only when its geo delta exceeds 1e-4 degrees. Otherwise it stays 0
        // and is filled in from the other scale below.
        if (Math.abs(deltaGeoLng) > 1e-4)
        {
            scaleLng = deltaGeoLng / (deltaImageX * Math.cos(rotation) + (-deltaImageY) * Math.cos(rotation + Math.PI / 2));
        }

        scaleLat = 0;
        if (Math.abs(deltaGeoLat) > 1e-4)
        {
            scaleLat = deltaGeoLat / (deltaImageX * Math.sin(rotation) + (-deltaImageY) * Math.sin(rotation + Math.PI / 2));
        }


        // Fill in one scale from the other when its geo delta was too small to solve it
        if (scaleLng == 0)
        {
            // Example: scaleLat 1e-5 at latitude 60° gives scaleLng 2e-5, since cos 60° = 0.5.
            scaleLng = scaleLat / Math.cos(avgGeoLat * Math.PI / 180);
        }
        if (scaleLat == 0)
        {
            scaleLat = scaleLng * Math.cos(avgGeoLat * Math.PI / 180);
        }
    }

    private LatLng convertPointToLatLng(PointF imagePoint)
    {
        double pointDeltaX = imagePoint.x - startImagePoint.x;
        double pointDeltaY = imagePoint.y - startImagePoint.y;
        // This rotates (dx, -dy): sin(r + π/2) equals cos r and cos(r + π/2) equals -sin r, with
        // each axis then scaled separately.
        double lat = translateLat + (pointDeltaX * Math.sin(rotation) * scaleLat) + ((-pointDeltaY) * Math.sin(rotation + Math.PI / 2) * scaleLat);
        double lng = translateLng + (pointDeltaX * Math.cos(rotation) * scaleLng) + ((-pointDeltaY) * Math.cos(rotation + Math.PI / 2) * scaleLng);
        return new LatLng(lat, lng);
    }


    /**
     * Calculate the ground LatLng bounds of the image based on the origin point and applied transform.
     * The bounds extend from the transformed center point of the screen.
     * @param screenSize The width and height, in screen pixels, of the screen
     */
    public void calculateBounds(Overlay overlay, Point screenSize)
    {
        float screenWidth = screenSize.x;
        float screenHeight = screenSize.y;

        // Screen-centre pixel coordinates are fed in as image coordinates, so the two pixel spaces
        // are treated as the same.
        LatLng centerLatLng = convertPointToLatLng(new PointF(screenWidth / 2, screenHeight / 2));
        // The half-extents ignore rotation. The box keeps the unrotated extent, and the rotation
        // is stored separately in degrees.
        double centerDeltaLat = scaleLat * screenHeight / 2;
        double centerDeltaLng = scaleLng * screenWidth / 2;
        double rotationDeg = rotation * 180 / Math.PI;


        // Writes directly into the overlay's existing box.
        Overlay.LatLonBox b = overlay.getBox();
        b.setSouth(centerLatLng.latitude - centerDeltaLat);
        b.setNorth(centerLatLng.latitude + centerDeltaLat);
        b.setEast(centerLatLng.longitude + centerDeltaLng);
        b.setWest(centerLatLng.longitude - centerDeltaLng);
        b.setRotation(rotationDeg);
    }


}
