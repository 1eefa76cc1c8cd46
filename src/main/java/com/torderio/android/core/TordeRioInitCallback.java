/*
 * Called without arguments when the SDK reports that it has initialized.
 */
package com.torderio.android.core;

public interface TordeRioInitCallback {
    void onInited();
}
