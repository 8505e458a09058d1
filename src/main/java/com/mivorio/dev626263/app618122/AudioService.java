/*
 * Plays a Playlist with one MediaPlayer at a time and reports each change as a
 * LocalBroadcastManager intent. Commands arrive as action intents in onStartCommand, which routes
 * them to play, pause or stop, or moves the list's current index. Each new track goes through
 * prepareTrack, whose asynchronous prepare ends in onPrepared or onError, and onCompletion
 * advances the list at the end of a track. setState keeps state, the playlist's playerState and
 * the foreground notification in step. A PLAY for a list the service does not hold is parked in
 * the pending fields while the list's load is requested, and the static onPlaylistLoaded hook
 * resumes it on the main thread.
 */
package com.mivorio.dev626263.app618122;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player. The screens bind to it through LocalBinder, hand it their Playlist and send
 * it the action intents below; it plays the list with MediaPlayer, moves the list's current index
 * and tells of every change by local broadcast. It runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Changed only through setState, which copies it into the playlist and broadcasts its name;
     * Preparing lasts from prepareTrack until onPrepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev626263.app618122.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * EXTRA_TRACK_INDEX is used both ways: it is read from a PLAY intent and put into each
     * TRACK_CHANGED broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * STATE_CHANGED carries EXTRA_STATE as a PlayerState name, POSITION_CHANGED carries
     * EXTRA_SEEK_POSITION in ms, NOW_PLAYING_TEXT_CHANGED carries the text, TRACK_CHANGED carries
     * the list index and ERROR carries a message.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The channel is created in onCreate on API 26 and up; the fixed NOTIFICATION_ID makes each
     * startForeground replace the same notification.
     */
    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * With 2, a failing network track is prepared at most three times in all before fail reports
     * it, counting from the last reset of retryCount.
     */
    private static final int MAX_RETRIES = 2;

    /** The running service, for the static hooks; used on the main thread only. */
    private static AudioService instance;

    /** Tries of a failed network track so far; the screens set it to 0 on each hand-over. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration, seekTo and the
     * resume in play all check it before touching the player.
     */
    private boolean prepared;
    private Playlist playlist;
    /**
     * The track last handed to prepareTrack; it is kept after releasePlayer, so onError can retry
     * it and fail can name it.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set from the track title, else its uri, or from a PLAY's title extra while its list loads.
     */
    private String nowPlayingText = "";

    /** A PLAY for a list the service does not hold waits for the list's manager to load it. */
    private boolean resumePending;
    /**
     * Together these describe the parked PLAY; pendingLoadIntent is what requestPlaylist sends to
     * have the list loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    /** Called on a playlist manager's worker thread after each fresh load. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The hook is called on a worker thread, so the work is posted to the main looper, the
        // thread where instance and the pending fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A load of any other list is ignored, and so is one that arrives after
                // setResumePending(false) or after a cancelled request.
                if (instance != null && loaded != null && instance.isAwaiting(loaded)) {
                    // The flag is cleared first, so a second load of the same list does not
                    // restart playback; setPlaylist copies the current state into the list before
                    // play takes the parked index.
                    instance.resumePending = false;
                    instance.setPlaylist(loaded);
                    instance.play(instance.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread with the list it has just expanded. A PLAY
     * waiting for that list plays it, as after a load.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static hooks can reach this service; onDestroy clears it only while it
        // still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before leaving the foreground; true also removes the
        // notification.
        releasePlayer();
        stopForeground(true);
        // A newer instance created meanwhile keeps its hook.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, so the method only returns START_NOT_STICKY, and the
        // system does not restart the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent; play then keeps the list's current index, or uses 0
            // when that is invalid.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Parks the PLAY only when it names a list and a way to load it and the service holds
            // no list or another one; e.g. id "b" while "a" is held parks it, id "a" plays at
            // once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                resumePending = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = loadIntent;
                // The title shows as now-playing text while the list loads, before any track is
                // prepared.
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                requestPlaylist();
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // An empty or absent list ignores next and previous; otherwise the list moves its own
            // index and the new current item is prepared from scratch, so it plays even if the
            // player was paused.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                else {
                    playlist.previous();
                }
                prepareTrack(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * These getters let screens build intents for onStartCommand while the constants stay private.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Copies the current state into the list at once, so a list handed over mid-play shows the
     * right state before the next setState.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** False drops a PLAY that waits for its playlist. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded, so its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track plays from the network. */
    public boolean isStreamingCurrent() {
        // Every type except ASSET counts, including a cached REMOTE track that plays from its
        // file.
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The requested position is broadcast at once, without waiting for the seek to finish.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list held, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player is marked ready before start and the Playing broadcast, so listeners that
        // react to it can ask for position and duration.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance returns whether it moved to another track; if it did, the new current item is
        // prepared, otherwise the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            prepareTrack(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    /** A network track is tried again up to MAX_RETRIES times. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only non-asset tracks are retried; e.g. starting at retryCount 0, a stream is prepared
        // again twice, and the third error goes to fail.
        if (currentItem != null && !currentItem.isAsset() && retryCount < MAX_RETRIES) {
            retryCount++;
            prepareTrack(currentItem);
        }
        else {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    private boolean isAwaiting(Playlist arrived) {
        // Compares by id only, so a freshly loaded object of the same list matches.
        return resumePending && pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id);
    }

    private void requestPlaylist() {
        try {
            // Sending it starts the load that ends in onPlaylistLoaded; if the intent was
            // cancelled, the parked PLAY is dropped and the no-playlist error is sent.
            pendingLoadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            resumePending = false;
            sendError(getString(R.string.audio_no_playlist_to_play));
        }
    }

    /** Plays track index of the playlist (-1: the current one, else the first); resumes it when paused. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.audio_no_playlist_to_play));
            return;
        }
        // An out-of-range index such as -1 falls back to the list's current index, or to 0 when
        // that is invalid too; e.g. -1 with current index 3 in a list of 5 plays track 3.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes without preparing again only when paused, prepared and holding the same item by
        // type and uri; any other case, a stopped player included, prepares the track afresh.
        if (state == PlayerState.Paused && prepared && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        }
        else {
            playlist.setCurrentIndex(index);
            prepareTrack(playlist.getItem(index));
        }
    }

    private void prepareTrack(AudioItem item) {
        // The previous player is released first, so at most one MediaPlayer exists and prepared
        // stays false until onPrepared.
        releasePlayer();
        currentItem = item;
        // A null or empty title shows the uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Each of the three listeners is this service.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are looked up under the list's folder; e.g. folder "music" and uri
                // "a.mp3" open "music/a.mp3", while an empty folder opens the uri alone.
                String folder = playlist.folder;
                AssetFileDescriptor asset = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    // The offset and length select the asset's bytes within the file the
                    // descriptor opens; the descriptor is closed in finally whether or not
                    // setDataSource succeeds.
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
                finally {
                    asset.close();
                }
            }
            else {
                // A downloaded track plays from its cached file.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The cached file is used only when the cache exists, lists the uri and the file
                // is still on disk; otherwise the uri is played from the network.
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                player.setDataSource(path.length() > 0 && new File(path).exists() ? path : item.uri);
            }
        }
        catch (IOException | RuntimeException e) {
            // Any setup failure stops the player and reports it; the return skips Preparing, the
            // TRACK_CHANGED broadcast and prepareAsync.
            fail(item);
            return;
        }
        // Preparing and TRACK_CHANGED go out before prepareAsync, whose outcome arrives in
        // onPrepared or onError.
        setState(PlayerState.Preparing);
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        // This is the list's current index, which every caller sets before calling here.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(intent);
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing player pauses; a pause during Preparing is ignored, so the track still
        // starts once prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // stop ends the service itself, while fail only stops the player and keeps the service
        // running.
        stopSelf();
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlayerState.Stopped);
        // A null item shows an empty title in the message.
        sendError(getString(R.string.audio_unable_to_play, item != null ? item.title : ""));
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so position and duration return -1 after any
        // release.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);

        // Preparing and Playing keep the service in the foreground with a fresh notification;
        // Paused leaves the foreground but keeps the notification, and Stopped also removes it.
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, createNotification());
        }
        else {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** Tapping it opens the screen that owns the playlist. */
    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Without an owner class, tapping the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
