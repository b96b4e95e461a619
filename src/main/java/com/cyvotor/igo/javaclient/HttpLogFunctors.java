/*
 * Exposes three values to the native side through AndroidGo functor registration, which
 * registerFunctors performs. Phone number and token are read from a private SharedPreferences file
 * and decrypted with Encryptor, while the hardware info is built from Build fields.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

public class HttpLogFunctors implements IFunctorCollection {

    private final String SHARED_PREFERENCES_NAME = "PrimoServiceSharedPreferences";
    private final String PHONE_NUMBER = "phoneNumber";
    private final String TOKEN = "token";

    private SharedPreferences preferences = null;

    public HttpLogFunctors(){
        preferences = Application.anApplication.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getPhoneNumber() {
        // A missing entry defaults to "", which decrypt turns into null, so callers get null, not
        // an empty string.
        String encrypted = preferences.getString(PHONE_NUMBER, "");
        return Encryptor.decrypt(encrypted);
    }

    public String getToken() {
        String encrypted = preferences.getString(TOKEN, "");
        return Encryptor.decrypt(encrypted);
    }

    /**
     * Builds JSON members, each starting with a comma, with the quotes backslash-escaped, so the
     * fragment reads as JSON only after one level of unescaping; field values themselves are not
     * escaped. fw_ver is added only when hw_info is 0 or 3.
     */
    public String getHardwareInfo(int hw_info){
        String ret = "";

        ret += ",\\\"model\\\":\\\"" + android.os.Build.MODEL+ "\\\"";
        ret += ",\\\"product\\\":\\\"" + android.os.Build.PRODUCT + "\\\"";
        ret += ",\\\"brand\\\":\\\"" + android.os.Build.BRAND + "\\\"";
        ret += ",\\\"hardware\\\":\\\"" + android.os.Build.HARDWARE + "\\\"";
        ret += ",\\\"os_ver\\\":\\\"" + android.os.Build.VERSION.RELEASE + "\\\"";
        if (hw_info == 0 || hw_info == 3){
            ret += ",\\\"fw_ver\\\":\\\"" + android.os.Build.DISPLAY + "\\\"";
        }

        DebugLogger.D3("HttpLogFunctors", "Getting hw info json string: " + ret);
        return ret;
    }

    @Override
    public void registerFunctors() {
        // Each functor is bound by a method-name string, so these strings must match the method
        // declarations above.
        AndroidGo.getInstance().registerFunctor("vietmap.getPhoneNumber", this, "getPhoneNumber");
        AndroidGo.getInstance().registerFunctor("vietmap.getToken", this, "getToken");
        AndroidGo.getInstance().registerFunctor("vietmap.getHardwareInfo", this, "getHardwareInfo");
    }
}
