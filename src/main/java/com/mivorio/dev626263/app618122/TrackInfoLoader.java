package com.mivorio.dev626263.app618122;

/**
 * A lookup of a track's tags for the Audio151403 screen; only its listener is used.
 */
public final class TrackInfoLoader {

    public interface Listener {
        void onTrackInfo(TrackInfo info);

        /**
         * code -1 or -3 marks the track as one not to ask again.
         */
        void onError(String message, int code);
    }

    private TrackInfoLoader() {
    }
}
