/*
 * Exposes three functors to AndroidGo: two open system settings screens from the current activity,
 * and one reads the Wi-Fi access point state. Registration binds each name to a method of this
 * instance by its string name, so the method names must match those strings.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingIntentFunctors implements IFunctorCollection {
    private static final String logname = "SettingIntentFunctors";

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.showAndroidSettings", this, "showAndroidSettings");
        androidGo.registerFunctor("android.showAndroidTetherSettings", this, "showAndroidTetherSettings");
        androidGo.registerFunctor("android.getWifiApState", this, "getWifiApState");
    }

    public void showAndroidSettings() {
        DebugLogger.D3(logname, "Opening settings intent");
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        Application.getIgoActivity().startActivity(intent);
    }

    public void showAndroidTetherSettings() {
        DebugLogger.D3(logname, "Opening tether settings intent");
        Intent intent = new Intent();
        // Uses an explicit component in the system Settings package. If the device has no such
        // activity, startActivity throws and nothing here catches it.
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        Application.getIgoActivity().startActivity(intent);
    }

    /**
     * Returns wifi access point state in the form of an int, read through reflection;
     * returns 11 if the state cannot be read
     */
    public int getWifiApState() {
        int apState = 11;
        try {
            WifiManager wifiManager = (WifiManager) Application.anApplication.getApplicationContext().getSystemService (Context.WIFI_SERVICE);
            // getDeclaredMethod finds only a method declared on the manager's runtime class, not
            // an inherited one. A missing method lands in the NoSuchMethodException branch and
            // leaves 11.
            Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
            // Lets the call reach a method that is not public.
            method.setAccessible(true);
            apState = (Integer) method.invoke(wifiManager);
            DebugLogger.D3(logname, "Wifi access point state is: " + apState);
        }  catch (NoSuchMethodException e) {
            DebugLogger.D2(logname, "Unable to get wifi accesspoint state: " + e.getMessage());
        } catch (IllegalAccessException e) {
            DebugLogger.D2(logname, "Unable to get wifi accesspoint state: " + e.getMessage());
        } catch (InvocationTargetException e) {
            DebugLogger.D2(logname, "Unable to get wifi accesspoint state: " + e.getMessage());
        }
        return apState;
    }
}
