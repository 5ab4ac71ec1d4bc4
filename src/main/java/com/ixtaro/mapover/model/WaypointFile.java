/*
 * Wraps one GPX file on disk and reads and writes its waypoints through a Simple XML Persister.
 * The parsed Gpx is cached lazily: listWaypoints loads it on first use, and each of addWaypoint,
 * editWaypoint and deleteWaypoint changes the cached list, writes the whole file back, then drops
 * the cache so the next read goes back to disk. A leading "_" in the file name marks the file as
 * disabled, and setEnabled renames the file to add or remove it. Waypoints in the file are matched
 * by their exact LatLng.
 */
package com.ixtaro.mapover.model;

import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.WaypointUtils;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class WaypointFile implements Comparable<WaypointFile> {
    /**
     * Always the enabled path; getMyWaypointsFile also checks for the disabled "_" variant.
     */
    public static final File MY_WAYPOINTS_FILE = new File(FileUtils.getWaypointFileDirectory(), "My Waypoints.gpx");

    private File file;
    private Gpx gpx = null;

    public WaypointFile(File file) {
        this.file = file;
    }

    /**
     * The marker title becomes the waypoint name and its snippet the description.
     */
    public static Waypoint markerToWaypoint(Marker marker) {
        return new Waypoint(marker.getTitle(), marker.getSnippet(),
                marker.getPosition().latitude, marker.getPosition().longitude);
    }

    /**
     * Returns the disabled ("_"-prefixed) My Waypoints file if it exists,
     * otherwise the enabled one.
     *
     * @return MyWaypoint File object
     */
    public static File getMyWaypointsFile() {
        File myWaypointsFile = new File(FileUtils.getWaypointFileDirectory(), "_My Waypoints.gpx");
        if (!myWaypointsFile.exists()) {
            myWaypointsFile = new File(FileUtils.getWaypointFileDirectory(), "My Waypoints.gpx");
        }

        return myWaypointsFile;
    }

    @Override
    public int compareTo(WaypointFile t) {
        return this.getName().toLowerCase().compareTo(t.getName().toLowerCase());
    }

    /**
     * Returns the cached, live list; changes to it reach disk only through save.
     */
    public List<Waypoint> listWaypoints() throws Exception {
        if (gpx == null) {
            load();
        }
        return gpx.getWaypoints();
    }

    public String getName() {
        // Strips the four-character ".gpx" extension and any "_" prefix, so "_Trail.gpx" and
        // "Trail.gpx" both give "Trail".
        String name = file.getName().substring(0, file.getName().length() - 4);
        if (name.startsWith("_")) {
            name = name.substring(1);
        }

        return name;
    }

    public boolean isEnabled() {
        return !file.getName().startsWith("_");
    }

    /**
     * Keeps the base name and only toggles the "_" prefix, e.g. "Trail.gpx" disabled becomes
     * "_Trail.gpx". If the rename fails, the object keeps its file.
     */
    public void setEnabled(boolean enabled) {
        File newFile;
        if (enabled) {
            newFile = new File(file.getParentFile(), getName().concat(".gpx"));
        } else {
            newFile = new File(file.getParentFile(), "_".concat(getName()).concat(".gpx"));
        }
        if (file.renameTo(newFile)) {
            file = newFile;
        }
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Returns the absolute path, not the bare file name.
     */
    public String getFileName() {
        return file.getAbsolutePath();
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * A file that does not exist yet loads as an empty Gpx, so the first save creates it. The
     * Format sets the XML declaration written at the top of the file.
     */
    public void load() throws Exception {
        if (file.exists()) {
            Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
            this.gpx = serializer.read(Gpx.class, file.getAbsoluteFile());
        } else {
            this.gpx = new Gpx();
        }
    }

    /**
     * Writes the cached Gpx, so call it after load or listWaypoints has filled the cache.
     */
    public void save() throws Exception {

        Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        serializer.write(this.gpx, this.file.getAbsoluteFile());
    }

    public void addWaypoint(Waypoint waypoint) throws Exception {
        listWaypoints().add(waypoint);

        save();
        // Dropping the cache after saving makes the next read come from the file just written.
        clearWaypoints();
    }

    /**
     * Loads the file only to count, then drops the cache.
     */
    public int count() throws Exception {
        int waypointCount = listWaypoints().size();
        clearWaypoints();

        return waypointCount;
    }

    /**
     * Only the first waypoint at exactly the old position is updated. WaypointUtils.updateTarget
     * gets the old and new waypoints before the stored one changes. With no match, the file is
     * still rewritten without changes.
     */
    public void editWaypoint(Waypoint oldWaypoint, Waypoint newWaypoint) throws Exception {
        List<Waypoint> waypoints = listWaypoints();
        for (Waypoint currentWaypoint : waypoints) {
            if (oldWaypoint.getLatLng().equals(currentWaypoint.getLatLng())) {
                WaypointUtils.updateTarget(oldWaypoint, newWaypoint);

                currentWaypoint.setName(newWaypoint.getName());
                currentWaypoint.setDesc(newWaypoint.getDesc());
                currentWaypoint.setLatLng(newWaypoint.getLatLng());
                break;
            }
        }

        save();
        clearWaypoints();
    }

    public void deleteWaypoint(Waypoint deleteWaypoint) throws Exception {
        List<Waypoint> waypoints = listWaypoints();
        for (Waypoint currentWaypoint : waypoints) {
            if (deleteWaypoint.getLatLng().equals(currentWaypoint.getLatLng())) {
                // The break right after removing stops the for-each loop from advancing over the
                // changed list, which would throw ConcurrentModificationException.
                waypoints.remove(currentWaypoint);
                break;
            }
        }

        save();
        clearWaypoints();
    }


    private void clearWaypoints() {
        this.gpx = null;
    }

    /**
     * Does not load: it only works after load or listWaypoints and before the next clear.
     */
    public List<Waypoint> getWaypoints() {
        return gpx.getWaypoints();
    }

}
