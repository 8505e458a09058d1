/*
 * Opens the track info dialog (2) for an item whose tags could not be read. After dialog 3 is
 * removed and the lookup is cleared, title and description come from the item and every tag field
 * is blanked.
 */
package com.mivorio.dev626263.app618122;

final class Audio151445_ShowInfoWithoutTags implements Runnable {
    final Audio151445 owner;
    final AudioItem item;

    Audio151445_ShowInfoWithoutTags(Audio151445 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dropping the task and the pending item marks the lookup as over before any field is
        // written.
        this.owner.metadataTask = null; this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The dialog's scroll offset starts again at 0 for the new text.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
