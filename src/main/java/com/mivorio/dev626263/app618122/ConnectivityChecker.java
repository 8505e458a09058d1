package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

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

    /**
     * True when cached files can be used: the app's files directory, which holds the cache, is
     * there.
     */
    public static boolean canUseCache() {
        File directory = MivorioApplication.getInstance().getFilesDir();
        return directory != null && directory.isDirectory();
    }

    /**
     * True when queued downloads may start by themselves: connected, on a network that is not
     * metered.
     */
    public static boolean canAutoDownload() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return isConnected() && !manager.isActiveNetworkMetered();
    }
}
