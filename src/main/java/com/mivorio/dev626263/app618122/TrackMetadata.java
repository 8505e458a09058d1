package com.mivorio.dev626263.app618122;

/**
 * The tags of a track, as the Audio151403 screen shows them.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String genre;
}
