package com.mivorio.dev626263.app618122;

final class Audio151403$17
  implements TrackMetadataListener
{
  final Audio151403 activity;
  final AudioItem item;
  
  Audio151403$17(Audio151403 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
    // item; null metadata blanks artist, album and genre, and the comment is always blank.
    activity.removeDialog(3);
    Audio151403.finishLoading(activity);
    activity.infoTitle = item.title;
    if (metadata != null)
    {
      activity.infoArtist = metadata.artist;
      activity.infoAlbum = metadata.album;
      activity.infoGenre = metadata.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audio151403.updateTrackInfo(activity);
    activity.trackInfoAvailable = true;
    Audio151403.refreshViews(activity);
    activity.showDialog(2);
  }
}
