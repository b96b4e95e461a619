package com.cyvotor.igo.javaclient.address;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

/**
 * Hands positions and address texts from other apps to the engine, which routes to them or
 * searches them.
 */
public class AddressResolver {
    private static final String logname = "AddressResolver";
    private static AddressResolver sResolver;

    private AddressResolver() {
    }

    public static synchronized AddressResolver getResolver() {
        if (sResolver == null) {
            sResolver = new AddressResolver();
        }
        return sResolver;
    }

    /** The flag is passed on to the engine unchanged. */
    public void calculateRouteToPosition(GCoor coor, boolean flag) {
        DebugLogger.D4(logname, "calculateRouteToPosition: " + coor.lat + "," + coor.lon + " " + flag);
        AndroidGo.getInstance().callIgo("android.calculate_route_to_position", null, coor.lat, coor.lon, flag);
    }

    public void searchAddress(String address) {
        DebugLogger.D4(logname, "searchAddress: " + address);
        AndroidGo.getInstance().callIgo("android.search_address", null, address);
    }
}
