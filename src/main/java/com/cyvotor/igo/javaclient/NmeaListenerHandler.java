/*
 * Registers and unregisters an NMEA listener with the location manager that NmeaListenerImpl
 * supplies. On Android N and later, a listener that implements OnNmeaMessageListener goes through
 * the message-listener API; otherwise the older overload is used. Add and remove choose by the
 * same test, so a listener is removed through the API it was added with.
 */
package com.cyvotor.igo.javaclient;

import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Adds and removes the NMEA listener through the NMEA API of the running SDK level.
 */
public class NmeaListenerHandler {

    public static boolean addNmeaListener(NmeaListenerImpl listener) {
        LocationManager lm = NmeaListenerImpl.getLocationManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && listener instanceof OnNmeaMessageListener) {
            // The main-looper handler makes the NMEA callbacks arrive on the main thread.
            return lm.addNmeaListener((OnNmeaMessageListener) listener, new Handler(Looper.getMainLooper()));
        }
        return lm.addNmeaListener(listener);
    }

    public static boolean removeNmeaListener(NmeaListenerImpl listener) {
        LocationManager lm = NmeaListenerImpl.getLocationManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && listener instanceof OnNmeaMessageListener) {
            lm.removeNmeaListener((OnNmeaMessageListener) listener);
        } else {
            lm.removeNmeaListener(listener);
        }
        // Always true, because removeNmeaListener returns nothing to report.
        return true;
    }
}
