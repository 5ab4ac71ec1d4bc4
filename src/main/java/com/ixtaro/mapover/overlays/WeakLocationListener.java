package com.ixtaro.mapover.overlays;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import java.lang.ref.WeakReference;

/**
 * Hands location updates on to a listener it holds only weakly, so a registration that outlives
 * its activity does not keep the activity alive.
 */
class WeakLocationListener implements LocationListener {
    private final WeakReference<LocationListener> listener;

    WeakLocationListener(LocationListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationListener target = listener.get();
        if (target != null) {
            target.onLocationChanged(location);
        }
    }
}
