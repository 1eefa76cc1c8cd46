/*
 * Receives the friend list request's outcome: the response text, or an error message.
 */
package com.torderio.android.core;

public interface TordeRioFriendListCallback {
    void onGetFriendListSuccess(String response);

    void onGetFriendListError(String message);
}
