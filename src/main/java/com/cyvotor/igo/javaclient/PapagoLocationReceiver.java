/*
 * Receives a broadcast carrying a latitude and longitude, asks AddressResolver to calculate a
 * route to that point, and brings the main activity to the foreground.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.receiver.DynamicIntentReceiver;

public final class PapagoLocationReceiver extends DynamicIntentReceiver {
    final String logname = getClass().getSimpleName();

    protected String[] action() {
        return new String[]{"com.vietmap.S2OBU.javaclient.PAPAGO_BROADCAST_RECV"};
    }

    protected void dispatchIntent(Context context, Intent intent) {
        // A missing extra reads as 0.0, so a broadcast without coordinates routes to latitude 0,
        // longitude 0.
        GCoor coor = new GCoor(intent.getFloatExtra("LAT", 0.0f), intent.getFloatExtra("LON", 0.0f));
        AddressResolver.getResolver().calculateRouteToPosition(coor, true);
    }

    protected boolean bringMainActivityInForeground() {
        return true;
    }
}
