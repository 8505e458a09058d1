package com.mivorio.dev626263.app618122;

/**
 * A live stream's statistics as a SHOUTcast server tells them in its 7.html page.
 */
public final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the server has a source, 0 when it is offline.
     */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * No statistics: always the same instance, so callers may compare with it.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song playing now, "" when the server tells none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
