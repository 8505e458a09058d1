package com.mivorio.dev626263.app618122;

final class Audio151445$17 implements TrackInfoCallback {
    final Audio151445 owner;
    final AudioItem item;

    Audio151445$17(Audio151445 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo infoSource) {
        // Dialog 3 is always removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio151445.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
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
        Audio151445.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio151445.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
