package com.mivorio.dev626263.app618122;

import android.app.WallpaperManager;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host's WallpaperManager (robolectric.properties names it). Robolectric 4.18.1's own shadow
 * names android.app.wallpaper.WallpaperDescription, which SDK 35 lacks, so the class fails to
 * link; this one keeps the wallpaper set and lets a test say whether the device supports one.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    static byte[] wallpaper;
    static boolean supported = true;

    @Implementation
    protected boolean isWallpaperSupported() {
        return supported;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }

    @Implementation
    protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = data.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        wallpaper = out.toByteArray();
        return 1;
    }

    // Robolectric resets only its own shadows; the tests call this.
    static void reset() {
        wallpaper = null;
        supported = true;
    }
}
