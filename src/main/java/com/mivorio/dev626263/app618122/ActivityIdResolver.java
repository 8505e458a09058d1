package com.mivorio.dev626263.app618122;

import android.app.Activity;
import android.content.Context;

/**
 * Finds the ids of the app's screens.
 */
public final class ActivityIdResolver {

    private ActivityIdResolver() {
    }

    /**
     * A screen's id is the number its class name ends in (Custompage414009 has 414009); -1 when
     * it has none.
     */
    public static int resolve(Activity activity) {
        String name = activity.getClass().getSimpleName();
        int start = name.length();
        while (start > 0 && Character.isDigit(name.charAt(start - 1))) {
            start--;
        }
        return start < name.length() ? Integer.parseInt(name.substring(start)) : -1;
    }

    /**
     * The app's id, kept apart from the ids of other apps built the same way: the number its
     * package name ends in (app618122 has 618122); -1 when it has none.
     */
    public static int getAppId(Context context) {
        String name = context.getPackageName();
        int start = name.length();
        while (start > 0 && Character.isDigit(name.charAt(start - 1))) {
            start--;
        }
        return start < name.length() ? Integer.parseInt(name.substring(start)) : -1;
    }

    /**
     * The name of the app with the id from getAppId: this app's label.
     */
    public static String getAppName(Context context, int appId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
