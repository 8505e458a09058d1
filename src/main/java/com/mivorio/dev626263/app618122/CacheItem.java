package com.mivorio.dev626263.app618122;

/**
 * One entry of the audio cache: the state of a track and the file it is kept in.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /**
     * The name of the file inside the cache directory, "" when there is none.
     */
    public String fileName = "";
    /**
     * True while the file is kept in the cache.
     */
    public boolean cached;
    /**
     * The playback position to resume from, in milliseconds.
     */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
