package com.mivorio.dev626263.app618122;

import android.widget.Toast;

final class Audio151403$19
  implements Runnable
{
  final Audio151403 activity;
  
  Audio151403$19(Audio151403 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; only dialog 3 is closed, and no info dialog follows.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
