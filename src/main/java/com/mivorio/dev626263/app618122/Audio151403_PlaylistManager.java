/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences. The static getStatus and is... helpers can therefore read progress
 * with only a ContextWrapper. The most recently loaded or expanded playlist sits in a static field
 * shared across service instances. EXPAND and SAVE work on that playlist, so a LOAD or a
 * setCurrentPlaylist call has to come first. CANCEL is caught in onStartCommand on the main
 * thread: it flags the in-flight file or builder and stops the service, and onHandleIntent checks
 * those flags once its work returns.
 */
package com.mivorio.dev626263.app618122;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151403_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist outlives a service instance that stops between intents.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent writes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile boolean cancelled;

  public Audio151403_PlaylistManager()
  {
    super("Audio151403_PlaylistManager");
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // Each load gets a fresh PlaylistFile, so a cancel from onStartCommand reaches the read that
    // is actually running.
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.playlistFile != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        this.playlistFile.read(this, fileName);
        // A failed read ends in ERROR_LOADING. A cancelled one returns null without changing the
        // status.
        if (this.playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.playlistFile.isCancelled()) || (this.playlistFile.hasFailed()))
          return playlist;
        // A maxAgeMillis of 0 turns the age check off. A negative age (a timestamp in the future)
        // also counts as stale. Example: with one day (86,400,000 ms), a file written 25 hours ago
        // gives STALE and null.
        long age = now - this.playlistFile.timestamp;
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.playlistFile.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is notified here. The LOADED broadcast comes later, from onHandleIntent.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.action.LOAD", null, context, Audio151403_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", fileName);
    // Loads started with this intent never go stale. An intent that lacks this extra gets a
    // one-day default in onHandleIntent.
    intent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preferences name must match the one in setStatus.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix()
  {
    // This prefix is shared by every action and broadcast string in this class.
    return "com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.";
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A missing playlist or file name fails at once with ERROR_SAVING and an error broadcast
    // carrying whatever name was given.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(fileName, null);
      return;
    }
    // SAVING is set here as well, so the EXPAND-then-save path is covered. onDestroy checks SAVING
    // to leave a running write alone.
    setStatus(PlaylistStatus.SAVING);
    this.playlistFile = new Playlist.PlaylistFile(playlist);
    if (this.playlistFile == null)
      return;
    try
    {
      this.playlistFile.write(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    // Reached only after an IOException from the write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes on the calling thread, so later getStatus calls see this value.
        editor.commit();
      }
    }
  }

  private void sendError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers which operation failed and how.
    intent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus current = getStatus(contextWrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus current = getStatus(contextWrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A read or write is flagged for cancel on destroy unless a save is under way. A running
    // builder is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isReading()) || (this.playlistFile.isWriting())))
      this.playlistFile.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
    if ((this.playlistBuilder != null) && ((this.playlistBuilder.isStarted()) || (this.playlistBuilder.isRunning())))
      this.playlistBuilder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // The platform may deliver a null intent to an IntentService.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation takes priority: even a successfully loaded playlist is reported as
      // CANCELLED_LOADING.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is stored before the broadcast, so receivers can fetch it with
          // getCurrentPlaylist.
          setCurrentPlaylist(playlist);
          loadedIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
      notLoadedIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // A local snapshot keeps this run on one playlist even if the static field is replaced
      // meanwhile.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      String playlistId = source.id;
      boolean saveAfterExpanding = false;
      // All four array ids must be real resource ids. They default to 0, which getStringArray
      // cannot resolve.
      int filesResId = intent.getIntExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME");
      // A null file name passes this check. savePlaylist then rejects it and reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist playlist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The new builder keeps the source's id and title and copies its metadata, so the
          // expanded playlist replaces the source under the same id.
          this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.title);
          if (this.playlistBuilder != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.playlistBuilder.artist = source.artist;
            this.playlistBuilder.imageUri = source.imageUri;
            this.playlistBuilder.album = source.album;
            this.playlistBuilder.category = source.category;
            this.playlistBuilder.ownerClassName = source.ownerClassName;
            playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after building, since onStartCommand can cancel the builder while addTracks or
      // build is running.
      if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(playlist);
      if (playlist != null)
      {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        expandedIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
      }
      // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING and
      // then to SAVED or ERROR_SAVING.
      if (saveAfterExpanding)
        savePlaylist(playlist, fileName);
      return;
    }
    if ("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current, which may be null; savePlaylist handles that case.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches an
    // intent that is still being handled. The CANCEL intent is still passed to super and queued,
    // and onHandleIntent ignores it.
    if ((intent != null) && ("com.mivorio.dev626263.app618122.Audio151403.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
      if (this.playlistBuilder != null)
        this.playlistBuilder.cancel();
      // Stopping the service triggers onDestroy, which cancels whatever file operation or builder
      // is still running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
