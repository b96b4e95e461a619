/*
 * Volley JSON POST used for every login call. The path is appended to a base URL read from Config
 * under login and api_url, defaulting to entry, and any Volley error is reported as NO_INTERNET.
 */
package com.cyvotor.igo.javaclient.login.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvotor.igo.javaclient.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginRequest extends JsonObjectRequest {
    private static final String apiKey = "YOUR_API_KEY";
    private static final String entry = "https://api.example";
    /**
     * Sets a 10 second timeout with Volley's default retry count and backoff multiplier.
     */
    private static final DefaultRetryPolicy policy = new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    public LoginRequest(String url, JSONObject object, LoginResponse loginResponse, Response.Listener<JSONObject> listener) {
        super(Method.POST, Config.getString("login", "api_url", entry) + url, object, listener, e -> loginResponse.onError(LoginError.NO_INTERNET));
        setRetryPolicy(policy);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns a fresh map holding only the Apikey header.
        Map<String, String> params = new HashMap<>();
        params.put("Apikey", apiKey);
        return params;
    }
}
