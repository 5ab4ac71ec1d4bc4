package com.ixtaro.mapover;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.misc.CompassActivity;
import com.ixtaro.mapover.misc.SettingsActivity;
import com.ixtaro.mapover.misc.WebViewActivity;
import com.ixtaro.mapover.overlays.CreateOverlayActivity;
import com.ixtaro.mapover.overlays.MapActivity;
import com.ixtaro.mapover.overlays.OverlaysActivity;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.KmzUtils;
import com.ixtaro.mapover.utils.NavDrawerBaseActivity;
import com.ixtaro.mapover.waypoints.WaypointFilesActivity;

import java.io.File;
import java.util.ArrayList;

/******************************************************************************
 * Main launching point for the application.
 * This activity is the top level of the navigation system and as such makes
 * use of the drawer layout and is extended from {@link NavDrawerBaseActivity}
 ******************************************************************************/
public class MainActivity extends NavDrawerBaseActivity {

    /**
     * An instance field built with getClass(), so a subclass logs under its own simple name rather
     * than MainActivity.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    ///////////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////////
    // Constant defines the key for the redirection to load additional activities when returning to main.
    public static final String INTENT_REDIRECT = "main_redirect";

    // Constants for the redirection options to return to main activity for.
    public static final String REDIRECT_MAIN = "main";
    public static final String REDIRECT_WAYPOINT_FILES = "waypoint_files";
    public static final String REDIRECT_OVERLAYS = "overlays";
    public static final String REDIRECT_CREATE = "create";
    public static final String REDIRECT_COMPASS = "compass";
    public static final String REDIRECT_MAP = "map";
    public static final String REDIRECT_SETTINGS = "settings";
    public static final String REDIRECT_HELP = "help";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "MainActivity onCreate");

        // If the main activity is being redirected to be created:
        if (savedInstanceState == null) {
            // The redirect is only read on a fresh start. A recreated activity, after rotation or
            // a process restore, has saved state and must not launch the destination a second
            // time.
            String redirect = getIntent().getStringExtra(INTENT_REDIRECT);
            if (redirect != null) {
                // Start the destination activity from the intent
                switch (redirect) {
                    // Values with no case, including REDIRECT_MAIN, start nothing and leave this
                    // screen showing.
                    case REDIRECT_COMPASS:
                        startActivity(new Intent(this, CompassActivity.class));
                        break;
                    case REDIRECT_WAYPOINT_FILES:
                        startActivity(new Intent(this, WaypointFilesActivity.class));
                        break;
                    case REDIRECT_MAP:
                        Intent mapIntent = new Intent(this, MapActivity.class);
                        // Every extra is forwarded, INTENT_REDIRECT included, so whatever the
                        // caller gave this activity reaches the map screen unchanged.
                        Bundle bundle = this.getIntent().getExtras();
                        if (bundle != null) {
                            mapIntent.putExtras(bundle);
                        }
                        startActivity(mapIntent);
                        break;
                    case REDIRECT_CREATE:
                        startActivity(new Intent(this, CreateOverlayActivity.class));
                        break;
                    case REDIRECT_OVERLAYS:
                        startActivity(new Intent(this, OverlaysActivity.class));
                        break;
                    case REDIRECT_HELP:
                        startActivity(new Intent(this, WebViewActivity.class));
                        break;
                    case REDIRECT_SETTINGS:
                        startActivity(new Intent(this, SettingsActivity.class));
                        break;
                }
            }
        }

        // The layout is still built after a redirect, so this activity sits beneath the
        // destination on the back stack and appears when the user backs out of it.
        setContentView(R.layout.drawer_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);                 // REQUIRED to display hamburger for drawer
        createDrawer(this, toolbar);

        // List the application files for debugging
        listFiles();

        // DEBUG: Display dp for device
        displayDeviceInfo();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Lifecycle methods.
    ///////////////////////////////////////////////////////////////////////////////////
    /*****************************************************************************
     * Setup any cleanup for the application close.
     *****************************************************************************/
    private void exitApplication() {
        // Cleanup any cached kml files.
        KmzUtils.cleanupKmlDirectory();
    }

    /*****************************************************************************
     * @see Activity#onDestroy()
     *****************************************************************************/
    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "MainActivity onDestroy");
        // This runs on every destruction, including a configuration change, not only when the app
        // is closing. Cleanup happens before the superclass tears down.
        exitApplication();
        super.onDestroy();
    }

    /*****************************************************************************
     * @see Activity#onBackPressed()
     *****************************************************************************/
    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "MainActivity onBackPressed");
        finish();
        super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Main activity actions to complete on button clicks
    ///////////////////////////////////////////////////////////////////////////////////
    /*****************************************************************************
     * Redirects to the map activity when pressed.
     *****************************************************************************/
    public void btnMap_onClick(View view) {
        // The public void name(View) form is what an android:onClick layout attribute binds to.
        // Renaming these handlers or changing their parameters breaks such a binding only at
        // runtime.
        startActivity(new Intent(this, MapActivity.class));
    }

    /*****************************************************************************
     * Redirects to the create overlay activity when pressed.
     *****************************************************************************/
    public void btnCreate_onClick(View view) {
        startActivity(new Intent(this, CreateOverlayActivity.class));
    }

    /*****************************************************************************
     * Redirects to the map overlays activity when pressed.
     *****************************************************************************/
    public void btnOverlays_onClick(View view) {
        startActivity(new Intent(this, OverlaysActivity.class));
    }

    /*****************************************************************************
     * Redirects to the map compass activity when pressed.
     *****************************************************************************/
    public void btnCompass_onClick(View view) {
        startActivity(new Intent(this, CompassActivity.class));
    }

    /*****************************************************************************
     * Redirects to the map help activity when pressed.
     * Activity currently points to a WebView.
     *****************************************************************************/
    public void btnHelp_onClick(View view) {
        startActivity(new Intent(this, WebViewActivity.class));
    }

    /*****************************************************************************
     * Redirects to the waypoint files activity when pressed.
     *****************************************************************************/
    public void btnWaypoints_onClick(View view) {
        startActivity(new Intent(this, WaypointFilesActivity.class));
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////////////////////////////
    /*****************************************************************************
     * Displays the application debugging information, such as the dp resolution.
     *****************************************************************************/
    private void displayDeviceInfo() {
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Pixels relate to dp as px = dp * densityDpi / 160. For example, 480 dpi gives 3 px per
        // dp.
        Log.i(LOG_TAG, String.format("Density dpi: %d", metrics.densityDpi));
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Debug
    ///////////////////////////////////////////////////////////////////////////////////
    /*****************************************************************************
     * Lists all files in the application directory for debugging.
     *****************************************************************************/
    private void listFiles() {
        ArrayList<File> fileList = new ArrayList<>();
        // Both trees are collected into one list, so internal files and cache entries are logged
        // together in that order.
        FileUtils.listAllDirectories(getFilesDir().getAbsolutePath(), fileList);
        FileUtils.listAllDirectories(getCacheDir().getAbsolutePath(), fileList);
        for (File file : fileList) {
            // This runs on every creation of this activity on the main thread, so its cost grows
            // with the number of stored files.
            Log.i(LOG_TAG, String.format("%s size %d", file.getAbsolutePath(), file.length()));
        }
    }
}
