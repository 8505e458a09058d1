package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device can reach the network right now.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
