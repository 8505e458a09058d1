package com.mivorio.dev626263.app618122;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens one screen of the app from another.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
