package com.mivorio.dev626263.app618122;

/**
 * A lookup of a stream URL's server statistics; only its callback is used.
 */
public final class UrlMetadataTask {

    public interface Callback {
        void onMetadata(ShoutcastInfo info);

        /**
         * failure -1 or -3 marks the URL as one not to ask again.
         */
        void onError(String url, int failure);
    }

    private UrlMetadataTask() {
    }
}
