package com.mivorio.dev626263.app618122;

final class Audio151403$16
  implements TrackInfoLoader.Listener
{
  final Audio151403 activity;
  final AudioItem item;
  
  Audio151403$16(Audio151403 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    Audio151403.onTrackInfoLoaded(activity, item, trackInfo);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; any other code leaves trackInfoError untouched.
    if (code != -3 && code != -1)
      return;
    activity.trackInfoError = message;
  }
}
