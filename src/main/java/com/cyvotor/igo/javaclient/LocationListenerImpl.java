/*
 * Keeps at most one GPS listener registered, held in a static field that setListening sets and
 * clears under the class lock. Each fix goes to ResumeHandler.INSTANCE.
 */
package com.cyvotor.igo.javaclient;

import android.Manifest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.cyvotor.igo.javaclient.permission.PermissionHandler;

/**
 * The GPS location source used when NMEA is off: forwards every fix to the engine.
 */
public class LocationListenerImpl implements LocationListener {
    private static final String logname = "LocationListenerImpl";
    /**
     * Non-null exactly while updates are registered; isListening reports it.
     */
    private static LocationListenerImpl sListener = null;

    public static synchronized boolean isListening() {
        return sListener != null;
    }

    public static synchronized void setListening(boolean wanted) {
        DebugLogger.D4(logname, "setListening: " + wanted);
        LocationManager lm = NmeaListenerImpl.getLocationManager();
        if (wanted && sListener == null) {
            // Without the permission nothing is registered, so a later call can try again.
            if (!PermissionHandler.get().isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                DebugLogger.D2(logname, "Missing ACCESS_FINE_LOCATION permission");
                return;
            }
            LocationListenerImpl listener = new LocationListenerImpl();
            try {
                // Zero minimum time and distance ask for every GPS update; callbacks arrive on the
                // main looper whatever thread calls this.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, listener, Looper.getMainLooper());
                // Stored only after the request succeeds, so a failed request leaves isListening
                // false.
                sListener = listener;
            } catch (RuntimeException e) {
                DebugLogger.D1(logname, "setListening: exception", e);
            }
        } else if (!wanted && sListener != null) {
            // Uses the instance that was registered, then clears it so a later call may register
            // anew.
            lm.removeUpdates(sListener);
            sListener = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        ResumeHandler.INSTANCE.onLocationChanged(location);
    }

    // Abstract in LocationListener before API 30.
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
