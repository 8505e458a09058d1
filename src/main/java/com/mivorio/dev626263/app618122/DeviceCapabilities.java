package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands work to the other apps on the device.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * Opens an email compose for the address, with the subject and body filled in.
     */
    public static void sendEmail(Context context, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    /**
     * Whether this device must not offer to set a wallpaper: it has none, or its user may not
     * change it.
     */
    public static boolean isWallpaperUnsupported() {
        android.app.WallpaperManager manager =
                android.app.WallpaperManager.getInstance(MivorioApplication.getInstance());
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
        }
        return android.os.Build.VERSION.SDK_INT >= 23 && !manager.isWallpaperSupported();
    }
}
