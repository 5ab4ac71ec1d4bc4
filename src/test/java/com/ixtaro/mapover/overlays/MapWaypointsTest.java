/*
 * Exercises waypoints on the map screen. It adds a waypoint by long-pressing the map, and chooses,
 * changes and clears the target from info windows. It edits, deletes, opens and navigates to
 * waypoints from the info-window long-press menu, and checks the waypoint dialog's refusals. Each
 * test calls openMap first to fill the activity and map fields, then checks results both on the
 * markers and in the GPX files read back from the waypoint directory. Marker hues show state, such
 * as blue for a waypoint in My Waypoints and violet for the target.
 */
package com.ixtaro.mapover.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixtaro.mapover.AppTestBase;
import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.Waypoint;
import com.ixtaro.mapover.model.WaypointFile;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.WaypointUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class MapWaypointsTest extends AppTestBase {

    private MapActivity activity;
    private GoogleMap map;

    private void openMap() {
        MainActivity main = start(MainActivity.class);
        main.btnMap_onClick(null);
        activity = (MapActivity) follow(main);
        map = map(activity);
    }

    /**
     * Finds a marker by its title and fails the test if none has it; if two markers share a title,
     * the first in the map's list is returned.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("No marker " + title);
    }

    /**
     * Sets the text of a field, found by view id, in the dialog now showing.
     */
    private static void fill(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /**
     * Reads the waypoints of one GPX file in the waypoint directory, so tests check what was saved
     * and not only what the map shows.
     */
    private static List<Waypoint> waypoints(String fileName) throws Exception {
        return new WaypointFile(new File(FileUtils.getWaypointFileDirectory(), fileName)).listWaypoints();
    }

    @Test
    public void longPressAddsAWaypointAndInfoWindowSetsTheTarget() throws Exception {
        openMap();
        // Calls the map's long-click listener directly, as a long press at that point would, which
        // opens the waypoint dialog for that position.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(-33.8601234, 151.2001234));
        fill(R.id.edtWaypointName, "Camp");
        fill(R.id.edtWaypointDesc, "Tent");
        // Pressing the sign button twice flips the latitude and flips it back, so the saved
        // latitude stays south.
        dialog().findViewById(R.id.btnLatitudeSign).performClick();
        dialog().findViewById(R.id.btnLatitudeSign).performClick();
        press(AlertDialog.BUTTON_POSITIVE);

        List<Waypoint> mine = waypoints("My Waypoints.gpx");
        assertEquals(1, mine.size());
        assertEquals("Camp", mine.get(0).getName());
        // The dialog keeps minutes to three decimals.
        assertEquals(-33.860123, mine.get(0).getLatitude(), 1e-5);
        assertEquals(151.200123, mine.get(0).getLongitude(), 1e-5);
        Marker camp = marker("Camp");
        // The new waypoint in My Waypoints gets a blue marker, and its info window opens at once.
        assertEquals(BitmapDescriptorFactory.HUE_BLUE, camp.getIcon().getHue(), 0);
        assertTrue(camp.isInfoWindowShown());

        Marker opera = marker("Opera House");
        // Clicking an info window asks whether to make that waypoint the target. The positive
        // button confirms, and the marker turns violet.
        map.getOnInfoWindowClickListener().onInfoWindowClick(opera);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Opera House", WaypointUtils.getTargetWaypoint().getName());
        assertEquals(BitmapDescriptorFactory.HUE_VIOLET, opera.getIcon().getHue(), 0);

        // The info window of another waypoint tells its distance to the target.
        camp.showInfoWindow();
        // Child 1 of the info window's layout is the snippet line, which begins with the
        // description.
        TextView snippet = (TextView) ((LinearLayout) map.getInfoWindow()).getChildAt(1);
        // Worked example: Camp at (-33.860123, 151.200123) and Opera House at (-33.8568, 151.2153)
        // are about 0.0033 degrees apart in latitude and 0.0152 in longitude. That is roughly 1.45
        // km, shown as 0.90 mi.
        assertTrue(snippet.getText().toString(), snippet.getText().toString().startsWith("Tent [0.90 mi to Target]"));

        // Setting another target turns the old one back to its file colour.
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(camp);
        // Item 0 of the long-press menu makes the pressed waypoint the target.
        chooseItem(0);
        assertEquals("Camp", WaypointUtils.getTargetWaypoint().getName());
        assertEquals(BitmapDescriptorFactory.HUE_RED, opera.getIcon().getHue(), 0);
        assertEquals(BitmapDescriptorFactory.HUE_VIOLET, camp.getIcon().getHue(), 0);

        // Clearing the target asks for confirmation. Afterwards Camp is blue again, and going to
        // the target only shows a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_target));
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(WaypointUtils.getTargetWaypoint());
        assertEquals(BitmapDescriptorFactory.HUE_BLUE, camp.getIcon().getHue(), 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_go_to_target));
        assertEquals("Target not set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstWaypointInADisabledFileShowsEachMarkerOnceAndEditKeepsTheHemisphere() throws Exception {
        // Equator goes into My Waypoints and that file is then disabled, so Equator is left out of
        // the starting marker count.
        WaypointFile mine = new WaypointFile(WaypointFile.getMyWaypointsFile());
        mine.addWaypoint(new Waypoint("Equator", "", -0.25, -0.75));
        mine.setEnabled(false);
        openMap();
        int shown = map.getMarkers().size();
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(-33.86, 151.20));
        fill(R.id.edtWaypointName, "Camp");
        press(AlertDialog.BUTTON_POSITIVE);
        // Adding Camp to the disabled file shows both of its waypoints, Camp and Equator, so the
        // count grows by exactly two and neither marker appears twice.
        assertEquals(shown + 2, map.getMarkers().size());

        // An unchanged edit keeps a waypoint just south and west of (0, 0) there.
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(marker("Equator"));
        // Worked example: -0.25 is 0 degrees 15 minutes south and -0.75 is 0 degrees 45 minutes
        // west. With zero whole degrees, saving the edit unchanged must still give both values as
        // negative.
        chooseItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new LatLng(-0.25, -0.75), waypoints("My Waypoints.gpx").get(0).getLatLng());
    }

    @Test
    public void infoWindowLongPressEditsDeletesAndSendsWaypoints() throws Exception {
        openMap();
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(marker("Circular Quay"));
        // Item 1 edits. Renaming Circular Quay keeps it at index 3 of the sample file and changes
        // its marker's title.
        chooseItem(1);
        fill(R.id.edtWaypointName, "Quay");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Quay", waypoints("Sample Waypoints.gpx").get(3).getName());
        assertEquals("Quay", marker("Quay").getTitle());

        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(marker("Harbour Bridge"));
        // Item 2 deletes after confirmation, leaving three waypoints in the file and three markers
        // on the map.
        chooseItem(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, waypoints("Sample Waypoints.gpx").size());
        assertEquals(3, map.getMarkers().size());

        // Only an alphanumeric name is a geocache code.
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(marker("GC1ABCD"));
        // Item 3 opens the geocache page for an alphanumeric name such as GC1ABCD. Opera House
        // contains a space, so it only gets a toast.
        chooseItem(3);
        assertEquals("https://coord.info/GC1ABCD", shadowOf(activity).getNextStartedActivity().getDataString());
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(marker("Opera House"));
        chooseItem(3);
        assertEquals("Waypoint name is not a Geocache code", ShadowToast.getTextOfLatestToast());

        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(marker("Opera House"));
        // When no maps app can handle the intent, item 5 shows this message.
        chooseItem(5);
        assertEquals("Can't navigate, mapping application not found", message());
        // Registers a maps app for the exact geo intent of Opera House; after this, item 4 starts
        // that intent.
        android.content.pm.ResolveInfo mapsApp = new android.content.pm.ResolveInfo();
        mapsApp.activityInfo = new android.content.pm.ActivityInfo();
        mapsApp.activityInfo.packageName = "com.google.android.apps.maps";
        mapsApp.activityInfo.name = "Maps";
        mapsApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:-33.8568,151.2153"))
                        .setPackage("com.google.android.apps.maps"), mapsApp);
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(marker("Opera House"));
        chooseItem(4);
        assertEquals("geo:-33.8568,151.2153", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void waypointDialogRefusesBlankNameOrField() throws Exception {
        openMap();
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(-33.0, 151.0));
        AlertDialog edit = dialog();
        // Saving with no name shows an error message, and that message dialog is then dismissed,
        // leaving the waypoint dialog behind it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Name can't be blank. ", message());
        dialog().dismiss();

        ((EditText) edit.findViewById(R.id.edtWaypointName)).setText("X");
        ((EditText) edit.findViewById(R.id.txtLatitudeMin)).setText("");
        // With the name filled but the latitude minutes emptied, the field check refuses instead.
        // The waypoint dialog stays open and nothing is written to My Waypoints.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(message().startsWith("Latitude and longitude values can't be blank."));
        assertTrue(edit.isShowing());
        assertEquals(0, waypoints("My Waypoints.gpx").size());
    }

    @Test
    public void outOfRangeStyleIndexIsResetToTheDefault() {
        // A stored style index of 9 is out of range, so opening the map writes 0 back and applies
        // no style.
        FileUtils.writeSharedPreference(app, "map_style", 9);
        openMap();
        assertEquals(0, FileUtils.readSharedPreference(app, "map_style", -1));
        assertNull(map.getMapStyle());
    }
}
