package com.ixtaro.mapover.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The gpx root of a GPX 1.1 file. Only its wpt elements are kept; strict=false ignores the rest.
 */
@Root(name = "gpx", strict = false)
@Namespace(reference = "http://www.topografix.com/GPX/1/1")
public class Gpx {
    @Attribute(required = false)
    private String version = "1.1";

    @Attribute(required = false)
    private String creator = "MapOver";

    @ElementList(inline = true, entry = "wpt", required = false)
    private List<Waypoint> waypoints = new ArrayList<>();

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }
}
