package com.ixtaro.mapover;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.UI;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.libraries.places.api.Places;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/******************************************************************************
 * Base class for maintaining global application state.
 ******************************************************************************/
public class MapOverApplication extends MultiDexApplication {

    // Private Static Variables
    private static Application instance;
    /**
     * Static, so it resets only when the process restarts, not when activities are recreated.
     */
    private static boolean justLaunched = true;

    /*****************************************************************************
     * Indicates if the application was just launched.
     * Once checked, will clear the value.
     * NOTE: This only works for a singular application instance.
     *****************************************************************************/
    public static boolean getJustLaunched() {
        // The first call in a process returns true and clears the flag. Every later call returns
        // false, so only one caller ever sees the launch.
        if (justLaunched) {
            justLaunched = false;
            return true;
        }
        return false;
    }

    /*****************************************************************************
     * Initialize the Google Mobile Ads SDK for the application.
     *****************************************************************************/
    private void initAds() {
        List<String> testDeviceIds = Collections.singletonList(
                "YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // The configuration is applied before initialize so that it covers the first ad requests.
        MobileAds.setRequestConfiguration(configuration);

        // Initialize the MobileAds SDK (returns an initialization status object that we ignore)
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });
    }

    /*****************************************************************************
     * Initialize the Google Places SDK for the application.
     *****************************************************************************/
    private void initPlaces() {
        // Define a variable to hold the Places API key.
        String apiKey = getString(R.string.places_api_key);

        // Skip initialization if the API key is missing
        if (apiKey.equals("")) {
            return;
        }

        // Initialize the SDK
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), apiKey);
        }
    }

    /*****************************************************************************
     * Initializes the Fabric sdk for reporting stack traces to Crashlytics.
     *****************************************************************************/
    private void initFabric() {
        Fabric.with(this, new Crashlytics());
    }

    /*****************************************************************************
     * @see android.app.Application#onCreate()
     *****************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is assigned before anything else, so getAppContext works for code reached
        // from the init calls below.
        instance = this;

        /* Init Sdk Frameworks */
        initFabric();
        // Crash reporting starts first, so a failure in the ads, Places or sample-file steps
        // happens after it is set up.
        initAds();
        initPlaces();

        // This is set during application start, before any activity inflates layouts that use
        // vector resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        /* Copy all sample files */
        copySampleFiles();
    }

    /*****************************************************************************
     * Handles the copying of sample files on depending of if the files were
     * already copied over.
     * If this is the first opening of the application, copy the sample waypoint
     * file and sample map overlay file to their respective locations.
     *****************************************************************************/
    private void copySampleFiles() {
        // A missing preference reads as false, so a first install or cleared app data triggers the
        // copy.
        boolean samplesCopied = FileUtils.
                readSharedPreference(this, "pref_samples_copied", false);

        // File copying complete, return.
        if (samplesCopied) {
            return;
        }

        // Ensure the directories exist
        File waypointPath = FileUtils.getWaypointFileDirectory();
        File mapPath = FileUtils.getKmzFileDirectory();

        // Create any directories which do not exist
        waypointPath.mkdirs();
        mapPath.mkdirs();

        // Create the paths to the sample files.
        File waypointFile = new File(FileUtils.getWaypointFileDirectory(),
                "Sample Waypoints.gpx");
        File overlayFile = new File(FileUtils.getKmzFileDirectory(),
                "Sample Overlay.kmz");

        // Copy the sample files.
        try {
            // Copy the file
            FileUtils.copySampleFile(this,
                    "samples/sample_waypoint_list.gpx", waypointFile.getAbsolutePath());
            FileUtils.copySampleFile(this,
                    "samples/sample_overlay.kmz", overlayFile.getAbsolutePath());
        } catch (IOException ex) {
            // The flag below is written even after this failure, so the copy is not retried on
            // later launches.
            UI.displayToast("Error copying sample files.");
        }

        // Update shared preferences
        FileUtils.writeSharedPreference(this, "pref_samples_copied", true);
    }

    /*****************************************************************************
     * @return Returns the application context.
     *****************************************************************************/
    public static Context getAppContext() {
        // This throws NullPointerException if called before onCreate has assigned instance.
        return instance.getApplicationContext();
    }

}
