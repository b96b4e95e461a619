/*
 * Callback through which LoginApi reports each request's result: success or a LoginError.
 */
package com.cyvotor.igo.javaclient.login.api;

public interface LoginResponse {
    void onSuccess();
    void onError(LoginError loginError);
}
