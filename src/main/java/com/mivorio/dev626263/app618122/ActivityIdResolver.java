package com.mivorio.dev626263.app618122;

import android.app.Activity;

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
}
