package com.ixtaro.mapover.overlays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.utils.UI;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The user moves the map so that the wanted point sits under the centre mark. Extras: LAT1/LNG1
 * where to start, LAT2/LNG2 the other point (shown as a marker), PROMPT and POINT. Save returns the
 * map centre as "LAT" and "LNG". Ground overlays are not loaded, because that empties the working
 * directory, which holds the image being placed.
 */
public class PointMapActivity extends MapBaseActivity {

    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // With no start point the camera goes where the map screen would put it.
        setEnableCamera(!extras.containsKey("LAT1"));
        setEnableMyLocation(true);
        setEnableZoom(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        String point = extras.getString("POINT");
        toolbar.setTitle(String.format("Map Point %s", point));
        setSupportActionBar(toolbar);

        TextView tv = findViewById(R.id.lblPrompt);
        tv.setText(extras.containsKey("PROMPT") ? extras.getString("PROMPT")
                : String.format("Select map point %s", point));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        if (extras.containsKey("LAT1")) {
            setCameraPosition(new LatLng(extras.getDouble("LAT1"), extras.getDouble("LNG1")));
        }
        if (extras.containsKey("LAT2")) {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(extras.getDouble("LAT2"), extras.getDouble("LNG2")))
                    .title("Other map point")
                    .snippet("")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
        }
    }

    @Override
    public void onBackPressed() {
        // Distinguish back navigation from an explicit cancel
        setResult(Activity.RESULT_FIRST_USER, new Intent());
        super.onBackPressed();
    }

    public void btnSave_onClick(View view) {
        CameraPosition position = getCameraPosition();
        if (position == null) {
            UI.displayToast("Map not ready");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("LAT", position.target.latitude);
        intent.putExtra("LNG", position.target.longitude);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void btnCancel_onClick(View view) {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
