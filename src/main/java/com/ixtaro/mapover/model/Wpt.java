/*
 * Maps a GPX wpt element with Simple XML, with the same name, optional desc, lat and lon layout as
 * Waypoint, and adds an integer waypoint type. The type field has no annotation, so it is neither
 * written nor read and lives only in memory. The class is package-private, so only code in this
 * package can use it.
 */
package com.ixtaro.mapover.model;

import com.google.android.gms.maps.model.LatLng;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "wpt", strict = false)
class Wpt {
    /**
     * Values for waypointType; a type that is never set stays 0, which is WAYPOINT_TYPE_IMPORTED.
     */
    public static final int WAYPOINT_TYPE_IMPORTED = 0;
    public static final int WAYPOINT_TYPE_USER = 1;

    @Element
    private String name;
    @Element(required = false)
    private String desc;
    @Attribute
    private double lat;
    @Attribute
    private double lon;

    /**
     * Not serialized, so a Wpt read from a file always has type 0.
     */
    private int waypointType;

    public Wpt() {
    }

    /**
     * Leaves waypointType at 0, the imported type.
     */
    public Wpt(String name, String desc, double lat, double lon) {
        this.name = name;
        this.desc = desc;
        this.lat = lat;
        this.lon = lon;
    }

    public Wpt(String name, String desc, int waypointType, double lat, double lon) {
        this.name = name;
        this.desc = desc;
        this.lat = lat;
        this.lon = lon;
        this.waypointType = waypointType;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Can return null when the element was absent, unlike Waypoint.getDesc.
     */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getWaypointType() {
        return waypointType;
    }

    public void setWaypointType(int waypointType) {
        this.waypointType = waypointType;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lon);
    }

    public void setLatLng(LatLng latLng) {
        this.lat = latLng.latitude;
        this.lon = latLng.longitude;
    }

}
