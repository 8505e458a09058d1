package com.mivorio.dev626263.app618122;

/**
 * Told the tags of a track; info is null when it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
