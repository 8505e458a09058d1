package com.mivorio.dev626263.app618122;

/**
 * Told the tags of a track; metadata is null when it has none.
 */
public interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
