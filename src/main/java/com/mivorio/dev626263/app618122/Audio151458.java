/*
 * Drives a playlist screen: a RecyclerView of tracks plus play, pause, previous, next, shuffle and
 * repeat controls that send intents to a bound AudioService, which does the playback. The playlist
 * is either built at once from resource arrays in onCreate or requested from
 * Audio151458_PlaylistManager, whose load, expand and error results arrive as local broadcasts and
 * reach the service through syncServicePlaylist. onStart binds the playback and cache services and
 * registers the receivers, and onStop undoes those steps in reverse. Shuffle and repeat choices
 * live in a private preferences file, and CacheSyncTask reconciles per-track cache records in the
 * background.
 */
package com.mivorio.dev626263.app618122;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Acts as its own click listener for the control buttons and as both TrackAdapter callbacks. The
 * adapter built in refreshPlaylistView is given this activity three times, so row taps arrive in
 * onTrackSelected and long presses in onCreateTrackContextMenu.
 */
public class Audio151458 extends MivorioActivity
        implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();

    // Toolbar color
    private int toolbarColor;
    /**
     * Each of these flags gates one context-menu entry in onCreateTrackContextMenu and is checked
     * again in onContextItemSelected before acting. shareMenuEnabled instead decides in
     * onCreateOptionsMenu whether the toolbar share item stays or is removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * -1 means not resolved yet; onCreate fills it from ActivityIdResolver, and both share paths
     * use it to look up the app name when there is no track text to share.
     */
    int appId = -1;

    /**
     * Park a ringtone request across the permission dialog, the runtime permission prompt and the
     * system write-settings page. The type uses 1 for ringtone, 2 for notification and 3 for
     * alarm, the same numbers as the context-menu groups and the permission request codes. A value
     * of -1 in either field means nothing is pending, and the paths that end or decline a request
     * reset both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // Media player service
    private AudioService service;
    /**
     * Each receiver field doubles as a registration flag: onStart registers a receiver only while
     * its field is null, and onStop unregisters it and sets the field back to null, so repeated
     * start and stop cycles stay balanced.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set once onServiceConnected runs and cleared on disconnect or in onStop; together with
     * serviceBinding it keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * startCacheTask cancels any task held here before starting a new one, and onStop cancels and
     * clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with no Looper argument while the activity is constructed, so it belongs to the main
     * thread; the info-task callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    // Dialogs
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Showing
     * PROGRESS_DIALOG starts a metadata lookup in onPrepareDialog, and the lookup's callback
     * removes it and shows TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Request code for the system write-settings page; onActivityResult matches it to resume a
     * parked ringtone request.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState while
     * the dialog shows, restored in onCreate, reset to 0 by trackScrollReset before each fresh
     * dialog and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text the info dialog shows. The info callbacks fill these before showDialog, onPrepareDialog
     * reads them, and any one that is null or empty hides its heading, divider and text view. They
     * are also saved in the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched, set just before the progress dialog opens and cleared
     * when the lookup ends or is cancelled. It is saved in the instance state; a restored value
     * makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    BaseInfoTask infoTask;
    /**
     * Last stream URL whose Shoutcast query failed. isNewUrl returns false for it, so the next
     * info request for that URL skips the query. It is written from an info-task error callback
     * and read on the UI thread, hence volatile.
     */
    volatile String lastBadUrl;

    // List view
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist. onCreate sets it
     * false, and onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Remembers that the refresh spinner was requested before the options menu created
     * refreshItem. onCreateOptionsMenu replays it, stopRefreshing clears it, and it survives
     * recreation through the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is set when the playlist is
     * expandable from resources.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be on screen; the OK button and cancel listener clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, after which changes to it, such as shuffling, act
     * on the object the service plays from.
     */
    private Playlist playlist;
    private CacheEventListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Mirror of the title view's text, written only through setTrackTitle, so the receivers and
     * updateControls can tell whether the no_track message is showing even if the view is missing.
     */
    private String statusText;

    /**
     * Play and pause share one slot: updatePlayPauseButtons shows one and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Returns the share text for the given track */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" leaving out absent parts, then appends the URI for
        // shareable items; for example title "Song", no album, artist "Ann", year "1999" gives
        // "Song (Ann, 1999)". With no title the bare URI is used, and with no item or no URI the
        // listening_to string is formatted with an empty argument.
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String title = item.title;

                // Album leads when present, and a comma is written only after a part that was
                // already written, so "Song (1999)" and "Song (Ann)" come out without stray
                // separators.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Shareable items get a space and their URI appended after the formatted title.
                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Applies track trackIndex as ringtone, notification or alarm (type 1, 2 or 3) once
     * WRITE_EXTERNAL_STORAGE is granted. Without the grant the request is parked in the pending
     * fields and a permission request is made with the type as its request code, preceded by a
     * confirm dialog when the system says a rationale should be shown; onRequestPermissionsResult
     * then finishes the job.
     */
    private void applySoundWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // On the rationale path the user can decline: the negative button, any other button
            // value and cancelling all clear the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRingtoneType, that is 1, 2 or
                                        // 3, which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio151458.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio151458.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the type numbers to RingtoneManager constants; any other value does nothing,
            // but the pending fields are still cleared below.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing until the service is bound. Both callers assign playlist = loadedPlaylist
        // first, so in practice the isEqualTo check compares the service's list with the loaded
        // one; when it fails and isSameAs also fails, this returns early and the service keeps its
        // own playlist.
        if (service != null && loadedPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if the item at that index matches
                    // service.getCurrentItem(). Otherwise the current item is searched in the
                    // loaded list, first by item and then by URI; for example an item at index 4
                    // of the service's old list that now sits at index 2 of the loaded list gives
                    // serviceIndex 2.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(serviceIndex),
                            service.getCurrentItem())) {
                        // Look for current track
                        serviceIndex = -1;
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = loadedPlaylist.indexOfItem(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    // A result of -1 or an index past the end leaves the loaded playlist's current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The loaded playlist takes over the service's player state before it is handed to
                // the service.
                loadedPlaylist.playerState = service.getState();
            }
            service.setPlaylist(loadedPlaylist);
            // Every playlist hand-over in this class resets retryCount to 0.
            service.retryCount = 0;
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED install the manager's current
     * playlist with the stored shuffle and repeat modes and refresh the list; NOT_LOADED falls
     * back to expanding from resources; an ERROR carrying ERROR_EXPANDING stops the refresh
     * indicator, and the other error statuses do nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the old value; a service with no playlist at all also counts as true. When
            // true, the new playlist is set on the service a second time below, after
            // syncServicePlaylist may already have done so.
            boolean serviceAlreadyPlaying = service != null && (service.getPlaylist() == null
                    || service.getPlaylist().isSameAs(playlist));

            if ("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio151458_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Within this receiver only the LOADED branch writes the playlist back; the
                    // EXPANDED branch relies on expandPlaylist having asked the manager to save
                    // after expanding.
                    savePlaylist();
                    if (serviceAlreadyPlaying) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                    updateControls();

                    // Start blinking
                    if (service != null && isPlayingPlaylist()) {
                        // A paused service restarts the blinking elapsed time, as the Paused
                        // branch of AudioServiceReceiver and onServiceConnected also do.
                        if (service.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the manager is asked to build one from the
                // resource arrays; it answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio151458_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (serviceAlreadyPlaying) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                }
                // Runs even when the manager had no current playlist, so the spinner started by
                // expandPlaylist ends on this broadcast in either case.
                stopRefreshing();
            } else if ("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev626263.app618122.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev626263.app618122.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors playback broadcasts from AudioService into the controls. Each broadcast is dropped
     * while isPlayingPlaylist is false, which covers both an unbound service and a service playing
     * another playlist, so this screen reflects only its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Not playing playlist
                return;
            }

            if ("com.mivorio.dev626263.app618122.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.STATE");
                intent.getIntExtra("com.mivorio.dev626263.app618122.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlayerState.valueOf(sState)) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking elapsed time; Playing, Stopped and Preparing stop
                    // it and leave the time view visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar field is cleared in onStop, so it is looked up again before
                        // being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text
                        // or no title was recorded.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                // Each state change redraws the whole list so rows are rebound against the new
                // state.
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev626263.app618122.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which resets both the seek bar and
                    // the elapsed label.
                    int position = intent.getIntExtra("com.mivorio.dev626263.app618122.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("com.mivorio.dev626263.app618122.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.NOW_PLAYING_TEXT");
                // The local statusText shadows the field, which is reached as
                // Audio151458.this.statusText. Empty text becomes no_track; while the service is
                // stopped and the title shows something other than no_track, the incoming text is
                // replaced by an empty string so the title stays blank after a stop.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (service != null &&
                        service.getState() == AudioService.PlayerState.Stopped &&
                        Audio151458.this.statusText != null &&
                        !Audio151458.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev626263.app618122.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev626263.app618122.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect it adopts or installs a playlist and then runs any pending auto-play. Auto-play
     * here does not look at the player state, unlike refreshPlaylistView, which starts a track
     * only when the service is stopped or paused on another playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder local) {
            service = (AudioService) ((LocalBinder) local).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (service != null && isPlayingPlaylist()) {
                if (service.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A non-empty service list that isSameAs ours replaces the field, so both hold one
                // object; a different non-empty list is left alone, while a null or empty one is
                // replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Playlist is already set -- check that it's the same
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Same play list
                        playlist = servicePlaylist;
                        service.retryCount = 0;
                        service.setResumePending(false);

                        // Update the list adapter
                        TrackAdapter recyclerAdapter = (TrackAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setResumePending(false);
                }

                // Start playback
                if (autoPlayTrack >= 0) {
                    // The AutoPlayTrack index from the launching intent wins over autoPlayFirst,
                    // and both are cleared after one use so a later reconnect does not restart
                    // playback.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service field keeps the old reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it selects the cache file, passes this screen's own cache
     * file name to mergeAndDelete, and then starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder local) {
            cacheService = (AudioCacheService) ((LocalBinder) local).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio151458_cache.dat");
            // startCacheTask needs both a playlist and cacheService, so whichever of the playlist
            // arriving or this connection comes second actually starts the sync.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheListener is dropped together with the binding.
            cacheListener = null;
        }
    };

    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; stopBlinking forces it
     * back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. A position of -1 is still passed to the seek bar,
     * but the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio151458.this.service != null && Audio151458.this.seekBar != null) {
                int currentPosition = Audio151458.this.service.getCurrentPosition();
                if (currentPosition != -1) {
                    Audio151458.this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.formatTime(currentPosition));
                } else {
                    Audio151458.this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself only while the service reports playing, so the polling chain
                // ends once playback pauses or stops.
                if (Audio151458.this.service.isPlaying()) {
                    Audio151458.this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * A single Toast is kept and reused, with its text replaced for each message by showToast.
     */
    private Toast toast = null;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Builds the long-press menu for one row. The group id picks the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. With no playlist or an out-of-range position the menu
     * stays empty.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so it is left out on devices whose phone
            // type is NONE.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, with the row position as item id; an item id of -1 goes straight to
     * the superclass. Groups 11 to 19 drive the cache service and player for that row: download
     * then play, queue a download, cancel a download, play, pause, stop, rewind to the start, and
     * delete the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // The item is parked in pendingItem and the progress dialog shown;
                        // onPrepareDialog for that dialog starts the metadata lookup.
                        Audio151458.this.pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    // From API 23 changing system sounds also needs the write-settings grant,
                    // which is asked for first; the storage permission step then follows in
                    // applySoundWithPermission.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            // If the formatted text is empty, listening_to is formatted with the
                            // app name instead.
                            if (shareText.length() == 0) {
                                String appName = ActivityIdResolver.getAppName(this, appId);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                    return true;
                }
                return true;
            }
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two separate codes from PendingIntentIds keep the play PendingIntent and
                        // the nested playlist-load PendingIntent distinct, because PendingIntents
                        // whose intents match and whose request codes are equal are shared by the
                        // system.
                        int playRequestCode = PendingIntentIds.nextCode();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent bundles the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title if any and a PendingIntent that
                        // reloads the playlist file; the cache service receives the whole thing as
                        // the autoplay action for the download.
                        Intent playIntent = new Intent("com.mivorio.dev626263.app618122.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev626263.app618122.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio151458_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev626263.app618122.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio151458_PlaylistManager.createLoadIntent(this,
                                "Audio151458_playlist.json");
                        playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.nextCode(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true, which starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev626263.app618122.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Like group 11 but without autoplay: cacheable, non-live items are queued for
            // download, directly or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev626263.app618122.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one this does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; otherwise the selection is consumed with no effect.
            case 16:
                if (service != null &&
                        playlist != null &&
                        playlist.isSameAs(service.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                    service.retryCount = 0;
                    service.setResumePending(false);
                    Intent pauseIntent = new Intent(service.getPauseAction(),
                            null, this, service.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (service != null &&
                        playlist != null &&
                        playlist.isSameAs(service.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                    service.retryCount = 0;
                    service.setResumePending(false);
                    Intent stopIntent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(stopIntent);
                }
                return true;
            // For the service's current track this seeks to 0 and zeroes the stored cache
            // position; for any other row only the stored position is zeroed, and only when the
            // cache service is bound. The list is redrawn in both cases.
            case 18:
                if (service != null && playlist != null) {
                    if (playlist.isSameAs(service.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        service.retryCount = 0;
                        service.setResumePending(false);

                        // Seek to start
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else if (cacheService != null) {
                        // Clear saved position
                        cacheService.setPosition(playlist.getUri(position), 0);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // A bound cache service deletes directly; otherwise a DELETE intent carrying the URI
            // starts it.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev626263.app618122.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A textColor of -1 means derive the colour: activeColor becomes the contrast colour of the
     * toolbar theme when the theme attribute resolves, and otherwise keeps its previous value.
     * inactiveColor starts equal to activeColor and is then dimmed through the toolbar theme. The
     * transport buttons, title and time views take activeColor, while the shuffle and repeat
     * indicators start inactive until their update methods repaint them.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int adjustedColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
                activeColor  = adjustedColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the mode on the screen's playlist and on the service's, shuffling each when turning
     * shuffle on. The service's list is shuffled only if there is no screen playlist or
     * isSameOrder(playlist) is false. The choice is then stored under PLAYLIST_MODE and toasted
     * when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save preference value
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit updates the in-memory preferences before returning, so a loadShuffleMode
                // call right after, as in onClick, sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than by changing the
     * service's playlist object; the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save preference
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument;
     * dismissing with back or an outside tap calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this screen's
     * playlist; otherwise play shows. The buttons are looked up lazily because they come from the
     * inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Track index from the AutoPlayTrack extra, -1 for none; onServiceConnected or
     * refreshPlaylistView consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * A named preference file holding the shuffle and repeat settings, separate from
     * getPreferences, which stores the list position and playback state for this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev626263.app618122.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. Because getString supplies a default, repeatMode
     * stays null only when the preferences object is null, and only then are the playlist, service
     * and OFF fallbacks tried. A stored name that RepeatMode does not define makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            String repeatModeName = appPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode, keyed by PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            String shuffleModeName = appPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist also
     * its player state and current index. refreshPlaylistView scrolls back to listIndex. Nothing
     * is saved before onCreate has created the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    // Save current track and playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the manifest permission suffices, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio151458.this);
        } else {
            return true;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, a valid index with an item,
     * not a live stream, and for TYPE_RINGTONE a phone radio. The first failing check shows a
     * toast, most of them naming the sound type; passing every check starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio151458.this,
                    Audio151458.this.getString(R.string.unable_to_set_no_external_storage,
                            Audio151458.this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio151458.this,
                                Audio151458.this.getString(R.string.unable_to_set_live_stream,
                                        Audio151458.this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio151458.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setSoundIntent = new Intent(Audio151458.this, SetRingtoneService.class);
                        setSoundIntent.putExtra("com.mivorio.dev626263.app618122.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setSoundIntent.putExtra("com.mivorio.dev626263.app618122.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setSoundIntent.putExtra("com.mivorio.dev626263.app618122.SetRingtoneService.RINGTONE_TYPE", soundType);

                        Audio151458.this.startService(setSoundIntent);
                    }
                } else {
                    Toast.makeText(Audio151458.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio151458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Telephony is assumed when no TelephonyManager is returned; otherwise any phone type other
     * than NONE, such as GSM or CDMA, counts.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * True when the bound service's playlist isSameAs the screen's; the service receiver,
     * play/pause display, seek handling and prev/next routing all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return service != null &&
                playlist != null &&
                playlist.isSameAs(service.getPlaylist());
    }

    /**
     * False for null and for the URL that last failed a stream query, which makes onPrepareDialog
     * show the plain info instead of querying again.
     */
    private boolean isNewUrl(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadUrl);
    }

    /**
     * Called from the stream task's result callback and from onPrepareDialog, so the dialog work
     * is posted to the main-thread handler. With Shoutcast data the song title follows the item
     * title after a blank line, and a status block lists online state, current and unique
     * listeners, peak, maximum and bitrate; without it only the item title and description are
     * shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingItem = null;
        infoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // Identity comparison with ShoutcastInfo.empty(), the value onPrepareDialog
                    // passes for a URL that failed before.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // A streamStatus of 0 reads as offline and any other value as online.
                        trackInfoShoutcast =
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Show the information dialog
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Hands the manager, through its static setter, a playlist built from a builder that adds no
     * tracks here, with the path, load mode, current shuffle and repeat modes and owner class. The
     * EXPAND intent then names the four resource arrays, the JSON file and SAVE_AFTER_EXPANDING.
     * The reply arrives as PLAYLIST_EXPANDED or ERROR, and those branches stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio151458_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio151458.this);
        builder.path = "Audio151458/playlist_618122_626263_151458";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio151458_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio151458_track_files);
        expandIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio151458_track_titles);
        expandIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio151458_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio151458_track_types);
        expandIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", "Audio151458_playlist.json");
        expandIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshing();
    }

    /**
     * Attaches the adapter on first use and otherwise swaps its playlist, restarts the cache sync,
     * scrolls to the saved row and then handles any pending auto-play. Without a recycler view it
     * returns before any of this.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio151458));
        } else {
            TrackAdapter recyclerAdapter = (TrackAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }
        startCacheTask();

        // Scroll to the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Start playback if necessary
        if (playlist != null && service != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a paused session of this same playlist is not replaced; the request is
            // cleared in every case.
            boolean samePlaylist;

            // Play the requested track
            if (autoPlayTrack >= 0) {
                int track = autoPlayTrack;
                samePlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped()) {
                    playTrack(track);
                } else if (service.isPaused() && !samePlaylist) {
                    playTrack(track);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                samePlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped()) {
                    playTrack(0);
                } else if (service.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Passes the current playlist to the manager through its static setter, then asks it to write
     * the JSON file; PLAYLIST_SAVED confirms, and its branch in the receiver does nothing.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.action.SAVE", null,
                this, Audio151458_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", "Audio151458_playlist.json");
        Audio151458_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Brings the cache states of the playlist's tracks up to date, once there are both a playlist
     * and the cache service.
     */
    private void startCacheTask() {
        if (playlist == null || cacheService == null) {
            return;
        }
        // Cancelling the previous task makes its loop stop at the next isCancelled check and its
        // onPostExecute skip the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Sends maxAgeMillis as the MAX_AGE_MILLISECS extra with the file name; the result comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.action.LOAD", null,
                this, Audio151458_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", "Audio151458_playlist.json");
        loadIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Expands the refresh item's action view if the menu exists already; otherwise the request is
     * recorded in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshing() {
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
     * mode reset the drawable and tint it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateControls() {
        // Update the progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Two outcomes: with the service on this playlist the bar is enabled, synced from the
        // prepared service and given a seek listener; otherwise everything is disabled, zeroed and
        // the title shows no_track.
        if (seekBar != null) {
            if (service != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units as getCurrentPosition.
                    seekBar.setMax(service.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, nothing was recorded, or no_track is showing, so a live status
                    // message from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int currentPosition = service.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = service.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.formatTime(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress poller while the service is playing.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the poller and receivers
                        // report fromUser false and are ignored. A drag while another playlist
                        // plays moves only the label.
                        if (fromUser && service != null) {
                            if (isPlayingPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                        // Ignore
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                        // Ignore
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int displayRotation = -1;

    /**
     * Row tap from TrackAdapter; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current, hands the playlist to the service and sends a play intent for that
     * index. When the adapter has no item at the index or the service is not bound, only the
     * current index changes.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        TrackAdapter recyclerAdapter = (TrackAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, so an index the adapter
        // cannot resolve stops the play request.
        AudioItem item = recyclerAdapter != null ? recyclerAdapter.getItem(playlistIndex) : null;
        if (item != null && service != null) {
            // Update playlist
            service.setPlaylist(playlist);
            service.retryCount = 0;
            service.setResumePending(false);

            // Post an intent to start playing at our list selection
            Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra("com.mivorio.dev626263.app618122.extra.TRACK_INDEX", playlistIndex);
            startService(playIntent);

            // Look up the title view again on the next update
            titleView = null;

            // A service reference kept after the binding was lost leads to a fresh bind with the
            // play intent; onServiceConnected then refreshes the controls and any auto-play.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update controls
                updateControls();
            }
        }
    }

    /**
     * Dispatches on view id. Play resends the playlist and the current index, or 0 without a
     * playlist. Prev and next go to the service when it plays this playlist and otherwise only
     * move the local current index and redraw. Shuffle toggles between two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (service != null) {
                // Make sure the playlist is set
                service.setPlaylist(playlist);
                service.retryCount = 0;
                Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                playIntent.putExtra("com.mivorio.dev626263.app618122.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                Intent pauseIntent = new Intent(service.getPauseAction(),
                        null, this, service.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                Intent stopIntent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Routing by isPlayingPlaylist keeps the service from stepping through a playlist
            // other than the one it plays.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(service.getPreviousAction(),
                        null, this, service.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(service.getNextAction(),
                        null, this, service.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The stored preference, not the playlist field, decides the next mode, so the toggle
            // works before any playlist exists.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up once; after that it stops the blinker
     * and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates each managed dialog once; their content is filled in onPrepareDialog every time they
     * are shown. The info dialog's inflated view is kept in trackInfoView for that purpose.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the metadata task, clears the pending
                // item and removes the dialog so the next request builds a fresh one; with no task
                // running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * OFF shows the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
     * ALL_TRACKS the plain icon in activeColor, and any other mode falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(Audio151458.this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up lazily and kept, since the blinker and stopBlinking work on the same
     * field.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so the saved instance
     * state and the receivers see the latest title.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Collapses the refresh action view if the menu exists and cancels any request still waiting
     * for the menu.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151458_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.AdPosition.CONTENT);
    }

    /**
     * Handles the write-settings page: with the grant given and a request parked, it continues to
     * the storage-permission step; without the grant the parked request is dropped. The result
     * code is not read, since the outcome is taken from canWriteSettings; other request codes go
     * straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check result of write settings permission
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request, explains with a confirm dialog and, on OK, opens the system
     * write-settings page for this package with WRITE_SETTINGS_CODE. onActivityResult resumes with
     * the parked type and index.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI scopes the settings page to this application's
                                // package.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev626263.app618122"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request codes 1 to 3 are the sound types sent by applySoundWithPermission; a grant calls
     * setAsSound with the parked pendingTrackIndex. A denial or an empty result array does
     * nothing, and the parked fields are cleared afterwards for every request code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Names the three RingtoneManager types that setAsSound uses; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Binds the services and registers the three local receivers. Each step is skipped if
     * already done, so repeated starts do not double-register. onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // playerType is refreshed here, but each intent built in this method passes player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if necessary
        if (!serviceBound && !serviceBinding) {
            // serviceBinding marks a bind in flight, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev626263.app618122.audio.action.START", null, this,
                    AudioService.class);

            // Set the player type
            playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only after the cache service connects.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev626263.app618122.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // broadcastManager is created in onCreate, which runs before onStart.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app618122.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app618122.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app618122.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app618122.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app618122.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev626263.app618122.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev626263.app618122.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev626263.app618122.Audio151458.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Update the audio UI controls
        updateControls();
    }

    /**
     * Saves the pending info request, the failed URL, the dialog flag and scroll offset, the info
     * texts, the refresh flags and the title so onCreate can rebuild the same state after
     * recreation. The scroll offset is read from the live ScrollView only while the info dialog
     * shows; otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist unless isSaving reports the manager busy. It then cancels the cache sync,
     * unbinds, and removes receivers in the reverse of onStart.
     */
    @Override
    protected void onStop() {
        // The playlist is written back only for expandable playlists and only when the manager is
        // not already saving.
        super.onStop();
        if (playlistExpandable && !Audio151458_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also a bind that was asked for but has not connected yet is released.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups fetch them from the current layout.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds the retained object; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Set by each bindService call and cleared only in onStop, not on connect, so serviceBound ||
     * serviceBinding means a binding exists or is pending.
     */
    private boolean serviceBinding = false;

    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores saved state,
     * then obtains a playlist. If the manager is already loading it waits for the broadcast;
     * otherwise an expandable playlist is loaded from the saved file and a fixed one is built from
     * the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoInitialized = false;

        setToolbarTitle(R.string.Audio151458_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id set in its own layout file rather than
            // taking one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            boolean inflated = musicControlsStub.inflate() != null;
            if (!inflated) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup recyclerView view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Setup layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = ActivityIdResolver.getAppId(this);
        }
        // Restores everything onSaveInstanceState wrote; the track info dialog itself is recreated
        // by the managed-dialog machinery and filled from these fields.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending request sets trackInfoInitialized, which forces the playlist load
            // below to use a maximum age of 0.
            if (pendingItem != null) {
                trackInfoInitialized = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra asks to start that index once a playlist and the service
            // exist; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is mid-load no new request is made: on a fresh start the expandable
        // and refresh flags are recomputed, and the spinner restarts if the manager is expanding.
        if (Audio151458_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(Audio151458.this,
                        R.array.Audio151458_track_types, R.array.Audio151458_track_files);
            }
            if (Audio151458_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio151458_track_types, R.array.Audio151458_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The default maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; it
                // drops to 0 while the info dialog is showing or an info request was pending.
                long maxAgeMillis = showingTrackInfo ? 0L : 24L * 60L * 60L * 1000L;
                if (trackInfoInitialized) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Fixed playlists are built synchronously from the four resource arrays and shown
                // at once, with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio151458.this);
                builder.path = "Audio151458/playlist_618122_626263_151458";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio151458_track_files, R.array.Audio151458_track_titles,
                        R.array.Audio151458_track_descriptions, R.array.Audio151458_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Set the media controller buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.AdPosition.CONTENT);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default toolbar colors
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is kept only when shareMenuEnabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now
     * that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share button
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the list position and re-expands from resources. Share prefers the prepared
     * service's now-playing text plus the current URI when shareable, then the playlist's current
     * item, then the app name. The shuffle entries do not set consumed, and the repeat entries set
     * it only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();

                // Expand the playlist again
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share: {
                // Share current track
                String shareText = "";
                // Service text is used only when it is non-empty and not the no_track message; the
                // shareable URI is appended even when that text was rejected.
                if (service != null && service.isPrepared()) {
                    String trackTitle = service.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = ActivityIdResolver.getAppName(Audio151458.this, Audio151458.this.appId);
                    shareText = getString(R.string.listening_to, shareText);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            default:
                break;
        }

        // Items that were not consumed fall through to the superclass.
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps listIndex current for the next refreshPlaylistView.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable playlist, the manager's stored status decides: EXPANDED
        // re-expands from resources, SAVED reloads the file with DateUtils.DAY_IN_MILLIS as the
        // maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio151458_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared; repeat falls back to the off entry for any mode other than ALL_TRACKS or
     * ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog it fills the title, using track_has_no_title when empty, and shows
     * artist, album, year, Shoutcast and description each with its heading and divider only when
     * its text is non-empty. For the progress dialog it starts the metadata lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitleView.setText(text);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the
                        // ScrollView has measured its content; it is applied only when the
                        // description section shows.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (dialogId == PROGRESS_DIALOG) {
            // Live streams get a Shoutcast query unless the URL failed before; bundled assets and
            // other items get their tags read. With no pending item the dialog is just removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                final boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    // Only query Shoutcast information for a URL that has not failed before
                    boolean needsToCheck = isNewUrl(item.uri);
                    // A URL that failed before skips the network query and shows the item's own
                    // title and description.
                    if (!needsToCheck) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        // Get Shoutcast information
                        pendingItem = item;
                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            @Override
                            public void onResult(String fromUri, String station, int port, final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            // Remembers the failing URL so the next request skips the query, then
                            // shows the title and description with no Shoutcast block.
                            @Override
                            public void onError(String fromUri, IOException e) {
                                lastBadUrl = item.uri;
                                pendingItem = null;
                                infoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;

                                            // Show the information dialog
                                            trackScrollReset();
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    pendingItem = item;
                    FileInfoTask.Callback callback = new FileInfoTask.Callback() {
                        // Builds the dialog from tag-map keys: track and artist, album and year
                        // fill their own sections, while encoder and stream details are appended
                        // to the description.
                        @Override
                        public void onResult(String fromUri, final Map<String, String> metadata) {
                            pendingItem = null;
                            infoTask = null;
                            if (handler != null) {
                                // A non-blank track tag joins the title as " - <track>"; for
                                // example title "Intro" with track "3" shows "Intro - 3".
                                String track = metadata.get("track");
                                if (track != null && track.trim().length() > 0) {
                                    track = " - " + track;
                                } else {
                                    track = "";
                                }
                                String lineSeparator = System.getProperty("line.separator");
                                String encodedBy = metadata.get("encoded_by");
                                String genre = metadata.get("genre");
                                String bitrate = metadata.get("bit_rate");
                                String samplingRate = metadata.get("sample_rate");
                                String metaComment = metadata.get("comment");
                                String encoder = metadata.get("encoder");
                                String encoding = metadata.get("encoding");
                                // Tags are appended to item.description itself, once, so the item
                                // keeps them after the dialog closes. Encoded-by and comment start
                                // after a blank line, and the rest follow on new lines.
                                String tags = "";
                                if (encodedBy != null && encodedBy.trim().length() > 0) {
                                    tags += lineSeparator + lineSeparator +
                                            getString(R.string.metadata_encoded_by, encodedBy);
                                }
                                if (genre != null && genre.trim().length() > 0) {
                                    tags += lineSeparator +
                                            getString(R.string.metadata_genre, genre);
                                }
                                if (bitrate != null && bitrate.trim().length() > 0) {
                                    tags += lineSeparator +
                                            getString(R.string.metadata_bitrate, bitrate);
                                }
                                if (samplingRate != null && samplingRate.trim().length() > 0) {
                                    tags += lineSeparator +
                                            getString(R.string.metadata_sampling_rate, samplingRate);
                                }
                                if (metaComment != null && metaComment.trim().length() > 0) {
                                    tags += lineSeparator + lineSeparator +
                                            getString(R.string.metadata_comment, metaComment);
                                }
                                if (encoder != null && encoder.trim().length() > 0) {
                                    tags += lineSeparator +
                                            getString(R.string.metadata_encoder, encoder);
                                }
                                if (encoding != null && encoding.trim().length() > 0) {
                                    tags += lineSeparator +
                                            getString(R.string.metadata_encoding, encoding);
                                }
                                // The endsWith check keeps a second lookup of the same item from
                                // appending the same tags again. With no tags at all, tags is the
                                // empty string, endsWith("") is true, and the description is left
                                // unchanged.
                                if (!item.description.endsWith(tags)) {
                                    item.description += tags;
                                }
                                final String trackSuffix = track;
                                final String description = item.description;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        trackInfoShoutcast = "";
                                        trackInfoTitle = item.title + trackSuffix;
                                        trackInfoArtist = metadata.get("artist");
                                        trackInfoAlbum = metadata.get("album");
                                        trackInfoYear = metadata.get("year");
                                        trackInfoDescription = description;

                                        // Show the information dialog
                                        trackScrollReset();
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String fromUri, final IOException e) {
                            pendingItem = null;
                            infoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        trackInfoShoutcast = "";
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription =
                                                getString(R.string.error_unable_to_get_track_information) +
                                                        System.getProperty("line.separator") +
                                                        e.getMessage();

                                        // Show the information dialog
                                        trackScrollReset();
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are opened through AssetManager, prefixed with the playlist
                    // folder when one is set; for example folder "music" and uri "a.mp3" open
                    // "music/a.mp3". If openFd throws, the plain title and description are shown.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String trackFileName = item.uri;
                            String baseFolder = playlist.folder;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                trackFileName = baseFolder + "/" + trackFileName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        trackInfoShoutcast = "";
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;

                                        // Show the information dialog
                                        trackScrollReset();
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are read from their URI by FileInfoTask, sharing
                        // the same callback as the asset path.
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item, so there is nothing to look up and the progress dialog is
                // removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called before each fresh info dialog so it opens at the top rather than at a previous
     * offset.
     */
    void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * Cancels any metadata task and drops the service reference; the binding itself was released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * A bgColor of -1 leaves the control strip's background alone. The text colour, -1 or real,
     * goes to applyToolbarColors, and the shuffle and repeat icons are repainted with the new
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Background pass over the playlist that repairs cache records and sets per-track playback
     * states, returning whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio151458 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // When caching is not allowed, each fileExists check below comes out false, so
                // pinned records lose their pin and DOWNLOADED records are reset to NONE.
                boolean cachingEnabled = ConnectivityChecker.canUseCache();
                boolean autoDownload = ConnectivityChecker.canAutoDownload();

                // With a bound service the loop also tracks playback state; without one it only
                // checks cached files.
                if (activity.service != null) {
                    // Update status as needed
                    AudioItem serviceItem;
                    // When the service plays another playlist, serviceItem is AudioItem.empty(),
                    // and isPlaying is computed against that empty item.
                    boolean playlistMatch = activity.playlist.isSameAs(activity.service.getPlaylist());
                    if (playlistMatch) {
                        serviceItem = activity.service.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.isSameAs(serviceItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record with the cached flag set but no file keeps its entry
                                // and loses the flag. A DOWNLOADED record without the flag is
                                // flagged when its file exists and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean fileExists = cachingEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        // Have pinned entry, but no file -- mark as no longer pinned
                                        activity.cacheService.setCacheFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        // Can be cleaned up now
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items that are cacheable and not live are re-enqueued
                                // when auto-download is allowed. A PLAYING or STREAMING record on
                                // a row that is not the service's current one is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream()) {
                                        // Queue up any downloads
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistMatch || !isPlaying)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row then gets STREAMING, PLAYING or PAUSED
                            // from the service's state; any other service state leaves the record
                            // as it was.
                            if (playlistMatch && isPlaying) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreamingCurrent()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: only check the cached files
                    int n = activity.playlist.size();
                    // Same file checks as the service branch, without touching playback states.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = cachingEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    // Have pinned entry, but no file -- mark as no longer pinned
                                    if (!fileExists) {
                                        activity.cacheService.setCacheFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        // Can be cleaned up now
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
