/*
 * Sends the two login calls through one shared Volley queue: an OTP request for a phone number,
 * then a login with that OTP. The request fields are read from the phone and code observables.
 * Both replies are parsed the same way. If the data object's description is Success, the call
 * succeeds. Otherwise a responseCode from data or from an error object is mapped through
 * LoginError.fromTag, falling back to OTHER. A successful OTP request starts the 120-second
 * counter, and a successful login stops it and stores the token.
 */
package com.cyvotor.igo.javaclient.login.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.refprod.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginApi {

    /**
     * Created lazily on first use, so all callers share the same observables, counter and queue.
     */
    private static LoginApi instance = null;
    public static LoginApi getInstance() {
        if (instance == null) {
            instance = new LoginApi();
        }
        return instance;
    }
    private LoginApi() {}

    /** One queue for every request, so its dispatcher threads are started once. */
    private RequestQueue queue;

    public final Observable<String> phone = new Observable<>("");
    public final Observable<String> code = new Observable<>("");
    public final Observable<String> token = new Observable<>("");

    /**
     * Counts 120 down to 0 once a second, a two-minute countdown started by a successful OTP
     * request.
     */
    public final Counter counter = new Counter(120, 0, 1000);

    public void registerPhoneRequest(Context context, LoginResponse loginResponse) {
        // The queue is built from the context of whichever request runs first and reused after
        // that.
        if (queue == null) queue = Volley.newRequestQueue(context);

        JSONObject object = new JSONObject();

        String android_id = Settings.Secure.getString(Application.anApplication.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            object.put("phone", phone.getValue());
            // substring(7) drops the first seven characters of the version name and throws if the
            // name is shorter.
            object.put("appVer", BuildConfig.VERSION_NAME.substring(7));
            object.put("model", Build.MODEL);
            // LoginActivity stores an ID of this same Android ID plus phone number form after
            // login.
            object.put("unique_id", android_id+"+"+phone.getValue());
            object.put("product", Build.PRODUCT);
            object.put("brand", Build.BRAND);
            object.put("hardware", Build.HARDWARE);
            object.put("os_ver", Build.VERSION.RELEASE);
            object.put("fw_ver", Build.DISPLAY);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON build failure is reported as OTHER and nothing is sent.
            loginResponse.onError(LoginError.OTHER);
            return;
        }

        queue.add(new LoginRequest("/v3/user/RequestOtp", object, loginResponse, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject json = response.getJSONObject("data");
                    String description = json.getString("description");
                    String tag = json.getString("responseCode");

                    if (description.equals("Success")) {
                        counter.start();
                        loginResponse.onSuccess();
                    } else {
                        loginResponse.onError(LoginError.fromTag(tag));
                    }

                } catch (JSONException e) {
                    // Reached when data or one of its fields is missing. The server's error object
                    // is tried next, and if that also fails the result is OTHER.
                    try {
                        JSONObject error = response.getJSONObject("error");
                        String tag = error.getString("responseCode");
                        loginResponse.onError(LoginError.fromTag(tag));
                    } catch (JSONException e2) {
                        loginResponse.onError(LoginError.OTHER);
                    }
                }
            }
        }));
    }

    public void verifyPhoneRequest(Context context, LoginResponse loginResponse) {
        if (queue == null) queue = Volley.newRequestQueue(context);

        JSONObject object = new JSONObject();

        String android_id = Settings.Secure.getString(Application.anApplication.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            object.put("phone", phone.getValue());
            object.put("otp", code.getValue());
            object.put("unique_id", android_id+"+"+phone.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
            loginResponse.onError(LoginError.OTHER);
            return;
        }

        queue.add(new LoginRequest("/v3/user/LoginByPhone", object, loginResponse, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject json = response.getJSONObject("data");
                    String description = json.getString("description");
                    String tag = json.getString("responseCode");

                    if (description.equals("Success")) {
                        counter.stop();
                        // setValue stores the token without notifying token's listeners.
                        token.setValue(json.getString("token"));
                        loginResponse.onSuccess();
                    } else {
                        loginResponse.onError(LoginError.fromTag(tag));
                    }

                } catch (JSONException e) {
                    try {
                        JSONObject error = response.getJSONObject("error");
                        String tag = error.getString("responseCode");
                        loginResponse.onError(LoginError.fromTag(tag));
                    } catch (JSONException e2) {
                        loginResponse.onError(LoginError.OTHER);
                    }
                }
            }
        }));
    }
}
