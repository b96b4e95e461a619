package com.cyvotor.igo.javaclient.gps;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Gives the engine an accuracy derived from the NMEA fix quality, for receivers whose reported
 * accuracy is not usable.
 */
public class GpsHacks {
    private static final String logname = "GpsHacks";
    private static final double METERS_PER_HDOP = 5.0;
    private static final int GGA_HDOP_FIELD = 8;

    private GpsHacks() {
    }

    /** Takes the HDOP of a GGA sentence of any talker, such as "$GPGGA" or "$GNGGA". */
    public static void ovrAccuracyNmea(String nmea) {
        if (nmea == null || nmea.length() < 6 || nmea.charAt(0) != '$' || !nmea.startsWith("GGA", 3)) {
            return;
        }
        String[] fields = nmea.split("[,*]", -1);
        if (fields.length <= GGA_HDOP_FIELD) {
            return;
        }
        try {
            double hdop = Double.parseDouble(fields[GGA_HDOP_FIELD].trim());
            AndroidGo.getInstance().callIgo("android.gps_accuracy_override", null, (float) (hdop * METERS_PER_HDOP));
        } catch (NumberFormatException e) {
            DebugLogger.D5(logname, "no HDOP in " + nmea);
        }
    }
}
