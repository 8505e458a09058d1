package com.mivorio.dev626263.app618122;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ads and leaves the ad
 * container empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement.AdPosition position) {
        // No ad service: the container stays empty.
    }

    public static void refresh() {
        // No ad service: nothing to refresh.
    }
}
