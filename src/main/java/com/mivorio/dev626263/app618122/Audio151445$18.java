package com.mivorio.dev626263.app618122;

final class Audio151445$18 implements Runnable {
    final Audio151445 owner;
    final AudioItem item;

    Audio151445$18(Audio151445 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio151445.access$5300(this.owner);
        Audio151445.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio151445.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
