/*
 * Holds one process-wide manufacturer ID for the engine. Creating the single instance registers
 * getID as the "android.getManufacturerID" functor, so the engine can read the ID before setID
 * runs and then gets null.
 */
package com.cyvotor.igo.javaclient.locking;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Keeps the manufacturer ID and gives it to the engine; null until it is set.
 */
public class ManufacturerIDProvider {
    private static final String logname = "ManufacturerIDProvider";
    private static ManufacturerIDProvider sInstance;
    private String mID = null;

    private ManufacturerIDProvider() {
        AndroidGo.getInstance().registerFunctor("android.getManufacturerID", this, "getID");
    }

    /**
     * Synchronized so that concurrent first calls create, and register, only one instance.
     */
    public static synchronized ManufacturerIDProvider getInstace() {
        if (sInstance == null) {
            sInstance = new ManufacturerIDProvider();
        }
        return sInstance;
    }

    public synchronized void setID(String id) {
        DebugLogger.D4(logname, "setID");
        mID = id;
    }

    public synchronized String getID() {
        return mID;
    }
}
