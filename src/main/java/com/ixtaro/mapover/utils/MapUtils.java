/*
 * Geometry and formatting helpers for map overlays. They rotate a box's corners around its centre,
 * either in degree space or in screen pixels through the map projection. They also convert
 * distances, camera positions, points and bounds to and from strings. Paired converters share
 * field order and a fixed locale, so saved values parse back.
 */
package com.ixtaro.mapover.utils;

import android.graphics.Point;
import android.util.Log;

import com.ixtaro.mapover.model.Overlay;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapUtils
{
	private static final String LOG_TAG = MapUtils.class.getSimpleName();

	/**
	 * Example: 12.3456789 becomes 12.345679.
	 */
	public static double roundDecimalDegree(double d)
	{
		// round to 6 decimal places
		return Math.round(d * 1E6) / 1E6;
	}

	// ================================================================
	// Rotation functions
	// ================================================================

	private static Point rotatePoint(Point p, Point pCenter, double angle)
	{
		// Rotates p itself and returns that same object, so the caller's Point changes. With
		// screen y growing downward, a positive angle turns clockwise. Results are truncated to
		// int.
		Point rotatedPoint = p;
		double newX = (rotatedPoint.x - pCenter.x) * Math.cos(Math.toRadians(angle))
			- (rotatedPoint.y - pCenter.y) * Math.sin(Math.toRadians(angle)) + pCenter.x;
		double fromY = rotatedPoint.y - pCenter.y;
		double fromX = rotatedPoint.x - pCenter.x;
		double newY = fromX * Math.sin(Math.toRadians(angle)) + fromY
			* Math.cos(Math.toRadians(angle)) + pCenter.y;
		rotatedPoint.set((int) newX, (int) newY);
		return rotatedPoint;
	}

	private static LatLng calculateBoxCenter(Overlay.LatLonBox region)
	{
		double latCenter = (region.getSouth() + region.getNorth()) / 2;
		double lngCenter = (region.getWest() + region.getEast()) / 2;
		return new LatLng(latCenter, lngCenter);
	}

	/**
	 * Treats latitude as x and longitude as y. Latitude is multiplied by pixelRatio before
	 * rotating and divided after. Example with ratio 1, centre (0,0) and 90 degrees: (1,0) becomes
	 * about (0,1).
	 */
	private static LatLng rotateLatLng(LatLng cp, LatLng cpCenter, double rotationDegrees,
		double pixelRatio)
	{
		LatLng rotatedPoint = new LatLng(cp.latitude * pixelRatio, cp.longitude);

		double newX = (rotatedPoint.latitude - cpCenter.latitude)
			* Math.cos(Math.toRadians(rotationDegrees)) - (rotatedPoint.longitude - cpCenter.longitude)
			* Math.sin(Math.toRadians(rotationDegrees)) + cpCenter.latitude;
		double fromY = rotatedPoint.longitude - cpCenter.longitude;
		double fromX = rotatedPoint.latitude - cpCenter.latitude;
		double newY = fromX * Math.sin(Math.toRadians(rotationDegrees)) + fromY
			* Math.cos(Math.toRadians(rotationDegrees)) + cpCenter.longitude;

		rotatedPoint = new LatLng(newX / pixelRatio, newY);

		return rotatedPoint;
	}

	/**
	 * Rotates the corners directly on degree values with pixelRatio 1. They are returned as SW,
	 * NW, NE, SE, and generatePinPoints depends on that order.
	 */
	public static List<LatLng> rotateBoxAroundCenter(Overlay.LatLonBox box)
	{
		List<LatLng> cpList = new ArrayList<LatLng>();

		double latCenter = (box.getSouth() + box.getNorth()) / 2;
		double lonCenter = (box.getWest() + box.getEast()) / 2;

		LatLng cpCenter = new LatLng(latCenter, lonCenter);
		double angle = box.getRotation();
		Log.i(LOG_TAG, String.format("rotate center: %f, %f", cpCenter.latitude, cpCenter.longitude));

		cpList.add(rotateLatLng(new LatLng(box.getSouth(), box.getWest()), cpCenter,
			angle, 1.));
		cpList.add(rotateLatLng(new LatLng(box.getNorth(), box.getWest()), cpCenter,
			angle, 1.));
		cpList.add(rotateLatLng(new LatLng(box.getNorth(), box.getEast()), cpCenter,
			angle, 1.));
		cpList.add(rotateLatLng(new LatLng(box.getSouth(), box.getEast()), cpCenter,
			angle, 1.));

		return cpList;
	}

	/**
	 * Rotates the corners in screen pixels around the projected centre by the negative box
	 * rotation, then projects them back. The result therefore depends on the map's current camera.
	 * Corner order is SW, NW, NE, SE.
	 */
	public static List<LatLng> rotateBox(Overlay.LatLonBox region, GoogleMap map)
	{
		Point pCenter;

		Projection proj = map.getProjection();

		pCenter = proj.toScreenLocation(calculateBoxCenter(region));

		List<Point> cpList = new ArrayList<Point>();
		cpList.add(proj.toScreenLocation(new LatLng(region.getSouth(), region.getWest())));
		cpList.add(proj.toScreenLocation(new LatLng(region.getNorth(), region.getWest())));
		cpList.add(proj.toScreenLocation(new LatLng(region.getNorth(), region.getEast())));
		cpList.add(proj.toScreenLocation(new LatLng(region.getSouth(), region.getEast())));

		List<LatLng> cpUnrotated = new ArrayList<LatLng>();
		for (Point p : cpList)
		{
			cpUnrotated.add(proj.fromScreenLocation(rotatePoint(p, pCenter, -region.getRotation())));
		}

		return cpUnrotated;
	}

	// ================================================================
	// functions for MapView
	// ================================================================

	public static String distanceToString(float meters, boolean metric)
	{
		String res;
		if (metric)
		{
			// 750 m gives "0.75 km" and 300 m gives "300 m". Locale.ROOT keeps a dot as the
			// decimal separator.
			if (meters > 500.0f)
				res = String.format(Locale.ROOT, "%.2f km", meters * 0.001f);
			else
				res = String.format(Locale.ROOT, "%.0f m", meters);
		}
		else
		{
			float feet = meters * 3.28084f;
			// Compares in feet but converts to miles from metres: 400 m is about 1312 ft, so it
			// prints "0.25 mi".
			if (feet > 1000.00f)
				res = String.format(Locale.ROOT, "%.2f mi", meters * 0.000621371f);
			else
				res = String.format(Locale.ROOT, "%.0f ft", feet);
		}
		return res;
	}

	public static String cameraPositionToString(CameraPosition position)
	{
		// Field order matches stringToCameraPosition. A locale with decimal commas would break the
		// comma split.
		return String.format(Locale.ROOT, "%f,%f,%f,%f,%f", position.target.latitude,
			position.target.longitude, position.zoom, position.tilt, position.bearing);
	}

	public static CameraPosition stringToCameraPosition(String value)
	{
		// Fewer than five fields throws ArrayIndexOutOfBoundsException, and non-numeric fields
		// throw NumberFormatException.
		String[] values = value.split(",");
		return new CameraPosition(new LatLng(Double.parseDouble(values[0]), Double
			.parseDouble(values[1])), Float.parseFloat(values[2]), Float.parseFloat(values[3]),
			Float.parseFloat(values[4]));
	}

	public static LatLng stringToLatLng(String value)
	{
		String[] values = value.split(",");
		return new LatLng(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
	}

	public static String latLngToString(LatLng latlng)
	{
		return String.format(Locale.US, "%f,%f", latlng.latitude, latlng.longitude);
	}

	public static LatLngBounds stringToLatLngBounds(String value)
	{
		// Order is south-west lat, lng, then north-east lat, lng, as latLngBoundsToString writes.
		String[] values = value.split(",");
		return new LatLngBounds(new LatLng(Double.parseDouble(values[0]), Double
			.parseDouble(values[1])), new LatLng(Double.parseDouble(values[2]),
			Double.parseDouble(values[3])));
	}

	public static String latLngBoundsToString(LatLngBounds value)
	{
		return String.format(Locale.US, "%f,%f,%f,%f", value.southwest.latitude,
			value.southwest.longitude, value.northeast.latitude, value.northeast.longitude);
	}

	/**
	 * Shifts by 360 at most once, so only inputs between -540 and 540 land in range: 270 gives
	 * -90, but 600 gives 240.
	 */
	public static float normalize180(float deg)
	{
		if (deg > 180.0)
			return deg - 360.0f;
		else
			if (deg < -180.0)
				return deg + 360.0f;
			else
				return deg;
	}

	/**
	 * Also a single shift: 370 gives 10, -30 gives 330, and 360 is returned unchanged.
	 */
	public static float normalize360(float deg)
	{
		if (deg > 360.0)
			return deg - 360.0f;
		else
			if (deg < 0.0)
				return deg + 360.0f;
			else
				return deg;
	}
}
