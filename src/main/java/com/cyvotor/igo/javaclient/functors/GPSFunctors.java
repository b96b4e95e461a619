/*
 * Lets the engine start and stop its position source and ask whether GPS access is denied.
 * Config.location_nmea decides whether NMEA sentences or location fixes feed the engine.
 */
package com.cyvotor.igo.javaclient.functors;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.LocationListenerImpl;
import com.cyvotor.igo.javaclient.NmeaListenerImpl;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Functors with which the engine switches its GPS source on and off and asks whether GPS is denied.
 */
public class GPSFunctors implements IFunctorCollection {

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.gps.setListener", this, "setListener");
        androidGo.registerFunctor("android.gps.isGpsDenied", this, "isGpsDenied");
    }

    public void setListener(boolean wanted) {
        // Only the source selected by Config.location_nmea is switched; the other is left
        // untouched.
        if (Config.location_nmea) {
            NmeaListenerImpl.setNmeaListener(wanted);
        } else {
            LocationListenerImpl.setListening(wanted);
        }
    }

    public boolean isGpsDenied() {
        return NmeaListenerImpl.isGpsDenied();
    }
}
