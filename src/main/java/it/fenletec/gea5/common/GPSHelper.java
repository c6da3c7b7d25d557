/*
 * Tracks the newest known device position from the GPS and network providers. Each provider's last
 * known fix seeds it, and updates then arrive on the main looper.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import it.fenletec.gea5.services.LogService;

/**
 * Keeps the device's last position from the LocationManager (GPS and network providers). The
 * listener, if given, also receives every position update.
 */
public class GPSHelper implements LocationListener {
    /**
     * Passed to requestLocationUpdates as the minimum time and distance between updates.
     */
    private static final long MIN_TIME_MS = 10 * 1000;
    private static final float MIN_DISTANCE_M = 5;

    private final LocationListener listener;
    private Location lastLocation;

    public GPSHelper(Context context, LocationListener listener) {
        this.listener = listener;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Providers the device lacks are skipped.
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                // The seed fix may be null, which onLocationChanged ignores; a non-null one also
                // reaches the listener.
                onLocationChanged(locationManager.getLastKnownLocation(provider));
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                LogService.geaLog(context, "GPS", "Permesso di localizzazione non concesso: " + provider);
            }
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        // a fix older than the one kept does not replace it
        if (lastLocation == null || location.getTime() >= lastLocation.getTime()) {
            lastLocation = location;
        }
        // The listener gets every non-null position, even one older than the kept fix: with a kept
        // fix at time 2000, a fix at 1500 is passed on but not stored.
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
