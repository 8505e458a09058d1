package com.mivorio.dev626263.app618122;

import android.content.Context;

/**
 * The user's podcast settings, kept in the app's shared preferences.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES = "com.mivorio.dev626263.app618122.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The chosen player type; STREAM until another is chosen.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
