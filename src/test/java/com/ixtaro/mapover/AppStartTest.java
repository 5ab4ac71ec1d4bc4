/*
 * Two checks on the start screen. The first launches from the manifest's launcher intent and
 * expects MainActivity, the sample waypoint and overlay files in the files directory, and two
 * preferences set. A second Application.onCreate must then copy nothing. The second test clicks
 * every main-screen button and drawer item in layout order. For each one it reads the intent the
 * click started. Drawer items are followed through the MainActivity redirect with
 * AppTestBase.follow.
 */
package com.ixtaro.mapover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.navigation.NavigationView;
import com.ixtaro.mapover.misc.CompassActivity;
import com.ixtaro.mapover.misc.SettingsActivity;
import com.ixtaro.mapover.misc.WebViewActivity;
import com.ixtaro.mapover.overlays.CreateOverlayActivity;
import com.ixtaro.mapover.overlays.MapActivity;
import com.ixtaro.mapover.overlays.OverlaysActivity;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.waypoints.WaypointFilesActivity;

import org.junit.Test;

import java.io.File;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartsMainAndCopiesSamplesOnFirstLaunchOnly() throws Exception {
        // Resolved from the manifest, so this assertion pins MainActivity as the launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        start(MainActivity.class, launcher);

        File gpx = new File(app.getFilesDir(), "waypoint/Sample Waypoints.gpx");
        assertTrue(gpx.exists());
        assertTrue(new File(app.getFilesDir(), "kmz/Sample Overlay.kmz").exists());
        // The copy flag and the drawer flag are both expected to be written by the first start.
        assertTrue(FileUtils.readSharedPreference(app, "pref_samples_copied", false));
        assertEquals("true", FileUtils.readSharedPreference(app, "learned_drawer", "false"));

        // A later launch copies nothing again.
        assertTrue(gpx.delete());
        // Running Application.onCreate again acts as a later start of the app over the same files
        // directory; the deleted sample must not reappear.
        app.onCreate();
        assertFalse(gpx.exists());
    }

    @Test
    public void buttonsAndDrawerItemsOpenTheirScreens() {
        MainActivity main = start(MainActivity.class);
        // The toolbar is child 0 of this layout, so the buttons begin at index 1, which is why the
        // loop reads getChildAt(i + 1).
        LinearLayout content = (LinearLayout) main.findViewById(R.id.toolbar).getParent();
        // The order must match the order of the buttons in the layout, since index i is paired
        // with child i + 1.
        Class<?>[] expected = {MapActivity.class, CreateOverlayActivity.class, OverlaysActivity.class,
                WaypointFilesActivity.class, CompassActivity.class, WebViewActivity.class};
        for (int i = 0; i < expected.length; i++) {
            ((Button) content.getChildAt(i + 1)).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // click just made.
            assertEquals(expected[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Drawer items go back to MainActivity with a redirect, which opens the screen.
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer menu order differs from the button order; index i here is menu item i.
        Class<?>[] drawer = {MapActivity.class, CompassActivity.class, CreateOverlayActivity.class,
                OverlaysActivity.class, WaypointFilesActivity.class, SettingsActivity.class, WebViewActivity.class};
        for (int i = 0; i < drawer.length; i++) {
            main.onNavigationItemSelected(nav.getMenu().getItem(i));
            // follow starts the MainActivity the drawer item asked for, carrying its redirect, and
            // that new instance starts the target screen.
            Activity redirected = follow(main);
            assertEquals(drawer[i].getName(), shadowOf(redirected).getNextStartedActivity().getComponent().getClassName());
        }

        // The header image leads back home: the redirected MainActivity starts nothing further, so
        // the next started activity is null.
        nav.getHeaderView(0).findViewById(R.id.ivDrawerHeader).performClick();
        Activity home = follow(main);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
