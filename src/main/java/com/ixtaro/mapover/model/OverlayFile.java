/*
 * Describes one overlay .kmz file by its base name and an enabled flag, where a disabled file
 * carries a leading "_" in its name; sorts by name, ignoring case.
 */
package com.ixtaro.mapover.model;

import com.ixtaro.mapover.utils.KmzUtils;

import java.io.File;

public class OverlayFile implements Comparable<OverlayFile>{
    private String name;
    private boolean enabled;

    public OverlayFile(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * Drops the last four characters, the ".kmz" extension, and then any leading "_": "_Alps.kmz"
     * gives name "Alps" with enabled false.
     */
    public OverlayFile(File overlayFile) {
        this.enabled = !overlayFile.getName().startsWith("_");

        this.name = overlayFile.getName().substring(0, overlayFile.getName().length() - 4);
        if (this.name.startsWith("_")) {
            this.name = this.name.substring(1);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // The flag is set before KmzUtils.setOverlayEnabled runs, so that call sees the new state.
        this.enabled = enabled;

        KmzUtils.setOverlayEnabled(this);
    }

    public String getFileName() {
        if (enabled) {
            return String.format("%s.kmz", name);
        }
        else {
            return String.format("_%s.kmz", name);
        }
    }

    /**
     * Builds the name the file would have in the given state, e.g. "Alps" with false gives
     * "_Alps.kmz", whatever the current flag is.
     */
    public String getFileName(boolean enabled) {
        if (enabled) {
            return String.format("%s.kmz", name);
        }
        else {
            return String.format("_%s.kmz", name);
        }
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int compareTo(OverlayFile overlay) {
        return this.getName().toLowerCase().compareTo(overlay.getName().toLowerCase());
    }
}
