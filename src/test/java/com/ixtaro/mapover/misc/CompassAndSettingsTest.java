/*
 * Exercises the compass screen and the settings entries. openCompass grants location, registers
 * accelerometer and magnetometer sensors, starts the compass from MainActivity, and fixes the
 * position at (-33, 151). turnTo then feeds one event from each sensor. The assertions read the
 * target label, bearing, distance and arrow rotation, which is bearing minus true heading kept
 * within a circle. The settings test changes preferences and checks the values read back by the
 * code, the web pages opened and the backup target.
 */
package com.ixtaro.mapover.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.ixtaro.mapover.AppTestBase;
import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.Waypoint;
import com.ixtaro.mapover.utils.WaypointUtils;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class CompassAndSettingsTest extends AppTestBase {

    /** The arrow turns from true north: at (-33, 151) magnetic north lies about 12.5° east of it. */
    private static final float DECLINATION = 12.5f;

    /**
     * Set by openCompass and read by turnTo, so openCompass must run first.
     */
    private SensorManager sensors;

    private CompassActivity openCompass() {
        // Granted before the compass starts; otherwise the screen would request the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered so the compass can listen to them and turnTo can find them
        // through getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = start(MainActivity.class);
        // The compass is reached through the main-screen button and follow, as the user would open
        // it.
        main.btnCompass_onClick(null);
        CompassActivity compass = (CompassActivity) follow(main);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.0);
        here.setLongitude(151.0);
        // The fix is delivered after the compass is running, so its location listener receives it.
        shadowOf(locations).simulateLocation(here);
        idle();
        return compass;
    }

    /** Lies the device flat with its top turned to the given heading from magnetic north. */
    private void turnTo(double heading) {
        double radians = Math.toRadians(heading);
        // Gravity lies entirely along +z, which means the device is lying flat.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 0f, 9.81f}).build());
        // The horizontal field keeps length 20 and turns with the heading: at 0 it is (0, 20), and
        // at 90 it is about (-20, 0); z stays at -40.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{(float) (-20 * Math.sin(radians)), (float) (20 * Math.cos(radians)), -40f}).build());
    }

    private static String text(CompassActivity compass, int id) {
        return ((TextView) compass.findViewById(id)).getText().toString();
    }

    private static float arrow(CompassActivity compass) {
        return ((ImageView) compass.findViewById(R.id.ivArrow)).getRotation();
    }

    @Test
    public void compassShowsBearingAndDistanceToTheTarget() {
        CompassActivity compass = openCompass();
        // No target has been set yet.
        assertEquals("Target not set", text(compass, R.id.tvTarget));

        // 0.01 degree due east at -33 degrees: about 933 m.
        WaypointUtils.setTargetWaypoint(new Waypoint("East", "camp", -33.0, 151.01));
        // The target is set before the sensor events, which then trigger the screen update.
        turnTo(0);
        assertEquals("East camp", text(compass, R.id.tvTarget));
        // A point due east at the same latitude gives bearing 90.
        assertEquals("Bearing: 90°", text(compass, R.id.tvBearing));
        // With units left at their default, 933 m shows as 933 / 1609.344 ≈ 0.58 mi.
        assertEquals("0.58 mi", text(compass, R.id.tvDistance));
        // Heading 0 from magnetic north is 12.5 from true north, so the arrow turns 90 − 12.5 =
        // 77.5, within 0.5.
        assertEquals(90f - DECLINATION, arrow(compass), 0.5f);
    }

    @Test
    public void arrowTurnsByBearingLessHeadingWithinAFullCircle() {
        CompassActivity compass = openCompass();
        // At the same longitude, a point 0.01 degree further north gives bearing 0.
        WaypointUtils.setTargetWaypoint(new Waypoint("North", "", -32.99, 151.0));
        turnTo(350);
        // The true heading is 350 + 12.5 = 362.5, so 0 − 362.5 = −362.5, which wraps to 357.5.
        assertEquals(360f - DECLINATION + 10f, arrow(compass), 0.5f);
        WaypointUtils.setTargetWaypoint(new Waypoint("West", "", -33.0, 150.99));
        turnTo(10);
        // West gives bearing 270, and the true heading is 10 + 12.5 = 22.5, so the arrow turns 270
        // − 22.5 = 247.5.
        assertEquals(260f - DECLINATION, arrow(compass), 0.5f);
        turnTo(200);
        // The true heading is 200 + 12.5 = 212.5, so the arrow turns 270 − 212.5 = 57.5.
        assertEquals(70f - DECLINATION, arrow(compass), 0.5f);
    }

    @Test
    public void settingsChangeWhatTheCodeReadsAndOpenTheLegalPages() {
        MainActivity main = start(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        // The drawer goes first to a redirected MainActivity and then to settings, hence follow
        // twice.
        SettingsActivity settings = (SettingsActivity) follow(follow(main));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        ((ListPreference) fragment.findPreference("pref_units")).setValue("M");
        ((ListPreference) fragment.findPreference("pref_import_image_size")).setValue("1000000");
        // ListPreference.setValue stores the value, and ImageUtils reads the stored import size
        // back.
        assertEquals(1000000, com.ixtaro.mapover.utils.ImageUtils.getImageImportSize(app));

        CompassActivity compass = openCompass();
        WaypointUtils.setTargetWaypoint(new Waypoint("East", "camp", -33.0, 151.01));
        turnTo(0);
        // The compass opened after the change reads the new units: the same 933 m shows as 0.93
        // km.
        assertEquals("0.93 km", text(compass, R.id.tvDistance));

        String[][] pages = {{"pref_eula", "EULA", "eula_en.htm"},
                {"pref_third_party", "Third Party Licenses", "third_party_en.htm"},
                {"pref_privacy_policy", "Privacy Policy", "privacy_policy_en.htm"}};
        for (String[] page : pages) {
            // Each legal entry carries an intent; the web screen is started with it directly, and
            // its title and loaded asset URL are checked.
            Intent intent = fragment.findPreference(page[0]).getIntent();
            WebViewActivity web = start(WebViewActivity.class, intent);
            assertEquals(page[1], web.getSupportActionBar().getTitle().toString());
            assertEquals("file:///android_asset/www/" + page[2],
                    shadowOf((WebView) web.findViewById(R.id.activity_webview)).getLastLoadedUrl());
        }
        // The backup entry points at BackupActivity; BackupTest drives that screen.
        assertEquals(BackupActivity.class.getName(),
                fragment.findPreference("pref_backup").getIntent().getComponent().getClassName());
    }

    @Test
    public void helpOpensWithTheDrawer() throws Exception {
        MainActivity main = start(MainActivity.class);
        // The help button opens the web screen through MainActivity.
        main.btnHelp_onClick(null);
        WebViewActivity help = (WebViewActivity) follow(main);
        assertEquals("Map Over Help", help.getSupportActionBar().getTitle().toString());
        assertEquals("file:///android_asset/www/help_en.htm",
                shadowOf((WebView) help.findViewById(R.id.activity_webview)).getLastLoadedUrl());
        // Its drawer leads on to the other screens.
        help.onNavigationItemSelected(((NavigationView) help.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_map));
        // A drawer item on the help screen sends the user back to MainActivity with
        // "main_redirect" naming the target screen.
        assertEquals("map", shadowOf(help).getNextStartedActivity().getStringExtra("main_redirect"));
        for (String page : new String[]{"help", "create", "eula", "third_party", "privacy_policy"}) {
            // AssetManager.open throws when an asset is missing, so this loop checks that each
            // English page exists.
            app.getAssets().open("www/" + page + "_en.htm").close();
        }
    }
}
