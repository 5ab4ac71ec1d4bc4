package com.ixtaro.mapover.overlays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.utils.AdUtils;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.KmzUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Collections;
import java.util.List;

/**
 * Map screen with a slider that sets ground overlay transparency. Slider progress runs
 * 0..TRANSPARENCY_MAX and is stored in the "overlay_transparency" preference.
 */
public class MapActivity extends MapBaseActivity
        implements SeekBar.OnSeekBarChangeListener {
    private final String LOG_TAG = this.getClass().getSimpleName();

    private final int AUTOCOMPLETE_REQUEST_CODE = 1;
    private AdView mAdView;

    private SeekBar mTransparencyBar;
    private static final int TRANSPARENCY_MAX = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        createDrawer(this, toolbar);

        // Configure transparency slider
        mTransparencyBar = findViewById(R.id.transparencySeekBar);
        mTransparencyBar.setMax(TRANSPARENCY_MAX);
        int defaultValue = 50;
        // Falls back to 50 when nothing is stored, which gives a transparency of 0.5. No seek
        // listener is attached yet, so this setProgress neither changes overlays nor writes the
        // preference back.
        int progress = FileUtils.readSharedPreference(this, "overlay_transparency", defaultValue);
        mTransparencyBar.setProgress(progress);

        // Enable map features
        setEnableCompass(true);
        setEnableCamera(true);
        setEnableGroundOverlays(true);
        setEnableMyLocation(true);
        setEnableWaypoints(true);
        setEnableZoom(true);

        // Check if no screen timeout
        if (FileUtils.readSharedPreference(this, "pref_no_timeout", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Intialize google ads
        if (FileUtils.isProUser()) {
            configureAds();
        }
    }

    private void configureAds() {
        // Initialize adview
        mAdView = findViewById(R.id.ad_view);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = AdUtils.getAdRequest();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    /**
     * Handle when user selects menu button.
     *
     * @param item The selected menu button.
     * @return Always true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search opens the place autocomplete screen. The base class still receives every item,
        // and this method always reports the item as handled.
        if (item.getItemId() == R.id.menu_search) {
            startAutocompleteActivity();
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        // Save values for restore
        saveLastCameraPosition();

        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Configure transparency of ground overlays based on user settings
        super.setTransparency(getTransparency(mTransparencyBar.getProgress()));

        // Update transparency of ground overlays when the user moves the slider
        mTransparencyBar.setOnSeekBarChangeListener(this);

        super.onMapReady(googleMap);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored. Every progress change, including a programmatic one, updates the
        // overlays and persists the value.
        super.setGroundOverlaysTransparency(getTransparency(progress));

        FileUtils.writeSharedPreference(this, "overlay_transparency", progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Required by seek bar interface but not needed
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Required by seek bar interface but not needed
    }

    @Override
    protected void onDestroy() {
        // Any cleanup that needs to be done such as unzipped kml
        KmzUtils.cleanupKmlDirectory();

        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /*
     * Start the autocomplete activity.
     */
    private void startAutocompleteActivity() {
        // Set the fields to specify which types of place data to return.
        List<Place.Field> fields = Collections.singletonList(Place.Field.LAT_LNG);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .build(this);
        // The result comes back to onActivityResult with AUTOCOMPLETE_REQUEST_CODE.
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
    }

    /**
     * Handle if user selects a place when searching.
     *
     * @param requestCode The request code for the place autocomplete activity
     * @param resultCode  The result of the place autocomplete activity
     * @param intent      The intent that gets returned
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results with other request codes are passed only to super.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(intent);

                // Only LAT_LNG was requested. When it is missing, the camera stays where it is and
                // the case is just logged.
                if (Autocomplete.getPlaceFromIntent(intent).getLatLng() != null) {
                    super.animateCameraPosition(place.getLatLng());
                } else {
                    Log.i(LOG_TAG, "Autocomplete returned null LatLng");
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // Indicates that an error occurred.
                Status status = Autocomplete.getStatusFromIntent(intent);
                Log.i(LOG_TAG, status.getStatusMessage());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Indicates that the activity closed before a selection was made. For example if
                // the user pressed the back button.
                Log.i(LOG_TAG, "User canceled");
            }
        }
    }

    /**
     * Converts slider progress to transparency, inverted: 0 gives 1.0 (fully transparent), 50
     * gives 0.5, 100 gives 0.0 (opaque). The float cast matters, because integer division would
     * give 0 for every value below 100.
     */
    private float getTransparency(int progress) {
        return 1.0f - (progress / (float) TRANSPARENCY_MAX);
    }
}
