/*
 * Receives the user info request's outcome: the response text, or an error message.
 */
package com.torderio.android.core;

public interface TordeRioUserInfoCallback {
    void onGetUserInfoSuccess(String response);

    void onGetUserInfoError(String message);
}
