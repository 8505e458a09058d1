package com.mivorio.dev626263.app618122;

final class Audio151403$18
  implements Runnable
{
  final Audio151403 activity;
  final AudioItem item;
  
  Audio151403$18(Audio151403 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Used when no metadata is available: every metadata field is blanked, yet dialog 2 still
    // opens with the item's title and description.
    activity.removeDialog(3);
    Audio151403.finishLoading(activity);
    Audio151403.refreshViews(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audio151403.updateTrackInfo(activity);
    activity.trackInfoAvailable = true;
    activity.showDialog(2);
  }
}
