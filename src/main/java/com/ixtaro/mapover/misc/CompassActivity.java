package com.ixtaro.mapover.misc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.Waypoint;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.MapUtils;
import com.ixtaro.mapover.utils.NavDrawerBaseActivity;
import com.ixtaro.mapover.utils.WaypointUtils;

import java.util.Locale;

/**
 * Points to the target waypoint: the heading comes from the accelerometer and magnetic sensors,
 * the bearing and distance from the device location, and the arrow turns by bearing - heading,
 * with the heading made true by the local magnetic declination.
 */
public class CompassActivity extends NavDrawerBaseActivity implements SensorEventListener, LocationListener {

    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final long LOCATION_INTERVAL_IN_MILLISECONDS = 1000;

    private SensorManager sensorManager;
    private LocationManager locationManager;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private float heading;
    private Location location;
    private boolean useMetricUnits;

    private TextView tvTarget;
    private TextView tvBearing;
    private TextView tvDistance;
    private ImageView ivArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_compass);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Compass");
        setSupportActionBar(toolbar);
        createDrawer(this, toolbar);

        tvTarget = findViewById(R.id.tvTarget);
        tvBearing = findViewById(R.id.tvBearing);
        tvDistance = findViewById(R.id.tvDistance);
        ivArrow = findViewById(R.id.ivArrow);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        useMetricUnits = FileUtils.readSharedPreference(this, "pref_units", "I").equals("M");
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        startLocationUpdates();
        updateDisplay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                location = last;
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_INTERVAL_IN_MILLISECONDS, 0, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotation = new float[9];
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            heading = MapUtils.normalize360((float) Math.toDegrees(orientation[0]));
            updateDisplay();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        this.location = location;
        updateDisplay();
    }

    private void updateDisplay() {
        Waypoint target = WaypointUtils.getTargetWaypoint();
        if (target == null) {
            tvTarget.setText("Target not set");
            tvBearing.setText("");
            tvDistance.setText("");
            return;
        }
        tvTarget.setText(target.getNameDesc());
        if (location == null) {
            tvBearing.setText("Waiting for location");
            tvDistance.setText("");
            return;
        }
        Location targetLocation = new Location(LocationManager.GPS_PROVIDER);
        targetLocation.setLatitude(target.getLatitude());
        targetLocation.setLongitude(target.getLongitude());
        // bearingTo gives -180..180; the arrow turns from the heading towards the bearing.
        float bearing = MapUtils.normalize360(location.bearingTo(targetLocation));
        tvBearing.setText(String.format(Locale.ROOT, "Bearing: %.0f°", bearing));
        tvDistance.setText(MapUtils.distanceToString(location.distanceTo(targetLocation), useMetricUnits));
        float declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis()).getDeclination();
        ivArrow.setRotation(MapUtils.normalize360(bearing - MapUtils.normalize360(heading + declination)));
    }
}
