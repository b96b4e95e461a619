package com.cyvotor.igo.javaclient.functors;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Functors for network discovery: local interface addresses, the Bluetooth device name and the
 * Wi-Fi multicast lock. Caught failures are logged and turned into an empty string or a no-op.
 */
public class NavfusionFunctors implements IFunctorCollection {

    private static final String logname = "NavfusionFunctors";
    private WifiManager.MulticastLock mMulticastLock;

    /**
     * Getting a string with local network interface addresses
     * Note: return string format will be something like: 'ifaddr1,bcast1,ifaddr2,bcast2,'
     */
    public String GetInterfaceAddresses() {
        try {
            return GetAllNetworkInterfaceAddresses();
        } catch (SocketException e) {
            DebugLogger.D1(logname, "SocketException while collecting NetworkInterfaces:", e);
        }
        // An empty string means either no qualifying address or a SocketException while listing
        // interfaces.
        return "";
    }


    /**
     * Getting the system bluetooth name
     *
     */
    public String GetFriendlyName() {
        try {
            // A null adapter means the device has no Bluetooth; that case and any exception, such
            // as a missing permission, yield an empty string.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                DebugLogger.D2(logname, "Bluetooth not supported");
            } else {
                return bluetoothAdapter.getName();
            }
        } catch (Exception e) {
            DebugLogger.D1(logname, "GetFriendlyName exception", e);
        }
        return "";
    }

    
    /**
     * Aquire or release multicast lock
     * @param state 
     *          true for lock, false for release
     */
    public void SetMulticastLock (boolean state) {
        try {
            if (state && mMulticastLock == null) {
                WifiManager wifi = (WifiManager) Application.anApplication.getSystemService(Context.WIFI_SERVICE);
                // A true call creates and acquires a lock held in this field, and does nothing
                // while one is held; false releases the one held now and clears it, and only
                // logs when none is held.
                mMulticastLock = wifi.createMulticastLock("com.cyvotor.igo.javaclient.MulticastLock");
                mMulticastLock.setReferenceCounted(true);
                mMulticastLock.acquire();
                DebugLogger.D3(logname, "MulticastLock acquired");
            } else if (!state) {
                if (mMulticastLock != null) {
                    mMulticastLock.release();
                    mMulticastLock= null;
                }
                DebugLogger.D3(logname, "MulticastLock released");
            }
        } catch (Exception e) {
            DebugLogger.D1(logname, "Exception while changing wifi lock state:" + state, e);
        }
    }

    /**
     * Collecting all the network interfaces and return a string with its addresses
     * @throws SocketException
     */
    String GetAllNetworkInterfaceAddresses() throws SocketException {
        String addresses = "";
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Every interface appends a comma even when it contributes nothing, so two interfaces
            // where only the second qualifies with address a and broadcast b give ",a,b,,".
            addresses += GetNetworkInterfaceAddresses(intf) + ",";
        }
        return addresses;
    }

    /**
     * Collecting all the informations of the addresses of a network interface
     * @param nif 
     *              network interface of which the interface informations required
     */
    String GetNetworkInterfaceAddresses (NetworkInterface nif) throws SocketException {
        String intfaddrstrings = "";
        for (InterfaceAddress ifaddr : nif.getInterfaceAddresses()) {
            // Loopback addresses are skipped, and so are addresses without a broadcast address,
            // which excludes IPv6 since Java reports no broadcast for it.
            if (!ifaddr.getAddress().isLoopbackAddress() && ifaddr.getBroadcast() != null)
                intfaddrstrings += ifaddr.getAddress().getHostAddress() + "," + ifaddr.getBroadcast().getHostAddress() + ",";
        }
        return intfaddrstrings;
    }


    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.navfusion.get_interface_addresses", this, "GetInterfaceAddresses");
        androidGo.registerFunctor("android.navfusion.get_friendly_name", this, "GetFriendlyName");
        androidGo.registerFunctor("android.navfusion.set_multicast_lock", this, "SetMulticastLock");
    }
}
