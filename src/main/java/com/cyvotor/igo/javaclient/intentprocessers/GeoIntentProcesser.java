package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

/**
 * Routes to the position of a "geo:lat,lon" view intent. A "geo:0,0" position is left to the next
 * processer, since it carries an address query instead.
 */
public class GeoIntentProcesser implements IIntentProcesser {
    private static final String logname = "GeoIntentProcesser";

    @Override
    public boolean matchesIntent(Intent intent) {
        Uri uri = intent.getData();
        return Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && "geo".equalsIgnoreCase(uri.getScheme());
    }

    @Override
    public boolean processIntent(Intent intent) {
        // For example "geo:47.5,19.05;u=10?z=12" gives "47.5,19.05".
        String position = intent.getData().getSchemeSpecificPart().split("[;?]", 2)[0];
        String[] parts = position.split(",");
        float lat, lon;
        try {
            lat = Float.parseFloat(parts[0].trim());
            lon = Float.parseFloat(parts[1].trim());
        } catch (RuntimeException e) {
            DebugLogger.D2(logname, "unparsable position: " + position);
            return false;
        }
        if (lat == 0 && lon == 0) {
            return false;
        }
        AddressResolver.getResolver().calculateRouteToPosition(new GCoor(lat, lon), true);
        return true;
    }
}
