/*
 * Maps the root of a KML document through Simple XML, holding one GroundOverlay element as an
 * Overlay and declaring the KML and gx namespaces; strict=false lets unmatched content be ignored
 * when reading. Two reference points live in the overlay's extended data, index 0 as point A and
 * index 1 as point B, each pairing an image position with a map latitude and longitude, and the
 * helpers here reach into those entries. As a Parcelable it writes a fixed set of overlay fields,
 * and the private Parcel constructor reads them back in the same order. getOverlayDetails turns
 * the same data into a multi-line text summary.
 */
package com.ixtaro.mapover.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(strict=false)
@NamespaceList({
    @Namespace(reference="http://www.opengis.net/kml/2.2"),
    @Namespace(prefix="gx", reference="http://www.google.com/kml/ext/2.2"),
})
public class Kml implements Parcelable
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = Kml.class.getSimpleName();

    // Optional, so a document with no GroundOverlay element still parses.
    @Element(name="GroundOverlay", required = false)
    private Overlay overlay;

    // Leaves a non-null overlay, which the accessors below dereference without checks.
    public Kml()
    {
        overlay = new Overlay();
    }

    public Kml(boolean createSubStructure)
    {
        overlay = new Overlay(createSubStructure);
    }

    public Kml(Overlay overlay)
    {
        this.overlay = overlay;
    }

    public Overlay getOverlay()
    {
        return overlay;
    }

    public void setOverlay(Overlay overlay)
    {
        this.overlay = overlay;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order is name, description, icon href, then the box's north, east, south, west
        // and rotation, then the two image strings and the two geo strings. The Parcel constructor
        // must read them in exactly this order, so a new field has to be added at the same
        // position in both. The icon, the box and extended-data entries 0 and 1 are dereferenced
        // without checks, so all must exist.
        dest.writeString(overlay.getName());
        dest.writeString(overlay.getDescription());

        dest.writeString(overlay.getIcon().getHref());

        dest.writeDouble(overlay.getBox().getNorth());
        dest.writeDouble(overlay.getBox().getEast());
        dest.writeDouble(overlay.getBox().getSouth());
        dest.writeDouble(overlay.getBox().getWest());
        dest.writeDouble(overlay.getBox().getRotation());

        // Point values travel as their stored strings; turning them into Point and LatLng is left
        // to the extended-data entries.
        dest.writeString(overlay.getExtendedData().get(0).getImage());
        dest.writeString(overlay.getExtendedData().get(1).getImage());

        dest.writeString(overlay.getExtendedData().get(0).getGeo());
        dest.writeString(overlay.getExtendedData().get(1).getGeo());
    }

    public static final Parcelable.Creator<Kml> CREATOR
            = new Parcelable.Creator<Kml>() {
        public Kml createFromParcel(Parcel source) {
            return new Kml(source);
        }

        public Kml[] newArray(int size) {
            return new Kml[size];
        }
    };

    private Kml(Parcel source)
    {
        // The reads below set values straight into the icon, the box and extended-data entries 0
        // and 1, so this relies on Overlay.INIT_EXTENDED_DATA producing an overlay where all of
        // them already exist.
        overlay = new Overlay(Overlay.INIT_EXTENDED_DATA);

        overlay.setName(source.readString());
        overlay.setDescription(source.readString());
        overlay.getIcon().setHref(source.readString());

        overlay.getBox().setNorth(source.readDouble());
        overlay.getBox().setEast(source.readDouble());
        overlay.getBox().setSouth(source.readDouble());
        overlay.getBox().setWest(source.readDouble());
        overlay.getBox().setRotation(source.readDouble());

        overlay.getExtendedData().get(0).setImage(source.readString());
        overlay.getExtendedData().get(1).setImage(source.readString());

        overlay.getExtendedData().get(0).setGeo(source.readString());
        overlay.getExtendedData().get(1).setGeo(source.readString());
    }

    // Index 0 is point A and index 1 is point B; any other index depends on how many extended-data
    // entries exist.
    public Point getImagePoint(int idx)
    {
        return getOverlay().getExtendedData().get(idx).getImagePoint();
    }

    public Point getImagePointA()
    {
        return getOverlay().getExtendedData().get(0).getImagePoint();
    }

    public Point getImagePointB()
    {
        return getOverlay().getExtendedData().get(1).getImagePoint();
    }

    public LatLng getMapPoint(int idx)
    {
        return getOverlay().getExtendedData().get(idx).getGeoLatLng();
    }

    public LatLng getMapPointA()
    {
        return getOverlay().getExtendedData().get(0).getGeoLatLng();
    }

    public LatLng getMapPointB()
    {
        return getOverlay().getExtendedData().get(1).getGeoLatLng();
    }

    public void setMapPointA(double latitude, double longitude)
    {
        getOverlay().getExtendedData().get(0).setGeoLatLng(latitude, longitude);
    }

    public void setMapPointB(double latitude, double longitude)
    {
        getOverlay().getExtendedData().get(1).setGeoLatLng(latitude, longitude);
    }

    // Writes one line per item, with "<not set>" for a missing href or point, then the bounds and
    // rotation, and finally errorMessage as given, with no newline added. Numbers use the default
    // locale, so the decimal separator can be a comma. Map points use six decimals, e.g. 51.5,
    // -0.12 prints as "Map Pt A: 51.500000, -0.120000".
    public String getOverlayDetails(String errorMessage)
    {
        Overlay overlay = getOverlay();
        Point imagePointA = getImagePoint(0);
        Point imagePointB = getImagePoint(1);
        LatLng MapPointA = getMapPoint(0);
        LatLng MapPointB = getMapPoint(1);

        StringBuilder sb = new StringBuilder();

        if (overlay.getIcon().getHref() == null)
            sb.append("Image: <not set>\n");
        else
            sb.append(String.format(Locale.getDefault(), "Image: %s\n", overlay.getIcon().getHref()));

        if (imagePointA == null)
            sb.append("Image Pt A: <not set>\n");
        else
            sb.append(String.format(Locale.getDefault(), "Image Pt A: %d, %d\n", imagePointA.x, imagePointA.y));

        if (imagePointB == null)
            sb.append("Image Pt B: <not set>\n");
        else
            sb.append(String.format(Locale.getDefault(), "Image Pt B: %d, %d\n", imagePointB.x, imagePointB.y));

        if (MapPointA == null)
            sb.append("Map Pt A: <not set>\n");
        else
            sb.append(String.format(Locale.getDefault(), "Map Pt A: %.6f, %.6f\n", MapPointA.latitude, MapPointA.longitude));

        if (MapPointB == null)
            sb.append("Map Pt B: <not set>\n");
        else
            sb.append(String.format(Locale.getDefault(), "Map Pt B: %.6f, %.6f\n", MapPointB.latitude, MapPointB.longitude));

        // Unlike the points, the bounds get no null check, so the box must yield bounds here.
        LatLngBounds latLngBounds = overlay.getBox().getLatLngBounds();
        sb.append(String.format(Locale.getDefault(), "Bounds:\nSouthwest: %f,%f\nNortheast: %f,%f\n", latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.latitude, latLngBounds.northeast.longitude));
        sb.append(String.format(Locale.getDefault(), "Rotation: %f\n", overlay.getBox().getRotation()));
        sb.append(errorMessage);

        return sb.toString();
    }
}
