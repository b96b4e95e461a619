/*
 * Turns GPS NMEA reporting on and off and forwards what arrives. setNmeaListener posts the work to
 * ServerRunner's handler thread, where setNmeaListenerBody lazily creates one shared listener,
 * then requests GPS location updates and registers a GNSS status callback and the NMEA listener,
 * or undoes these. NMEA sentences go to ServerRunner.onNmeaReceived, through GpsHacks first when
 * Config.accuracy_workaround is set. GNSS start and stop become ServerRunner.wantGpsStatus(4) and
 * (3). All state is static, so every caller shares the registered flag and the listener instances.
 */
package com.cyvotor.igo.javaclient;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvotor.igo.javaclient.gps.GpsHacks;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;

public class NmeaListenerImpl implements GpsStatus.NmeaListener, GpsStatus.Listener {
    private static final String logname = "NmeaListenerImpl";
    private static LocationListener locationListener = null;
    private static NmeaListenerImpl nmeaListener = null;
    private static boolean nmeaListener_registered = false;
    // GpsStatus listeners throw from API 31 on; GnssStatus reports the same start and stop.
    private static final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        public void onStarted() {
            nmeaListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        }

        public void onStopped() {
            nmeaListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        }
    };

    /**
     * Used from API 29 on; it adapts OnNmeaMessageListener's (message, timestamp) order to
     * onNmeaReceived's (timestamp, message).
     */
    public static final class NmeaMessageListenerImpl extends NmeaListenerImpl implements OnNmeaMessageListener {
        public void onNmeaMessage(String nmea, long timestamp) {
            super.onNmeaReceived(timestamp, nmea);
        }
    }

    public static boolean isListening() {
        // With NMEA turned off in Config this is always true.
        return !Config.location_nmea || nmeaListener_registered;
    }

    private NmeaListenerImpl() {
    }

    public void onNmeaReceived(long timestamp, String nmea) {
        DebugLogger.D5(logname, "NMEA: " + nmea);
        if (Config.accuracy_workaround) {
            GpsHacks.ovrAccuracyNmea(nmea);
        }
        ServerRunner.onNmeaReceived(timestamp, nmea);
    }

    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                ServerRunner.wantGpsStatus(4);
                return;
            case GpsStatus.GPS_EVENT_STOPPED:
                ServerRunner.wantGpsStatus(3);
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing unless Config.location_nmea is set; registration then runs later on
     * ServerRunner's handler thread, not the caller's.
     */
    public static void setNmeaListener(final boolean gpslistenerwanted) {
        DebugLogger.D4(logname, "setNmeaListener: " + gpslistenerwanted);
        if (Config.location_nmea) {
            ServerRunner.runOnHandlerThread(new Runnable() {
                public void run() {
                    NmeaListenerImpl.setNmeaListenerBody(gpslistenerwanted);
                }
            });
        }
    }

    static boolean p_gps_enabled() {
        if (!Config.location_nmea) {
            return false;
        }
        try {
            return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            DebugLogger.D1(logname, "p_gps_enabled: ", e);
            return false;
        }
    }

    public static void setNmeaListenerBody(boolean wanted) {
        LocationManager lm = getLocationManager();
        // Computed up front and used only by the closing log message.
        boolean disabled = isGpsDenied() || !wanted;
        if (wanted) {
            try {
                // A request while already registered does nothing, so repeated calls add no
                // duplicate listeners.
                if (Config.location_nmea && !nmeaListener_registered) {
                    // Both listeners are created once and reused, so removal gets the same
                    // instances that were added.
                    if (nmeaListener == null) {
                        if (Build.VERSION.SDK_INT >= 29) {
                            nmeaListener = new NmeaMessageListenerImpl();
                        } else {
                            nmeaListener = new NmeaListenerImpl();
                        }
                        locationListener = new LocationListener() {
                            public void onLocationChanged(Location location) {
                                ResumeHandler.INSTANCE.onLocationChanged(location);
                            }

                            public void onProviderDisabled(String provider) {
                            }

                            public void onProviderEnabled(String provider) {
                            }

                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }
                        };
                    }
                    DebugLogger.D5(logname, "NmeaListener: on");
                    if (PermissionHandler.get().isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // GPS updates are requested only when LocationListenerImpl is not already
                        // listening; fixes from this listener go to ResumeHandler.
                        if (!LocationListenerImpl.isListening()) {
                            try {
                                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);
                            } catch (Exception ex) {
                                DebugLogger.D1(logname, "setNmeaListenerBody: exception", ex);
                            }
                        }
                        // The non-short-circuit & makes both registrations happen even if the
                        // first returns false; the flag is true only when both succeed, and status
                        // callbacks run on the main looper.
                        nmeaListener_registered = lm.registerGnssStatusCallback(gnssStatusCallback, new Handler(Looper.getMainLooper())) & NmeaListenerHandler.addNmeaListener(nmeaListener);
                    } else {
                        DebugLogger.D2(logname, "Missing ACCESS_FINE_LOCATION permission");
                        // Returns before the final log with the flag still false, so a later call
                        // tries again.
                        return;
                    }
                }
            } catch (Exception e) {
                DebugLogger.D4(logname, "setNmeaListener: " + e.getMessage());
            }
        } else if (nmeaListener_registered) {
            DebugLogger.D5(logname, "NmeaListener: remove");
            // Cleared before the removals, which undo the NMEA listener, the status callback and
            // the location updates.
            nmeaListener_registered = false;
            NmeaListenerHandler.removeNmeaListener(nmeaListener);
            lm.unregisterGnssStatusCallback(gnssStatusCallback);
            lm.removeUpdates(locationListener);
        }
        if (disabled) {
            DebugLogger.D5(logname, "GPS (NMEA) is not enabled (provider denied: " + isGpsDenied() + " UI denied: " + !wanted + ")");
        } else {
            DebugLogger.D5(logname, "GPS (NMEA) is enabled");
        }
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isGpsDenied() {
        DebugLogger.D5(logname, "p_gps_enabled = " + p_gps_enabled());
        // Denied when NMEA is off, or the GPS provider is disabled or cannot be queried, since
        // p_gps_enabled returns false in each case.
        boolean denied = !(Config.location_nmea && p_gps_enabled());
        DebugLogger.D5(logname, "isGpsDenied: " + (denied ? "true" : "false"));
        return denied;
    }
}
