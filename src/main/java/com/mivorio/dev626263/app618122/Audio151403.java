package com.mivorio.dev626263.app618122;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * The third audio screen, of which only the track-info callbacks (Audio151403$16-$19) and the
 * playlist manager are left; nothing starts it. It holds what those callbacks use: the track-info
 * fields, the steps they call and the track info dialog.
 */
public class Audio151403 extends AppCompatActivity
{
  // Dialogs: 3 shows a lookup in progress (removed only), 2 the track info.
  private static final int TRACK_INFO_DIALOG = 2;

  // The track info the callbacks fill in.
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoDescription;
  boolean trackInfoAvailable;
  // The message whose lookup failed with code -3 or -1.
  String trackInfoError;
  // The track info dialog's text, made from the fields by updateTrackInfo.
  private String infoText = "";

  /**
   * Shows the tags found for the item. The loader may call back off the main thread, so the
   * dialog work runs on it.
   */
  static void onTrackInfoLoaded(final Audio151403 activity, final AudioItem item, final TrackInfo trackInfo)
  {
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        activity.removeDialog(3);
        finishLoading(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = (trackInfo != null) ? trackInfo.artist : "";
        activity.infoAlbum = (trackInfo != null) ? trackInfo.album : "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        updateTrackInfo(activity);
        activity.trackInfoAvailable = true;
        activity.showDialog(TRACK_INFO_DIALOG);
      }
    });
  }

  /**
   * The lookup is over. The sibling screens drop their running lookup here; this one keeps none.
   */
  static void finishLoading(Audio151403 activity)
  {
  }

  /**
   * Makes the dialog's text from the track info: one line a field, empty ones left out.
   */
  static void updateTrackInfo(Audio151403 activity)
  {
    String genre = ((activity.infoGenre != null) && (activity.infoGenre.length() > 0))
      ? activity.getString(R.string.metadata_genre, activity.infoGenre) : null;
    StringBuilder text = new StringBuilder();
    for (String line : new String[] { activity.infoTitle, activity.infoArtist, activity.infoAlbum, genre,
      activity.infoComment, activity.infoDescription })
    {
      if ((line != null) && (line.length() > 0))
        text.append((text.length() > 0) ? "\n" : "").append(line);
    }
    activity.infoText = text.toString();
  }

  /**
   * The sibling screens have nothing to refresh at this step, and this screen has no views.
   */
  static void refreshViews(Audio151403 activity)
  {
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id != TRACK_INFO_DIALOG)
      return super.onCreateDialog(id);
    // A message is set now so the dialog has a message view for onPrepareDialog to fill.
    return new AlertDialog.Builder(this)
      .setTitle(R.string.track_info_dialog_title)
      .setMessage(infoText)
      .setPositiveButton(android.R.string.ok, null)
      .create();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG)
      ((AlertDialog) dialog).setMessage(infoText);
  }
}
