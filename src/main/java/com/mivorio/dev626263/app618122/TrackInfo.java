package com.mivorio.dev626263.app618122;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
