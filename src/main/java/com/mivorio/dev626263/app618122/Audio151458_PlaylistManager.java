/*
 * Runs playlist loading, expansion and saving as queued background work on one IntentService
 * worker thread, and reports each outcome as a local broadcast. A LOAD reads a PlaylistFile and
 * checks its age, an EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and a SAVE writes the current playlist. The loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE requests read from. Every step records a PlaylistStatus
 * in SharedPreferences, so the static is/read helpers can query progress from outside the service.
 * A CANCEL request sets flags on the main thread that the worker checks while it is running.
 */
package com.mivorio.dev626263.app618122;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev626263.app618122.Playlist.PlaylistBuilder;
import com.mivorio.dev626263.app618122.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151458_PlaylistManager extends IntentService {
    

    /**
     * Preferences file that holds the last status under PREF_STATUS, so readStatus can read it
     * through any ContextWrapper without a service instance.
     */
    private final static String PREFS_NAME = "com.mivorio.dev626263.app618122.Audio151458.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";
    private final static String ACTION_PREFIX = "com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions, so senders and receivers must use these constants
     * rather than build the keys from ACTION_PREFIX.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev626263.app618122.PlaylistManager.";

    private final static String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private final static String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private final static String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private final static String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    private final static String LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String NO_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAXAGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, or one day. It is used only when a LOAD intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAXAGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * These fields are volatile because the worker writes them in onHandleIntent, while the main
     * thread reads them in onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this, and it stays true for the rest of this service instance. The
     * worker checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives the service instance. LOAD and EXPAND replace it, and
     * EXPAND and SAVE read from it.
     */
    private static Playlist currentPlaylist;

    public Audio151458_PlaylistManager() {
        super("Audio151458_PlaylistManager");
    }    

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio151458_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes the `maxAgeMillis <= 0` test in loadPlaylist pass, so a load
        // started from this intent is never rejected as STALE.
        loadIntent.putExtra(EXTRA_MAXAGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Returns null, without setting a status, when the file reports itself cancelled. A failed
     * read sets ERROR_LOADING; STALE, NOT_FOUND and ERROR_LOADING also return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        // The new file goes into the field before read() starts, so a CANCEL or onDestroy arriving
        // during the read can set its action to CANCEL.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        long ageMillis = now - playlistFile.timestamp;
                        // With the default one-day limit, a file written two hours ago (age
                        // 7,200,000) is FRESH, and one written 25 hours ago (age 90,000,000) is
                        // STALE. A timestamp in the future gives a negative age, which is also
                        // STALE unless the limit is 0 or less.
                        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                            result = playlistFile.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, before onHandleIntent checks for
                            // cancellation. A load that is later treated as cancelled has
                            // therefore already been reported to AudioService.
                            AudioService.onPlaylistLoaded(result);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } 
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_STATUS)) {
                // valueOf needs the stored text to be a PlaylistStatus name; setStatus only ever
                // writes newStatus.name().
                currentStatus = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return currentStatus;
        
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() { 
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so a write is not cut off halfway. In any other
        // state, a read or write in progress is told to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.action = PlaylistFile.PlaylistFileAction.CANCEL;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is recorded first, so isLoading reports true for the whole read.
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day limit, while createLoadIntent
                // explicitly passes 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAXAGE_MILLISECS, DEFAULT_MAXAGE_MILLISECS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // The result is thrown away if any of the three cancel signals was raised
                    // during the load, even when a playlist was read. In that case the status
                    // becomes CANCELLED_LOADING instead.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent result = new Intent();
                                result.setAction(LOADED_BROADCAST);
                                result.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the source that later EXPAND and
                                // SAVE requests work on.
                                currentPlaylist = loaded;
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                broadcastManager.sendBroadcast(result);
                           }
                        }
                        else {
                            Intent result = new Intent();
                            result.setAction(NO_PLAYLIST_LOADED_BROADCAST);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } 
            else if (EXPAND_ACTION.equals(action)) {
                String playlistId = null;

                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion always starts from the stored playlist. When none has been loaded, the
                // error broadcast carries no playlist id.
                Playlist expandFrom = currentPlaylist;
                if (expandFrom != null) {
                    playlistId = expandFrom.id;
                    Playlist expandTo = null;

                    // Each resource id defaults to 0 when its extra is missing. The four arrays
                    // are read and handed to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still lets saveAfterExpanding be true; savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrives before the builder is created ends the request here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandFrom.id);
                        return;
                    }
                    else if (expandFrom != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder reuses the source's id and title and copies its metadata
                            // below. The expanded playlist therefore keeps the same id, and the
                            // EXPANDED broadcast reports that id.
                            expander = new PlaylistBuilder(expandFrom.id, expandFrom.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                expander.artist = expandFrom.artist;
                                expander.category = expandFrom.category;
                                expander.description = expandFrom.description;
                                expander.imageUri = expandFrom.imageUri;
                                expander.ownerClassName = expandFrom.ownerClassName;
                                expandTo = expander.addTracks(files, titles, descriptions, trackTypes).build();
                           }
                        }
                    }


                    // A cancel during build() makes the status CANCELLED_EXPANDING even if build()
                    // returned a playlist.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandTo != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandTo);
                            
                            if (expandTo != null) {
                                Intent result = new Intent();
    
                                result.setAction(EXPANDED_BROADCAST);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
    
                                // The expanded playlist replaces the stored one, so a later SAVE
                                // writes the expanded version.
                                currentPlaylist = expandTo;
                                result.putExtra(EXTRA_PLAYLIST_ID, expandTo.id);
                                broadcastManager.sendBroadcast(result);
                            } 

                            // A save happens only after a successful, uncancelled expansion. The
                            // status then moves from EXPANDED to SAVING, and on to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandTo, saveFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } 
            else if (SAVE_ACTION.equals(action)) {
                // SAVING is set before savePlaylist validates its input, so onDestroy already
                // leaves file I/O alone during this request.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
        
            // The writer is stored in the shared field, where a CANCEL can still set its action
            // even though onDestroy skips it while saving.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    // SAVED is set only if write() returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent result = new Intent();
    
                    result.setAction(SAVED_BROADCAST);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                } 
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // A CANCEL is acted on right away on the main thread instead of waiting in the worker
            // queue. The flags set here are picked up by the request that is currently running.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                
                if (playlistFile != null) {
                    playlistFile.action = PlaylistFile.PlaylistFileAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // Asks the service to stop, so onDestroy runs its own cancellation of the reader,
                // writer and expander.
                stopSelf();
            }
            
        }
        
        // Every intent, including a CANCEL, is still passed to IntentService, so a CANCEL also
        // reaches onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences, because broadcastError and the not-loaded
        // broadcast read the status from this field.
        status = newStatus;
        
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();

        result.setAction(ERROR_BROADCAST);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        // The error reason comes from the status field, which is why every caller sets the status
        // before calling this method.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading for callers of this helper.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving here, matching the fact that an expand can end with a
        // save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
