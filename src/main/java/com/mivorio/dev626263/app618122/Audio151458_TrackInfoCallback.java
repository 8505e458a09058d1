/*
 * Writes a finished lookup's result into the owning Audio151458's track-info fields, then opens
 * dialog 2. The item given at construction supplies title and description. The TrackInfo supplies
 * artist, album and year.
 */
package com.mivorio.dev626263.app618122;

final class Audio151458_TrackInfoCallback implements TrackInfoCallback {
    final Audio151458 owner;
    final AudioItem item;

    Audio151458_TrackInfoCallback(Audio151458 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo infoSource) {
        // Dialog 3 is always removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        // The info task and pending item are cleared first, ending the lookup this result answers.
        this.owner.infoTask = null; this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become blank, and only the
        // item's own fields show.
        if (infoSource != null) {
            this.owner.trackInfoArtist = infoSource.artist;
            this.owner.trackInfoAlbum = infoSource.album;
            this.owner.trackInfoYear = infoSource.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, whatever infoSource holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackScrollReset();
        // showingTrackInfo is set only once every field is written and trackScrollReset has run,
        // just before showDialog(2).
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
