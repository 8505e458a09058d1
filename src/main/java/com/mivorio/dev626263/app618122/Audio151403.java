package com.mivorio.dev626263.app618122;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * The third audio screen: its track-info callbacks (the nested classes below), the track-info
 * fields and steps they use, and the track info dialog; its playlist manager is
 * Audio151403_PlaylistManager. Nothing starts it.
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

  static final class LoaderListener
    implements TrackInfoLoader.Listener
  {
    final Audio151403 activity;
    final AudioItem item;
    
    LoaderListener(Audio151403 activity, AudioItem item)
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

  static final class MetadataListener
    implements TrackMetadataListener
  {
    final Audio151403 activity;
    final AudioItem item;
    
    MetadataListener(Audio151403 activity, AudioItem item)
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
      activity.showDialog(TRACK_INFO_DIALOG);
    }
  }

  static final class ShowInfoWithoutTags
    implements Runnable
  {
    final Audio151403 activity;
    final AudioItem item;
    
    ShowInfoWithoutTags(Audio151403 activity, AudioItem item)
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
      activity.showDialog(TRACK_INFO_DIALOG);
    }
  }

  static final class ShowInfoFailure
    implements Runnable
  {
    final Audio151403 activity;
    
    ShowInfoFailure(Audio151403 activity)
    {
      this.activity = activity;
    }
    
    @Override
    public final void run()
    {
      activity.removeDialog(3);
      // Only dialog 3 is closed, and no info dialog follows.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
