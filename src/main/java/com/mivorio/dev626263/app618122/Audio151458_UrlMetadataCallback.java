/*
 * Forwards metadata results for one AudioItem to its Audio151458 owner, and keeps the URL when a
 * listed failure code occurs.
 */
package com.mivorio.dev626263.app618122;

final class Audio151458_UrlMetadataCallback implements UrlMetadataTask.Callback {
    final Audio151458 owner;
    final AudioItem item;

    Audio151458_UrlMetadataCallback(Audio151458 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int failure) {
        // Only failure codes -3 and -1 set lastBadUrl. Every other code is ignored.
        if ((failure == -3) || (failure == -1))
            this.owner.lastBadUrl = url;
    }
}
