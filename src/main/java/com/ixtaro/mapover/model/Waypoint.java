/*
 * Maps a GPX wpt element with Simple XML: name and an optional desc as child elements, lat and lon
 * as attributes. It converts to and from LatLng and splits each coordinate into whole degrees and
 * minutes. Two comparators and compareTo give case-insensitive orderings; the description ordering
 * falls back to the name when the description is blank.
 */
package com.ixtaro.mapover.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "wpt", strict = false)
public class Waypoint implements Comparable<Waypoint> {
    /**
     * Case-insensitive ordering by name.
     */
    public static final Comparator<Waypoint> byNameComparator = new Comparator<Waypoint>() {
        @Override
        public int compare(Waypoint waypoint, Waypoint t1) {
            return waypoint.name.toLowerCase().compareTo(t1.name.toLowerCase());
        }
    };
    /**
     * Compares the description, or the name when the description is null or blank, ignoring case;
     * compareTo gives the same result.
     */
    public static final Comparator<Waypoint> byDescComparator = new Comparator<Waypoint>() {
        @Override
        public int compare(Waypoint waypoint, Waypoint t1) {
            return getDescNull(waypoint).toLowerCase().compareTo(getDescNull(t1).toLowerCase());
        }
    };

    @Element
    private String name;

    @Element(required = false)
    private String desc;

    @Attribute
    private double lat;

    @Attribute
    private double lon;


    public Waypoint() {
    }

    public Waypoint(String name, String desc, double lat, double lon) {
        this.name = name;
        this.desc = desc;
        this.lat = lat;
        this.lon = lon;
    }

    public Waypoint(String name, String desc, LatLng latLng) {
        this.name = name;
        this.desc = desc;
        this.lat = latLng.latitude;
        this.lon = latLng.longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never returns null: a missing description reads as "".
     */
    public String getDesc() {
        return desc == null ? "" : desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Trimming drops the space when there is no description, so "Peak" with no desc gives "Peak",
     * not "Peak ".
     */
    public String getNameDesc() {
        return String.format("%s %s", this.getName(), this.getDesc()).trim();
    }

    public double getLatitude() {
        return lat;
    }

    /**
     * intValue truncates toward zero, so -12.75 gives -12.0 rather than -13.0.
     */
    public double getLatitudeDegrees() {
        return Double.valueOf(lat).intValue();
    }

    /**
     * The absolute value keeps minutes positive for southern latitudes: for -12.75, (-12.75 - -12)
     * * 60 = -45, which becomes 45.
     */
    public double getLatitudeMinutes() {
        return Math.abs((lat - getLatitudeDegrees()) * 60);
    }

    public double getLongitude() {
        return lon;
    }

    public double getLongitudeDegrees() {
        return Double.valueOf(lon).intValue();
    }

    /**
     * Same truncation as the latitude: a longitude of 8.5 gives 8 degrees and 30 minutes.
     */
    public double getLongitudeMinutes() {
        return Math.abs((lon - getLongitudeDegrees()) * 60);
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lon);
    }

    public void setLatLng(LatLng latLng) {
        this.lat = latLng.latitude;
        this.lon = latLng.longitude;
    }


    public void setLatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Orders by description, falling back to the name when there is none, as byDescComparator.
     */
    @Override
    public int compareTo(Waypoint t) {
        return getDescNull(this).toLowerCase().compareTo(getDescNull(t).toLowerCase());
    }

    /**
     * A description of only spaces counts as blank, so that waypoint sorts by its name.
     */
    private static String getDescNull(Waypoint e) {
        return (e.desc == null || e.desc.trim().length() == 0) ? e.name : e.desc;
    }
}
