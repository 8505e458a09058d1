package com.mivorio.dev626263.app618122;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Hands work to the other apps on the device.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * Opens an email compose for the address, with the subject and body filled in; a
     * toast when no email app is set up.
     */
    public static void sendEmail(Context context, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the screen an app link names, mivorio://&lt;ScreenClass&gt;/&lt;page path&gt;, with the
     * page path as its NAVIGATION_PAGE extra; false when this app has no such screen.
     */
    public static boolean openInternalLink(Context context, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + "." + uri.getHost());
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && !page.equals("")) {
            intent.putExtra("com.mivorio.dev626263.app618122.NAVIGATION_PAGE", page);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * The messaging intent for an sms or smsto link: a message to the number for smsto, the
     * messaging app showing the number for sms.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens a URL in the app that handles it, the browser for a web page.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Whether this device must not offer to set a wallpaper: it has none, or its user may not
     * change it.
     */
    public static boolean isWallpaperUnsupported() {
        WallpaperManager manager = WallpaperManager.getInstance(MivorioApplication.getInstance());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isWallpaperSupported();
    }
}
