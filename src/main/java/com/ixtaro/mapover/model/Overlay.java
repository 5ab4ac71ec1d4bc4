/*
 * Maps a KML GroundOverlay element to Java through Simple XML annotations, and adds helpers that
 * turn its stored strings and numbers into map types. The overlay holds a name, a description, an
 * Icon whose href locates the image, a LatLonBox with its bounds, and an optional list of tie
 * points. Each tie point pairs an image pixel with a geographic position, stored as "x,y" and
 * "lon,lat" text and parsed back into Point and LatLng on demand. isValidToTransform checks that
 * the href and the first two tie points are complete before these values are used. LatLonBox
 * rounds every value passed to its setters or its five-argument constructor with
 * MapUtils.roundDecimalDegree, and turns the box into a LatLngBounds.
 */
package com.ixtaro.mapover.model;

import android.graphics.Point;

import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.MapUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "GroundOverlay", strict = false)
@Order(elements = {"name", "description", "Icon", "LatLonBox", "ExtendedData"})
public class Overlay {
    public static final boolean INIT_EXTENDED_DATA = true;
    public static final String KML_OVERLAY_DESCRIPTION = "Created by Map Over Pro by Example Studio. V1.0";

    // Written as CDATA so markup characters in the text survive; optional when reading.
    @Element(data = true, name = "description", required = false)
    private String description;
    @Element(name = "Icon")
    private Icon icon;
    // Starts as a box of zeros, so an overlay built in code always has a box to fill in.
    @Element(name = "LatLonBox")
    private LatLonBox box = new LatLonBox();
    // Optional, and null unless initPinPoints runs or the XML read has this element. The namespace
    // list declares a default namespace plus the "tie" prefix that TiePoint elements are written
    // under.
    @ElementList(name = "ExtendedData", required = false)
    @NamespaceList({
            @Namespace(reference = "http://www.opengis.net/kml/2.2"),
            @Namespace(prefix = "tie", reference = "urn:tiepoints")
    })
    private List<TiePoint> extendedData;
    @Element(data = true, name = "name")
    private String name;

    // The serializer can also build instances through this constructor; values read from XML
    // replace the empty Icon and default description.
    public Overlay() {
        setIcon(new Icon());
        setDescription(KML_OVERLAY_DESCRIPTION);
    }

    public Overlay(boolean initExtData) {
        this();

        if (initExtData) {
            // Without this, extendedData stays null, and isValidToTransform cannot be called on
            // that overlay.
            initPinPoints();
        }
    }

    // Replaces any existing list with exactly two empty tie points, the two indices that
    // isValidToTransform reads.
    public void initPinPoints() {
        setExtendedData(new ArrayList<TiePoint>());
        getExtendedData().add(new TiePoint());
        getExtendedData().add(new TiePoint());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Icon getIcon() {
        return icon;
    }

    private void setIcon(Icon icon) {
        this.icon = icon;
    }

    public LatLonBox getBox() {
        return this.box;
    }

    public void setBox(LatLonBox box) {
        this.box = box;
    }

    public List<TiePoint> getExtendedData() {
        return extendedData;
    }

    private void setExtendedData(List<TiePoint> extendedData) {
        this.extendedData = extendedData;
    }

    // Precondition: extendedData holds at least two entries. Tie point strings that are still
    // empty parse to null, so any unset image or geo value gives false.
    public boolean isValidToTransform() {
        return icon.getHref() != null &&
                extendedData.get(0).getImagePoint() != null &&
                extendedData.get(0).getGeoLatLng() != null &&
                extendedData.get(1).getImagePoint() != null &&
                extendedData.get(1).getGeoLatLng() != null;
    }

    @Override
    public String toString() {
        // Null until a name is set or read.
        return getName();
    }

    @Root(strict = false)
    public static class Icon {
        @Element(name = "href")
        private String href;

        Icon() {
        }

        public Icon(String href) {
            this.href = href;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        /**
         * For example "scan.png" becomes "images/scan.png", a path relative to the working file
         * directory.
         */
        public void setHrefFilename(String filename) {
            this.href = String.format("images/%s", filename);
        }

        public String getHrefAbsolutePath() {
            // Joins the working directory, the platform separator and the relative href; with a
            // directory of "/w" and href "images/scan.png" the result is "/w/images/scan.png".
            return String.format("%s%s%s", FileUtils.getWorkingFileDirectory(), File.separator, this.href);
        }
    }

    @Namespace(reference = "urn:tiepoints")
    @Order(elements = {"image", "geo"})
    @Root(name = "tiepoint", strict = false)
    public static class TiePoint {
        // An empty string means "not set"; getImagePoint returns null for it.
        @Namespace(reference = "urn:tiepoints")
        @Element(name = "image")
        private String image = "";
        @Namespace(reference = "urn:tiepoints")
        @Element(name = "geo")
        private String geo = "";

        TiePoint() {
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getGeo() {
            return geo;
        }

        public void setGeo(String geo) {
            this.geo = geo;
        }

        // The text is stored longitude first, so index 1 is latitude: "8.500000,47.250000" gives
        // LatLng(47.25, 8.5).
        public LatLng getGeoLatLng() {
            if (geo.equals("")) {
                return null;
            }
            String[] latLng = geo.split(",");
            return new LatLng(Double.valueOf(latLng[1]), Double.valueOf(latLng[0]));
        }

        // Writes longitude before latitude to match getGeoLatLng. Locale.ROOT keeps '.' as the
        // decimal mark so the comma stays the only separator, and %f prints six decimals.
        public void setGeoLatLng(LatLng pinedPointGeo) {
            this.geo = String.format(Locale.ROOT, "%f,%f",
                    MapUtils.roundDecimalDegree(pinedPointGeo.longitude),
                    MapUtils.roundDecimalDegree(pinedPointGeo.latitude));
        }

        public void setGeoLatLng(double latitude, double longitude) {
            this.geo = String.format(Locale.ROOT, "%f,%f",
                    MapUtils.roundDecimalDegree(longitude),
                    MapUtils.roundDecimalDegree(latitude));
        }

        // "120,45" gives Point(120, 45); empty text gives null.
        public Point getImagePoint() {
            if (image.equals("")) {
                return null;
            }
            String[] xyPoint = image.split(",");
            return new Point(Integer.valueOf(xyPoint[0]), Integer.valueOf(xyPoint[1]));
        }

        public void setImagePoint(Point pinedPointImage) {
            this.image = String.format(Locale.ROOT, "%d,%d", pinedPointImage.x, pinedPointImage.y);
        }

        public void setImagePoint(int x, int y) {
            this.image = String.format(Locale.ROOT, "%d,%d", x, y);
        }
    }

    @Order(elements = {"north", "south", "east", "west", "rotation"})
    @Root
    public static class LatLonBox {

        // Values read from XML are set on these fields directly and do not pass through the
        // rounding setters.
        @Element
        private double north;

        @Element
        private double south;

        @Element
        private double east;

        @Element
        private double west;

        // Optional in XML; when absent the rotation stays 0.
        @Element(required = false)
        private double rotation;

        LatLonBox() {
        }

        public LatLonBox(double north, double south, double east, double west, double rotation) {
            this.north = MapUtils.roundDecimalDegree(north);
            this.south = MapUtils.roundDecimalDegree(south);
            this.east = MapUtils.roundDecimalDegree(east);
            this.west = MapUtils.roundDecimalDegree(west);
            this.rotation = MapUtils.roundDecimalDegree(rotation);
        }

        public double getNorth() {
            return north;
        }

        public void setNorth(double north) {
            this.north = MapUtils.roundDecimalDegree(north);
        }

        public double getSouth() {
            return south;
        }

        public void setSouth(double south) {
            this.south = MapUtils.roundDecimalDegree(south);
        }

        public double getEast() {
            return east;
        }

        public void setEast(double east) {
            this.east = MapUtils.roundDecimalDegree(east);
        }

        public double getWest() {
            return west;
        }

        public void setWest(double west) {
            this.west = MapUtils.roundDecimalDegree(west);
        }

        public double getRotation() {
            return rotation;
        }

        public void setRotation(double rotation) {
            this.rotation = MapUtils.roundDecimalDegree(rotation);
        }

        // Locale.US keeps '.' as the decimal mark, so the commas only separate values, e.g.
        // "10.000000,20.000000,11.000000,21.000000".
        public String boxToString() {
            //LatLngBox String order South, West, North, East
            return String.format(Locale.US, "%f,%f,%f,%f", south, west, north, east);
        }

        // Uses the same south, west, north, east order that convertDoubleArrayToLatLngBounds
        // reads.
        public double[] getAsDoubleArray() {
            return new double[]{south, west, north, east};
        }

        // Needs at least four entries; LatLngBounds throws IllegalArgumentException when the south
        // value is greater than the north value.
        public static LatLngBounds convertDoubleArrayToLatLngBounds(double[] LatLngBox) {
            // LatLngBox[south, west, north, east]
            LatLng southwest = new LatLng(LatLngBox[0], LatLngBox[1]);
            LatLng northeast = new LatLng(LatLngBox[2], LatLngBox[3]);
            return new LatLngBounds(southwest, northeast);
        }

        // Same corner build as convertDoubleArrayToLatLngBounds, taken straight from the fields.
        public LatLngBounds getLatLngBounds() {
            LatLng southwest = new LatLng(south, west);
            LatLng northeast = new LatLng(north, east);

            return new LatLngBounds(southwest, northeast);
        }
    }

}
