package com.mivorio.dev626263.app618122;

import android.app.Activity;
import android.content.Intent;

/**
 * What the gallery does when it cannot hand a photo to a "Set as" app: the system's wallpaper
 * picker, where the copy the gallery saved to Pictures can be chosen.
 */
public final class WallpaperFallback {

    private WallpaperFallback() {
    }

    /**
     * Whether some app takes an image with ACTION_ATTACH_DATA, so the chooser can be used.
     */
    public static boolean isChooserSupported() {
        return canResolve(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /**
     * Whether the device has a wallpaper picker to fall back on.
     */
    public static boolean hasFallback() {
        return canResolve(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    public static void showFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean canResolve(Intent intent) {
        return !MivorioApplication.getInstance().getPackageManager()
                .queryIntentActivities(intent, 0).isEmpty();
    }
}
