package com.mivorio.dev626263.app618122;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 is "0:00".
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
