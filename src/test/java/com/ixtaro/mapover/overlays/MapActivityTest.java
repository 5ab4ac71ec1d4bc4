/*
 * Drives the map screen through Robolectric and checks what it draws and what it remembers,
 * opening it from the main screen's map button each time. The first test covers the ground
 * overlay, the waypoint markers, the transparency slider, the map type and the style, and checks
 * that the last three come back on the next open. The second covers a place search through the
 * autocomplete screen and back. The third works through the camera start positions by changing
 * shared preferences, the target waypoint, the location permission and a simulated GPS fix between
 * opens. Saved state carries over from one open to the next within a test, so the order of steps
 * inside each test matters.
 */
package com.ixtaro.mapover.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.ixtaro.mapover.AppTestBase;
import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.Waypoint;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.WaypointUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

public class MapActivityTest extends AppTestBase {

    /**
     * Opens the map as a user would: the main screen's map button starts the next activity, and
     * the result of follow is cast, so this relies on that button starting MapActivity.
     */
    private MapActivity openMap() {
        MainActivity main = start(MainActivity.class);
        main.btnMap_onClick(null);
        return (MapActivity) follow(main);
    }

    @Test
    public void mapShowsOverlaysWaypointsAndKeepsSliderTypeAndStyle() {
        MapActivity activity = openMap();
        GoogleMap map = map(activity);

        // With the sample data the map shows one ground overlay and four waypoint markers, and the
        // overlay starts half transparent.
        assertEquals(1, map.getGroundOverlays().size());
        GroundOverlay overlay = map.getGroundOverlays().get(0);
        assertEquals(new LatLng(-33.86, 151.205), overlay.getBounds().southwest);
        assertEquals(new LatLng(-33.85, 151.223062), overlay.getBounds().northeast);
        assertEquals(0.5f, overlay.getTransparency(), 1e-6);
        assertEquals(4, map.getMarkers().size());

        ((SeekBar) activity.findViewById(R.id.transparencySeekBar)).setProgress(80);
        // Slider progress works as opacity in percent: a progress of 80 gives a transparency of 1
        // - 80/100 = 0.2, and the starting 0.5 fits a slider at 50.
        assertEquals(0.2f, overlay.getTransparency(), 1e-6);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_satellite));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_style_choose));
        // Style entry 2 of the chooser is the one whose JSON contains #242f3e; the test checks
        // only that colour, not the whole style.
        chooseItem(2);
        assertTrue(map.getMapStyle().getJson().contains("#242f3e"));

        // A new start reads the saved slider, type and style back.
        MapActivity again = openMap();
        GoogleMap map2 = map(again);
        assertEquals(80, ((SeekBar) again.findViewById(R.id.transparencySeekBar)).getProgress());
        assertEquals(0.2f, map2.getGroundOverlays().get(0).getTransparency(), 1e-6);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map2.getMapType());
        assertTrue(map2.getMapStyle().getJson().contains("#242f3e"));

        // A style chosen before the map is ready is applied once it is.
        MainActivity main = start(MainActivity.class);
        main.btnMap_onClick(null);
        // This activity is built step by step and never made visible, unlike the ones opened
        // through follow. Choosing style entry 1 on it must still show up on its map.
        MapActivity early = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity())
                .create().start().postCreate(null).resume().get();
        early.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_style_choose));
        chooseItem(1);
        assertTrue(map(early).getMapStyle().getJson().contains("#ebe3cd"));
    }

    @Test
    public void placeSearchMovesTheCameraAndCancelLeavesIt() {
        MapActivity activity = openMap();
        GoogleMap map = map(activity);
        // The opening target is kept to prove at the end that the search really moved the camera.
        LatLng before = map.getCameraPosition().target;

        Address address = new Address(Locale.US);
        address.setLatitude(48.8584);
        address.setLongitude(2.2945);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        AutocompleteActivity search = start(AutocompleteActivity.class, request);
        // The platform Geocoder of the search screen knows the place.
        Geocoder geocoder = ReflectionHelpers.getField(search, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // The search screen's content root holds a LinearLayout whose child 0 is the query field
        // and whose child 1 is the button that runs the search.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText("Eiffel Tower");
        layout.getChildAt(1).performClick();
        idle();
        // Hands the search screen's result code and intent back to the map as an activity result,
        // and the map then centres on the address's coordinates.
        returnResult(activity, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(new LatLng(48.8584, 2.2945), map.getCameraPosition().target);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        // A cancelled result with no intent must leave the camera on the place found earlier.
        returnResult(activity, Activity.RESULT_CANCELED, null);
        assertEquals(new LatLng(48.8584, 2.2945), map.getCameraPosition().target);
        assertTrue(!before.equals(map.getCameraPosition().target));
    }

    @Test
    public void cameraGoesToBoundsThenTargetThenWaypointThenLastPositionThenLocationThenDefault() {
        start(MainActivity.class);
        WaypointUtils.setTargetWaypoint(new Waypoint("T", "", 10.0, 20.0));
        // All four position sources are set at once, so each of the following opens shows which
        // source wins while the others are still set.
        FileUtils.writeSharedPreference(app, "position_target", "goToTarget");
        FileUtils.writeSharedPreference(app, "position_waypoint", "30.000000,40.000000");
        FileUtils.writeSharedPreference(app, "position_view_bounds", "-33.86,151.205,-33.85,151.22");
        FileUtils.writeSharedPreference(app, "last_camera_position", "50.0,60.0,12.0,0.0,0.0");

        // Bounds come first and the camera centres on them: latitude (-33.86 + -33.85) / 2 =
        // -33.855 and longitude (151.205 + 151.22) / 2 = 151.2125.
        LatLng boundsCentre = map(openMap()).getCameraPosition().target;
        assertEquals(-33.855, boundsCentre.latitude, 1e-9);
        assertEquals(151.2125, boundsCentre.longitude, 1e-9);
        // The next opens fall to the target waypoint and then to the saved waypoint position,
        // written as lat,lng. The assertions hold only if each of these requests applies to a
        // single open.
        assertEquals(new LatLng(10.0, 20.0), map(openMap()).getCameraPosition().target);
        assertEquals(new LatLng(30.0, 40.0), map(openMap()).getCameraPosition().target);
        // Leaving the map saves where its camera was.
        MapActivity map = openMap();
        // Once those requests are used, the saved last camera position wins, and its first two
        // numbers become the camera target.
        assertEquals(new LatLng(50.0, 60.0), map(map).getCameraPosition().target);
        map(map).moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(1, 2), 9));
        // Calling onPause directly stores the moved camera, and the next open starts there.
        map.onPause();
        assertEquals(new LatLng(1, 2), map(openMap()).getCameraPosition().target);

        // An empty last position counts as none. The next source is the device location, which
        // needs the fine location permission and an enabled GPS provider that has a fix.
        FileUtils.writeSharedPreference(app, "last_camera_position", "");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-35.0);
        here.setLongitude(149.0);
        here.setTime(1);
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);
        assertEquals(new LatLng(-35.0, 149.0), map(openMap()).getCameraPosition().target);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the permission, the camera falls back to a fixed default point.
        assertEquals(new LatLng(-33.8523341, 151.2106085), map(openMap()).getCameraPosition().target);
    }
}
