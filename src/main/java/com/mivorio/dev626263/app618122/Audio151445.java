/*
 * Runs one audio playlist screen: it builds the track list or gets it from
 * Audio151445_PlaylistManager, shows it in a RecyclerView through TrackAdapter, and drives a bound
 * AudioService by starting it with play, pause, stop, skip and seek actions. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes these steps. Playback state comes back through AudioServiceReceiver, which updates the
 * seek bar, time labels, title and play/pause buttons, while PlaylistManagerReceiver swaps in
 * playlists that were loaded or expanded and hands them to the service. Track context menu entries
 * lead to sharing, a track info dialog filled by background metadata tasks, and a permission chain
 * that ends in setting a ringtone, notification or alarm sound. Shuffle and repeat modes are kept
 * in a shared preferences file and copied onto both the activity's and the service's playlist.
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
import android.support.v7.app.AlertDialog;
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
import java.util.Collections;
import java.util.Map;

public class Audio151445
	extends MivorioActivity
	implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextMenuListener
{
	/**
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
	 * progress dialog is shown first and starts the metadata fetch, and its result replaces it
	 * with the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO= 2;
	private static final int DIALOG_GETTING_TRACK_DATA= 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * sound change that was waiting for that permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS= 50;
	/**
	 * Key in this activity's own preferences for the first fully visible list row;
	 * savePlaylistState writes it and setupPlaylistList scrolls back to it.
	 */
	private static final String PREFS_SCROLL_POS= "listIndex";

	// App Id - For keeping cached settings from other apps separate
	int appId= -1;
	/**
	 * Display rotation taken in onCreate.
	 */
	private int lastRotation= -1;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance, which the framework calls when the
	 * activity is being recreated for a configuration change, and reset to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever comes
	 * first of the service connecting and setupPlaylistList consumes it and puts it back to -1, so
	 * the track is started at most once per launch.
	 */
	private int autoPlayTrack= -1;

	// Analytics
	private static String analyticsEventName()
	{
		// Lower-cases the constant on each call, giving "audio_event".
		return("Audio".toLowerCase() + "_event");
	} // analyticsEventName

	// Parent checker
	private static boolean defaultFlag= true;
	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityChecker parentChecker= new MivorioActivity.ActivityChecker();

	// Color for items on toolbars, etc. based on theme chooser
	private int toolbarColor;
	/**
	 * activeColor and inactiveColor start equal and are recomputed by applyThemeColors in onCreate
	 * and again when a toolbar swatch arrives; the shuffle and repeat icons use active for an
	 * enabled mode and inactive for a disabled one.
	 */
	private int activeColor= -536870913 /* 0xdfffffff */;
	private int inactiveColor= -536870913 /* 0xdfffffff */;

	// Toggles
	private boolean serviceBound= false;
	/**
	 * bindRequested is true from the call to bindService until onStop, so onStart does not bind a
	 * second time while a connection is pending; serviceBound only turns true inside
	 * onServiceConnected.
	 */
	private boolean bindRequested= false;

	/**
	 * Switches for the track context menu; each one gates both adding its entry in
	 * onCreateTrackContextMenu and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneEnabled= true;
	private boolean notificationEnabled= true;
	private boolean alarmEnabled= true;
	private boolean shareEnabled= true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean showShareItem= true;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop, so a null field means the receiver is not
	 * registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Use for registering and unregistering BroadcastReceivers
	 */
	private LocalBroadcastManager broadcastManager;

	// User interface items
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * needRefresh decides whether the refresh menu item is kept. progressPending records a request
	 * to show refresh progress made before the menu item existed; onCreateOptionsMenu applies it
	 * once the item is found. Both are carried across recreation in the saved state.
	 */
	private boolean needRefresh;
	private boolean progressPending;
	/**
	 * Only non-null while the options menu holds a refresh item; showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView statusTextView;
	private TextView currentTimeTextView;
	private TextView totalTimeTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused by showToast, so a new mode message replaces the text of the previous one
	 * instead of queueing behind it.
	 */
	private Toast toast= null;

	// Information we need to remember between calls to onCreateDialog and onPrepareDialog
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the track info dialog between onCreateDialog and
	 * onPrepareDialog; onSaveInstanceState stores them and onCreate reads them back, so after
	 * recreation the dialog reopens with the same contents and scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog is up; it is saved as a
	 * parcelable so onCreate can tell that a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when a result is shown.
	 */
	BaseInfoTask metadataTask;
	/**
	 * Address of the last stream whose server query failed; isNewUrl compares against it so that
	 * stream is not queried again. It is written from a task callback, hence volatile.
	 */
	volatile String lastBadUrl;

	// Cache service
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects; cacheBound tells onStart and onStop whether a binding is
	 * live.
	 */
	private AudioCacheService cacheService;
	private CacheEventListener cacheListener;

	/**
	 * Set by audioConnection and cleared in onDestroy; most handlers check it for null before
	 * building service intents from its action getters.
	 */
	private AudioService audioService;

	/**
	 * The currently active playlist
	 */
	private Playlist playlist;
	/**
	 * True when the track resources say the list can be expanded; the playlist then comes from
	 * Audio151445_PlaylistManager through broadcasts and is saved on stop, otherwise onCreate
	 * builds it directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist setup starts track 0; onCreate sets it
	 * false and each consumer clears it after use.
	 */
	private boolean restorePending;

	/**
	 * Last title given to setTrackTitle; other code compares it with the no_track string to decide
	 * whether the title may be replaced, and it is kept across recreation.
	 */
	private String statusText;

	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	PlayerType playerType= PlayerType.STREAM;

	/**
	 * The state of the current permission requests
	 */
	private int permissionRequestCode= -1;
	/**
	 * permissionRequestCode holds the setting type (1 ringtone, 2 notification, 3 alarm) and
	 * permissionTrackIndex the track; -1 in both means no request is in flight, and each dialog
	 * button, cancel and result path puts them back to -1.
	 */
	private int permissionTrackIndex= -1;

	/**
	 * At most one cache task runs: startCacheTask cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	PlaylistCacheTask cacheTask;

	private ServiceConnection audioConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is the app's LocalBinder, whose serviceReference yields the service
			// object; the cast expects an AudioService on this connection.
			audioService= (AudioService)((LocalBinder)service).serviceReference.get();
			serviceBound= true;
			// Refreshes the controls first so position and duration show before the playlists are
			// reconciled below.
			refreshPlayerUi();
			// A service paused on this playlist gets the blinking time label, as the Paused
			// broadcast would give it.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					startTimeBlink();
				}
			}

			// Reconciles playlists: a service with no or an empty playlist adopts the activity's,
			// while one holding the same playlist (isSameAs) makes the activity switch to the
			// service's instance so both share one current index and order, and the adapter is
			// pointed at it. A service holding a different playlist is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist= audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					// Retry count and pending resume are reset whenever the service gets or keeps
					// this playlist, as the other places that start playback do.
					audioService.retryCount= 0;
					audioService.setResumePending(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service's copy of the playlist
						playlist= servicePlaylist;
						audioService.retryCount= 0;
						audioService.setResumePending(false);

						TrackAdapter adapter= (TrackAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto-play from the intent wins over a restore. With AutoPlayTrack 3,
				// playTrack(3) runs, autoPlayTrack returns to -1 and restorePending becomes false,
				// so the restore branch cannot also start track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack= -1;
					restorePending= false;
				}
				else if (restorePending)
				{
					playTrack(0);
					restorePending= false;
				}
			}

			// Mode icons are drawn once the service is known.
			updateModeIcons();
		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService field keeps its reference until
			// onDestroy.
			serviceBound= false;
		} // onServiceDisconnected
	}; // audioConnection

	/**
	 * Used to bind to our cache service
	 */
	private ServiceConnection cacheConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same LocalBinder pattern as the audio connection, giving the AudioCacheService.
			cacheService= (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheBound= true;

			// Selects the shared cache file, then merges this activity's own cache file into it
			// and deletes that file; with the service ready, startCacheTask can reconcile the
			// playlist's cache states if a playlist is already present.
			cacheService.selectCache("audio_cache.dat");

			// Make sure we have the cache merged
			cacheService.mergeAndDelete("Audio151445_cache.dat");
			startCacheTask();
		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound= false;
			// The listener belongs to the lost connection and is dropped with it.
			cacheListener= null;
		} // onServiceDisconnected
	}; // cacheConnection

	// Blinks the current time while playback is paused
	private boolean timeBlinkOn= false;
	/**
	 * Each run flips the current time label between visible and invisible; stopTimeBlink stops the
	 * Blinker and leaves the label visible.
	 */
	private Blinker timeBlink= new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeTextView != null)
			{
				if (timeBlinkOn)
				{
					currentTimeTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeTextView.setVisibility(View.INVISIBLE);
				}

				// timeBlinkOn holds the state to apply on the next run, so successive runs
				// alternate.
				timeBlinkOn= !timeBlinkOn;
			}
		}
	}); // timeBlink

	/**
	 * Used to update the playback position progress bar
	 */
	private final Handler handler= new Handler();
	/**
	 * Polls the service's position once a second and reposts itself only while the service reports
	 * playing, so a pause or stop ends the loop and refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater= new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar == null)
			{
				return;
			}

			// getCurrentPosition returns -1 when there is no position; the label then shows 0:00.
			int pos= audioService.getCurrentPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormat.formatTime(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			// Don't keep running if we're not playing
			if (audioService.isPlaying())
			{
				// Posted on the seek bar's view, so the loop needs the seek bar captured by
				// refreshPlayerUi; onStop sets it to null, which ends the loop at the next run.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} // run
	}; // progressUpdater

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
	 * onReceive changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if (!"com.mivorio.dev626263.app618122.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev626263.app618122.SetRingtoneService.ERROR".equals(action);
			}
		} // onReceive
	}

	/**
	 * Receives status messages from our music service and updates the UI
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();

			// Broadcasts are dropped unless the service is playing this activity's playlist, so
			// playback of another playlist does not move this screen's controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev626263.app618122.broadcast.STATE_CHANGED".equals(action))
			{
				String stateType= intent.getStringExtra("com.mivorio.dev626263.app618122.extra.STATE");
				intent.getIntExtra("com.mivorio.dev626263.app618122.extra.PLAYER_TYPE", 0);

				// valueOf needs the extra to be the exact name of a PlayerState; an unknown name
				// throws IllegalArgumentException and a missing extra throws NullPointerException.
				AudioService.PlayerState state= AudioService.PlayerState.valueOf(stateType);

				switch (state)
				{
					// While preparing the pause button is already shown and the position goes back
					// to 0:00, before any duration is known.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					} // Preparing

					// The title is blanked unless it already shows the no_track text, so that
					// message stays in place after a stop.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					// A full refresh picks up the new duration and restarts progressUpdater.
					case Playing:
					{
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					} // Playing

					// Paused keeps the play button and starts the blinking time label.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}

					default:
					{
						break;
					}
				} // switch

				// Every state change redraws the list so rows can show the current track's new
				// state.
				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// The position extra is in the same unit as the seek bar maximum, which
			// refreshPlayerUi sets from getDuration, and TimeFormat formats it for the label.
			if ("com.mivorio.dev626263.app618122.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek bar
				if (seekBar != null)
				{
					int pos= intent.getIntExtra("com.mivorio.dev626263.app618122.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.formatTime(pos));
				}
				return;
			} // POSITION_CHANGED

			if ("com.mivorio.dev626263.app618122.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle= intent.getStringExtra("com.mivorio.dev626263.app618122.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped, unless no_track is showing, which matches the Stopped case above.
				if ((trackTitle == null) || (trackTitle.length() == 0))
				{
					trackTitle= getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlayerState.Stopped)
						{
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								trackTitle= "";
							}
						}
					}
				}

				setTrackTitle(trackTitle);
				return;
			} // NOW_PLAYING_TEXT_CHANGED

			if ("com.mivorio.dev626263.app618122.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev626263.app618122.broadcast.ERROR".equals(action))
			{
				// Error playing stream
				String errTitle= intent.getStringExtra("com.mivorio.dev626263.app618122.extra.ERROR_MESSAGE");
				// The service's error message replaces the title; a missing message leaves the
				// title as it was.
				if (errTitle != null)
				{
					setTrackTitle(errTitle);
				}
			} // ERROR
		}
	} // AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	} // setContentView

	/**
	 * Handles the control strip buttons; each branch either sends an action intent to the bound
	 * service or changes the local playlist and mode settings.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id= view.getId();
		if (id == R.id.play)
		{
			// Play hands the activity's playlist to the service and asks it to play the playlist's
			// current index, or index 0 when there is no playlist; nothing happens before the
			// service is bound.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount= 0;
				Intent playIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev626263.app618122.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// If the service is playing this playlist it moves to the previous track itself;
			// otherwise only the local playlist's index moves and the list redraws, so a later
			// play starts from there. Without a playlist a toast is shown.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			// Same three-way choice as previous, advancing with the MANUAL reason.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any other stored mode
			// goes to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
			// a toast for each step.
			Playlist.RepeatMode repeatMode= getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			} // switch
		}
	} // onClick

	/**
	 * Dispatches track context menu entries; most cases return true once acted on, and a disabled
	 * or unusable entry breaks out to the final return, which still reports the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateTrackContextMenu adds each entry with the track index as item id and the action as group
		// id. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Groups 11–19 are
		// download, cancel, play, pause, stop, restart and delete-cached.
		int which= item.getItemId();
		// An item id of -1 is not one of the track entries added by onCreateTrackContextMenu, so
		// it goes to the base class.
		if (which == -1)
		{
			return super.onContextItemSelected(item);
		}

		int type= item.getGroupId();
		switch (type)
		{
			case 1:
			{
				// A disabled feature breaks out and is consumed without action.
				if (!ringtoneEnabled)
				{
					break;
				}
				// Set for phone ringtone
				if (canWriteSettings())
				{
					// Below API 23 canWriteSettings is true and the request goes straight on to
					// the storage permission step; otherwise the user is first asked to open the
					// system write-settings screen, and onActivityResult resumes from the stored
					// type and track.
					setSoundWithPermission(1, which);
					return(true);
				}
				requestWriteSettingsPermission(1, which);
				return(true);
			}

			case 2:
			{
				if (!notificationEnabled)
				{
					break;
				}

				if (canWriteSettings())
				{
					setSoundWithPermission(2, which);
					return(true);
				}

				requestWriteSettingsPermission(2, which);
				return(true);
			}

			case 3:
			{
				if (!alarmEnabled)
				{
					break;
				}

				if (canWriteSettings())
				{
					setSoundWithPermission(3, which);
					return(true);
				}

				requestWriteSettingsPermission(3, which);
				return(true);
			}

			case 4:
			{
				if (!shareEnabled)
				{
					break;
				}

				Intent shareIntent= null;

				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					// which is the track index; getItem may return null, which shows the
					// could-not-get-item toast.
					AudioItem track= playlist.getItem(which);
					if (track != null)
					{
						String shareText= nowPlayingText(track);
						if (shareText.length() == 0)
						{
							shareText= getString(R.string.listening_to, ActivityIdResolver.getAppName(
								Audio151445.this, appId));
						}

						shareIntent= new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
					return(true);
				}
				break;
			} // share

			// Track info only records the track and shows the progress dialog; the fetch itself
			// starts in onPrepareDialog when that dialog is prepared.
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					AudioItem track= playlist.getItem(which);
					if (track != null)
					{
						track.type.isLiveStream();
						pendingItem= track;
						showDialog(DIALOG_GETTING_TRACK_DATA);
					}
				}
				return(true);
			} // track info

			// Download and play builds a play PendingIntent that the cache service receives with
			// AUTOPLAY set. The play intent carries the track index, playlist id, manager prefix,
			// title when present, and a PendingIntent for loading Audio151445_playlist.json. Live
			// streams and tracks that are not cacheable are skipped.
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					AudioItem track= playlist.getItem(which);
					if ((track != null) && track.isCacheable() && !track.type.isLiveStream())
					{
						// PendingIntent matching ignores extras, so each PendingIntent gets a
						// fresh request code from PendingIntentIds; with flags 0 a matching
						// existing one would otherwise be returned with its old extras.
						int requestCode= PendingIntentIds.nextCode();
						Playlist currentPlaylist= playlist;
						String title= track.title;
						Intent playIntent= new Intent("com.mivorio.dev626263.app618122.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev626263.app618122.extra.TRACK_INDEX", which);
						playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYLIST_MANAGER_PREFIX",
							Audio151445_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev626263.app618122.extra.TITLE", title);
						}
						Intent loadIntent= Audio151445_PlaylistManager.createLoadIntent(this,
							"Audio151445_playlist.json");
						playIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, PendingIntentIds.nextCode(), loadIntent, 0));
						PendingIntent playPendingIntent= PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return(true);
						}

						// A bound cache service is called directly; otherwise the same request
						// goes to AudioCacheService as a DOWNLOAD intent with the AUTOPLAY extras.
						if (cacheService != null)
						{
							cacheService.download(track.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent cacheIntent= new Intent("com.mivorio.dev626263.app618122.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY_INTENT",
								playPendingIntent);
							startService(cacheIntent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
						return(true);
					}
				}
				break;
			} // download and play

			// Download only queues the file, with AUTOPLAY false when the request goes by intent.
			case 12:
			{
				// Download
				if (playlist != null)
				{
					AudioItem track= playlist.getItem(which);
					if ((track != null) && track.isCacheable() && !track.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(track.uri);
							return(true);
						}
						Intent cacheIntent= new Intent("com.mivorio.dev626263.app618122.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", track.uri);
						cacheIntent.putExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return(true);
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the entry is consumed with no
			// effect.
			case 13:
			{
				// Cancel download
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem track= playlist.getItem(which);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
						return(true);
					}
				}
				break;
			}

			// Groups 14 and 15 both start the chosen track.
			case 14:
			case 15:
			{
				playTrack(which);

				analyticsEventName();
				getActivityTitleForAnalytics();

				return(true);
			}

			// Pause and stop act only when the chosen row is the service's current track within
			// this playlist; any other row is consumed with no effect.
			case 16:
			{
				// Pause
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrent= playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(which);
					if (isCurrent)
					{
						audioService.retryCount= 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return(true);
					}
				}
				break;
			}

			case 17:
			{
				// Stop
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrent= playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(which);
					if (isCurrent)
					{
						audioService.retryCount= 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return(true);
					}
				}
				break;
			}

			// Restart: if the row is the current track, the service seeks to 0 and the cached
			// position is reset; for another row only the cached position is reset. With no cache
			// service and a row that is not current, nothing changes.
			case 18:
			{
				// Restart from the beginning
				boolean doSave= false;
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(which))
					{
						audioService.retryCount= 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(which), 0);
						}
						doSave= true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUri(which), 0);
						doSave= true;
					}

					if (doSave)
					{
						RecyclerView.Adapter adapter= recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return(true);
					}
				}
				break;
			}

			// Delete goes to the bound cache service, or to AudioCacheService as a DELETE intent
			// when not bound.
			case 19:
			{
				// Delete cached file
				if (playlist != null)
				{
					AudioItem track= playlist.getItem(which);
					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(track.uri);
							return(true);
						}
						Intent cacheIntent= new Intent("com.mivorio.dev626263.app618122.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", track.uri);
						startService(cacheIntent);
						return(true);
					}
				}
				break;
			}

			default:
			{
				return(super.onContextItemSelected(item));
			}
		} // switch

		// Reached after a break, so the entry counts as handled even when nothing was done.
		return(true);
	} // onContextItemSelected

	/**
	 * Adds track entries with the action as group id and the track index as item id, the pair
	 * onContextItemSelected reads back; this menu adds only groups 6, 1, 2, 3 and 4.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(trackIndex))
		{
			return;
		}

		AudioItem item= playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a device that reports a phone type, as isPhoneCapable checks.
		if (ringtoneEnabled && isPhoneCapable())
		{
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	} // onCreateTrackContextMenu

	private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the button id passed to
		// onClick.
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setMessage(text)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	} // showPermissionDialog

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen: if writing is now allowed, the stored type and
		// track go on to the storage permission step; if not, the request is cleared.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
				{
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode= -1;
				permissionTrackIndex= -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult

	@Override
	public void onTrackSelected(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		analyticsEventName();
		getActivityTitleForAnalytics();
	} // onTrackSelected

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	} // onBackPressed

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Audio");
	} // getActivityTypeForAnalytics

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio151445_activity_title));
	} // getActivityTitleForAnalytics

	/**
	 * Builds the screen: controls, list, restored dialog and title state, auto-play request and
	 * the playlist, which is either built here or requested from the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager= LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio151445_activity_title);

		// The music controls come from a stub; an inflated id of NO_ID lets the inflated root keep
		// the id from its own layout, which onToolbarSwatchReady looks up later.
		ViewStub stub= (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated= stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are also looked up lazily by updatePlayPauseButtons, so they are only filled in
		// here when still null.
		if (playButton == null)
		{
			playButton= (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton= (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton skipButton= (ImageButton)findViewById(R.id.prev);
		if (skipButton != null)
		{
			skipButton.setOnClickListener(this);
		}
		skipButton= (ImageButton)findViewById(R.id.next);
		if (skipButton != null)
		{
			skipButton.setOnClickListener(this);
		}

		skipButton= (ImageButton)findViewById(R.id.indicator_shuffle);
		if (skipButton != null)
		{
			skipButton.setOnClickListener(this);
		}

		skipButton= (ImageButton)findViewById(R.id.indicator_repeat);
		if (skipButton != null)
		{
			skipButton.setOnClickListener(this);
		}

		// Later code uses recyclerView without null checks, so the layout must contain this view.
		recyclerView= (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the app id
		if (appId == -1)
		{
			// The app id is resolved once and later used to name the app in share text.
			appId= ActivityIdResolver.getAppId(this);
		}

		boolean restoringTrackInfo;
		// A dialog that was showing, or a pending fetch, marks the track info as being restored;
		// that later drops the playlist load's maximum age to 0.
		if (savedInstanceState != null)
		{
			restoringTrackInfo= savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo= restoringTrackInfo;
			lastBadUrl= savedInstanceState.getString("LastBad7Html");
			pendingItem= savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo= true;
			}

			trackInfoTitle= savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY= savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText= savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable= savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // if restoring state
		else
		{
			restoringTrackInfo= false;
		}

		// Check for auto play
		final Intent intent= getIntent();
		if (intent != null)
		{
			autoPlayTrack= intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} // if we were given an intent

		restorePending= false;
		// If the manager is not already loading, an expandable playlist is requested from it and
		// arrives through PLAYLIST_LOADED, while a fixed playlist is built now from the resource
		// arrays and shown at once.
		if (!Audio151445_PlaylistManager.isLoading(this))
		{
			playlistExpandable= Playlist.isExpandable(this, R.array.Audio151445_track_types, R.array.Audio151445_track_files);

			if (playlistExpandable)
			{
				needRefresh= true;

				// The maximum age is one day normally and 0 when the track info dialog is shown or
				// being restored.
				long maxAge= ((!showingTrackInfo) && !restoringTrackInfo) ? (DateUtils.DAY_IN_MILLIS) : 0;
				requestPlaylistLoad(maxAge);
			} // if we can refresh
			else
			{
				// Make a playlist out of the current track list
				Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(this);
				// The same path is used by expandPlaylist, so both ways of building the playlist
				// describe the same list.
				builder.path= "Audio151445/playlist_618122_626263_151445";
				Playlist.PlaylistBuilder tracksBuilder= builder.addTracks(this, R.array.Audio151445_track_files,
					R.array.Audio151445_track_titles, R.array.Audio151445_track_descriptions,
					R.array.Audio151445_track_types);
				// Modes come from the shared mode preferences, so a rebuilt playlist keeps the
				// user's shuffle and repeat choice.
				tracksBuilder.loadMode= Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode= getShuffleMode();
				tracksBuilder.repeatMode= getRepeatMode();
				tracksBuilder.ownerClassName= getClass().getName();
				playlist= tracksBuilder.build();

				setupPlaylistList();
			} // else no refresh
		} // if not loading
		else
		{
			// The manager is already loading, for example when the activity is recreated mid-load;
			// the playlist will arrive through the receiver. On a fresh start needRefresh is
			// recomputed, and progress is shown while an expansion runs.
			if (null == savedInstanceState)
			{
				playlistExpandable=
					Playlist.isExpandable(this, R.array.Audio151445_track_types, R.array.Audio151445_track_files);
				needRefresh= playlistExpandable;
			}

			if (Audio151445_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Set the volume stream (Force the music stream)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// An ad is loaded into the content area, and again in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);

		// The rotation is recorded when a display is available.
		WindowManager wm= (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display= wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation= display.getRotation();
		}

		// Set the initial theme
		applyThemeColors(-1);
	} // onCreate

	/**
	 * Creates the two managed dialogs; the info dialog's OK and cancel both clear showingTrackInfo
	 * so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				AlertDialog.Builder builder= new AlertDialog.Builder(this);
				trackInfoView= LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo= false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo= false;
					}
				});
				return(builder.create());
			}

			case DIALOG_GETTING_TRACK_DATA:
			{
				// Cancelling the progress dialog stops the fetch and removes the dialog so it is
				// rebuilt and prepared again next time; this only happens while a task is running.
				ProgressDialog progress= new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask= null;
							pendingItem= null;
							removeDialog(DIALOG_GETTING_TRACK_DATA);
						}
					}
				});
				return(progress);
			}

			default:
			{
				return(super.onCreateDialog(id));
			}
		} // switch
	} // onCreateDialog

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareItem)
		{
			MenuItem shareItem= menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set, and a progress request made
		// before the menu existed is applied now that the item can be found.
		if (needRefresh)
		{
			refreshItem= menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem= null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	} // onCreateOptionsMenu

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
	} // onDelayedAdLoad

	/**
	 * Cancels any metadata fetch and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask= null;
		}
		pendingItem= null;

		audioService= null;

		super.onDestroy();
	} // onDestroy

	/**
	 * handled stays false for shuffle items and unknown ids, so the base class also sees those;
	 * processed is the value the base class returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled= false;
		boolean processed= true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled= true;
				break;
			} // R.id.goto_current_track

			// Refresh saves the scroll position and current track, then starts an expansion
			// through the playlist manager.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				handled= true;
				break;
			}

			case R.id.stop:
			{
				// Stop is sent only once the service is bound, but the item counts as handled
				// either way.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled= true;
				break;
			} // stop

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled= true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled= true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled= true;
				}
				break;
			}

			// Share text comes from the service's now-playing text plus the current item's address
			// when shareable, else from the local current track, else from the app name. With
			// title "Song" and a shareable address it becomes the listening_to text for "Song", a
			// space, then the address.
			case R.id.share:
			{
				String shareText= "";
				if ((audioService != null) && audioService.isPrepared())
				{
					String title= audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						shareText= getString(R.string.listening_to, title);
					}

					AudioItem currentItem= audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareableUrl())
					{
						if (shareText.length() > 0)
						{
							shareText+= " ";
						}
						shareText+= currentItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						shareText= nowPlayingText(playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0)
				{
					shareText= getString(R.string.listening_to,
						ActivityIdResolver.getAppName(Audio151445.this, appId));
				}

				Intent shareIntent= new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled= true;
				break;
			} // share

			default:
			{
				break;
			}
		}

		if (!handled)
		{
			processed= super.onOptionsItemSelected(item);
		}
		return(processed);
	} // onOptionsItemSelected

	/**
	 * Saves the scroll position and current track each time the screen is paused, and clears
	 * configChanging.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		configChanging= false;
	} // onPause

	/**
	 * Fills the track info dialog from the trackInfo fields, or starts the metadata fetch for the
	 * progress dialog; it runs each time a managed dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// The view is null when the dialog was not created by this instance, and nothing is
			// filled unless the dialog is meant to show.
			if (!showingTrackInfo || (null == trackInfoView))
			{
				return;
			}

			TextView descriptionTextView;
			TextView textView;
			View dividerView;
			View headingView;

			textView= (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				String titleText= getString(R.string.track_has_no_title);
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				{
					titleText= trackInfoTitle;
				}
				textView.setText(titleText);
			}

			headingView= trackInfoView.findViewById(R.id.artist_heading);
			dividerView= trackInfoView.findViewById(R.id.artist_line);
			textView= (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each optional field shows its heading, divider and text together when the value is
			// non-empty, and hides all three with GONE otherwise; album, year, server info and
			// description follow the same pattern.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			headingView= trackInfoView.findViewById(R.id.album_heading);
			dividerView= trackInfoView.findViewById(R.id.album_line);
			textView= (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			headingView= trackInfoView.findViewById(R.id.year_heading);
			dividerView= trackInfoView.findViewById(R.id.year_line);
			textView= (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			headingView= trackInfoView.findViewById(R.id.shoutcast_heading);
			dividerView= trackInfoView.findViewById(R.id.shoutcast_line);
			textView= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			headingView= trackInfoView.findViewById(R.id.description_heading);
			dividerView= trackInfoView.findViewById(R.id.description_line);
			descriptionTextView= (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// If we restored the dialog, make sure that we scroll it down to
					// the same place
					ScrollView scrollView= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after layout, when the text's height is
					// known; trackInfoScrollY is 0 for a new dialog and the saved offset after
					// recreation.
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setVisibility(View.GONE);
				}
			}

			return;
		} // DIALOG_TRACK_INFO
		else if (id == DIALOG_GETTING_TRACK_DATA)
		{
			// Launches the fetch for pendingItem; each callback path ends with the progress dialog
			// removed and the info dialog shown.
			final AudioItem item= pendingItem;
			if (item != null)
			{
				// A live stream's server is queried once per address; the address that last failed
				// gets empty info at once.
				if (item.type.isLiveStream())
				{
					if (isNewUrl(item.uri))
					{
						pendingItem= item;

						StreamInfoTask streamTask= new StreamInfoTask(new StreamInfoTask.Callback()
						{
							@Override
							public void onResult(String fromUri, String station, int port, ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String fromUri, IOException e)
							{
								// Records the failed address before showing the dialog with empty
								// info.
								lastBadUrl= item.uri;
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						});
						metadataTask= streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				} // if stream

				// File and asset tracks share one tag callback: title, album, artist and year come
				// from the metadata map, and an empty title falls back to the track's own title.
				pendingItem= item;
				FileInfoTask.Callback tagListener= new FileInfoTask.Callback()
				{
					@Override
					public void onResult(String fromUri, Map<String, String> metadata)
					{
						final String title= metadata.get("title"), album= metadata.get("album");
						final String artist= metadata.get("artist"), year= metadata.get("year");
						metadataTask= null;
						pendingItem= null;

						// The dialogs are switched through the main-thread handler because the
						// callback may arrive from the task.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_DATA);
									trackInfoTitle= ((title != null) && (title.length() > 0)) ? title : item.title;
									trackInfoAlbum= album;
									trackInfoArtist= artist;
									trackInfoYear= year;
									trackInfoShoutcast= "";
									trackInfoDescription= item.description;
									trackInfoScrollY= 0;
									showingTrackInfo= true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public void onError(String fromUri, IOException e)
					{
						// Without tags the dialog shows the track's own title and description.
						onResult(fromUri, Collections.<String, String>emptyMap());
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetTask= new AssetInfoTask(tagListener);
					metadataTask= assetTask;
					try
					{
						// Asset paths are taken relative to the playlist folder: folder "music"
						// and address "a.mp3" give "music/a.mp3"; an empty folder leaves the
						// address unchanged.
						String path= item.uri;
						String folder= playlist.folder;
						if ((folder != null) && !"".equals(folder))
						{
							path= folder + "/" + path;
						}

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor; the dialog is then shown with null info, which setTrackInfo
						// treats as no server data.
						e.printStackTrace();
						metadataTask= null;
						pendingItem= null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_DATA);
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				} // asset

				// Anything else is read from its address by FileInfoTask.
				FileInfoTask fileTask= new FileInfoTask(tagListener);
				metadataTask= fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			} // if a pending item

			// Without a pending item, for example after recreation with no fetch left, the
			// progress dialog is just removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_DATA);
					}
				});
			}
		} // DIALOG_GETTING_TRACK_DATA
	} // onPrepareDialog

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * is shown; a repeat mode that is neither ONE_TRACK nor ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subMenuItem;
		SubMenu subMenu;

		// Set up the current shuffle mode
		subMenuItem= menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null)
		{
			subMenu= subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode= getShuffleMode();
				int targetId= (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem= subMenu.findItem(targetId);
				if (shuffleMenuItem != null)
				{
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		// Set up the current repeat mode
		subMenuItem= menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null)
		{
			subMenu= subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode= getRepeatMode();
				int targetId= R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						targetId= R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						targetId= R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				} // switch
				MenuItem repeatMenuItem= subMenu.findItem(targetId);
				if (repeatMenuItem != null)
				{
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	} // onPrepareOptionsMenu

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// requestCode is the setting type, 1 ringtone, 2 notification or 3 alarm, passed to
			// requestPermissions by setSoundWithPermission. The track index comes from
			// permissionTrackIndex.
			case 1:
			case 2:
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Maps the request code to the RingtoneManager type: 2 becomes
					// TYPE_NOTIFICATION and 3 TYPE_ALARM. The track comes from
					// permissionTrackIndex, stored by setSoundWithPermission.
					int type= RingtoneManager.TYPE_RINGTONE;
					switch (requestCode)
					{
						case 1:
						{
							type= RingtoneManager.TYPE_RINGTONE;
							break;
						}
						case 2:
						{
							type= RingtoneManager.TYPE_NOTIFICATION;
							break;
						}
						case 3:
						{
							type= RingtoneManager.TYPE_ALARM;
							break;
						}
					}
					setAsSound(permissionTrackIndex, type);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Both request fields are cleared on every result, granted or not.
		permissionRequestCode= -1;
		permissionTrackIndex= -1;
	} // onRequestPermissionsResult

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are revisited: an EXPANDED status expands again, while SAVED
		// reloads with a one-day maximum age.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status= Audio151445_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} // Playlist expanded
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		} // if we can refresh
	} // onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	} // onRestoreInstanceState

	@Override
	protected void onResume()
	{
		super.onResume();
	} // onResume

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging= true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only when a fetch is running; onCreate reads its presence as
		// a sign the track info is being restored.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value stays in the field and is not saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView= trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY= scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	} // onSaveInstanceState

	/**
	 * Binds both services and registers the three receivers each time the screen becomes visible;
	 * onStop reverses all of it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is reloaded here so a change in preferences is seen on return to the
		// screen.
		playerType= PodcastPreferences.getPlayerType(this);

		// The bind asks for the START action with BIND_AUTO_CREATE, so the service is created if
		// needed; audioConnection reports when it is ready.
		if ((!serviceBound) && !bindRequested)
		{
			bindRequested= true;
			Intent audioIntent= new Intent("com.mivorio.dev626263.app618122.audio.action.START", null,
				Audio151445.this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev626263.app618122.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is made whenever no cache connection is live; cacheConnection then
		// selects the cache file.
		if (!cacheBound)
		{
			bindService(new Intent("com.mivorio.dev626263.app618122.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register our receivers
		if (audioReceiver == null)
		{
			// The audio filter covers exactly the five actions AudioServiceReceiver checks.
			IntentFilter audioFilter= new IntentFilter("com.mivorio.dev626263.app618122.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev626263.app618122.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev626263.app618122.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev626263.app618122.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev626263.app618122.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver= new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter= new IntentFilter("com.mivorio.dev626263.app618122.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev626263.app618122.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver= new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter= new IntentFilter("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver= new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Runs before the service connects, so the controls first show the idle state until
		// onServiceConnected refreshes them.
		refreshPlayerUi();
	} // onStart

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable)
		{
			// An expandable playlist is saved on each stop unless the manager is already saving.
			if (!Audio151445_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask= null;
		}

		// Unbind from the service, also when the bind was asked for but has not connected yet
		if (serviceBound || bindRequested)
		{
			// A pending bind is unbound as well, and both flags are cleared so the next onStart
			// binds again.
			unbindService(audioConnection);
			serviceBound= false;
			bindRequested= false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound= false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver= null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver= null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver= null;
		}

		// The cached views are dropped so setTrackTitle and refreshPlayerUi look them up again.
		statusTextView= null;
		seekBar= null;

		// Remove our progress icons
		hideRefreshProgress();
	} // onStop

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int paletteColor)
	{
		// A swatch of -1 leaves the controls' background as it is; the palette color still goes
		// through applyThemeColors, where -1 means use the toolbar theme.
		if (swatchColor != -1)
		{
			toolbarColor= swatchColor;

			LinearLayout layout= (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(paletteColor);
		updateModeIcons();
	} // onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint()
	{
	} // onUserLeaveHint

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	} // getHandleCustomWindowColor

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	} // isDetailActivity

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	} // isToolbarEnabled

	private void refreshPlayerUi()
	{
		// Rebuilds the controls from the service; the seek bar is found again each time, and
		// without it nothing is updated.
		seekBar= (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service only when none is showing or the no_track
				// text is, so an error text set by a broadcast stays.
				if ((statusTextView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos= audioService.getCurrentPosition();
				String curTimeStr= "0:00";
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					curTimeStr= TimeFormat.formatTime(pos);
				}
				else
				{
					seekBar.setProgress(0);
				}

				setCurrentTime(curTimeStr);

				String totalTimeStr= "0:00";
				int totalTime= audioService.getDuration();
				if (totalTime != -1)
				{
					totalTimeStr= TimeFormat.formatTime(totalTime);
				}
				setTotalTime(totalTimeStr);

				// The progress loop is started only while playing; progressUpdater then keeps
				// itself going.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only when the service plays this playlist; the time label
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.formatTime(progress));
					}
				} // onProgressChanged

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				} // onStopTrackingTouch
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		} // if we are playing

		// Idle branch: controls disabled and reset, title set to no_track and the list redrawn.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();
		RecyclerView.Adapter adapter= recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	} // refreshPlayerUi

	/**
	 * Updates the Play and Pause buttons
	 *
	 * @param isPlaying
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when playing and the service holds this playlist; playing
		// another playlist still shows play. Buttons are looked up when their fields are null.
		boolean isCurrentTrack= false;

		if (isPlaying)
		{
			if (isPlayingCurrentPlaylist())
			{
				isCurrentTrack= true;
			} // if it's our playlist
		} // if playing

		if (playButton == null)
		{
			playButton= (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrentTrack)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton= (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrentTrack)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // updatePlayPauseButtons

	private void resetSeekBar()
	{
		// Resets the bar and the time label; used for the Stopped state.
		if (seekBar == null)
		{
			seekBar= (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	} // resetSeekBar

	private void startTimeBlink()
	{
		if (timeBlink != null)
		{
			timeBlink.start();
		}
	} // startTimeBlink

	private void stopTimeBlink()
	{
		// The label is made visible again so a stop during the hidden phase of the blink does not
		// leave it hidden.
		if ((timeBlink != null) && (currentTimeTextView != null))
		{
			timeBlink.stop();
			currentTimeTextView.setVisibility(View.VISIBLE);
		}
	} // stopTimeBlink

	private void setTrackTitle(String title)
	{
		// statusText is updated even without a view, so later comparisons and the saved state
		// still see the title.
		statusText= title;
		if (statusTextView == null)
		{
			statusTextView= (TextView)findViewById(R.id.track_title);
		}
		if (statusTextView != null)
		{
			statusTextView.setText(title);
		}
	} // setTrackTitle

	private void setCurrentTime(String time)
	{
		if (currentTimeTextView == null)
		{
			currentTimeTextView= (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setText(time);
		}
	} // setCurrentTime

	private void setTotalTime(String time)
	{
		if (totalTimeTextView == null)
		{
			totalTimeTextView= (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setText(time);
		}
	} // setTotalTime

	private void showToast(String message)
	{
		// Empty and null messages are ignored.
		if ((message == null) || (message.length() == 0))
		{
			return;
		}

		if (toast == null)
		{
			toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	} // showToast

	/**
	 * Fills in the track info fields for a track, with server statistics if we have them
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// Builds the info text for a stream; ShoutcastInfo.empty() is compared by reference and
		// treated like null, meaning no server data.
		String shoutcastText;
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String lineSeparator= System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				// A song title from the server goes under the track title after a blank line:
				// "Radio" and "Tune" give "Radio", two line separators, "Tune".
				trackInfoTitle= item.title + lineSeparator
					+ lineSeparator
					+ info.getSongTitle();
			}
			else
			{
				trackInfoTitle= item.title;
			}

			// The server block is five lines: online or offline status from streamStatus, current
			// and unique listeners, peak, maximum and bitrate.
			shoutcastText= getString((info.streamStatus != 0)
				? R.string.metadata_status_online
				: R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle= item.title;
			shoutcastText= "";
		}

		trackInfoShoutcast= shoutcastText;
		// Artist, album and year are emptied so onPrepareDialog hides those rows for streams.
		trackInfoArtist= "";
		trackInfoAlbum= "";
		trackInfoYear= "";
		trackInfoDescription= item.description;
	} // setTrackInfo

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The fetch fields are cleared at once, and the dialog switch is posted to the main thread
		// because callers may run on a task thread.
		metadataTask= null;
		pendingItem= null;

		if (handler == null)
		{
			return;
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_DATA);
				setTrackInfo(item, info);
				trackInfoScrollY= 0;
				showingTrackInfo= true;
				showDialog(DIALOG_TRACK_INFO);
				isNewUrl(item.uri);
			}
		});
	} // showTrackInfo

	private void showRefreshProgress()
	{
		// Without a refresh item the request is remembered in progressPending and applied by
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending= false;
		}
		else
		{
			progressPending= true;
		}
	} // showRefreshProgress

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending= false;
	} // hideRefreshProgress

	private void setupPlaylistList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and repointed at later playlists, so the list keeps its
		// adapter across loads.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio151445));
		}
		else
		{
			TrackAdapter adapter= (TrackAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		startCacheTask();

		// Restore the previous scroll position
		SharedPreferences prefsMgr= getPreferences(MODE_PRIVATE);
		// Restores the saved first visible row, 0 when none was stored.
		if (prefsMgr != null)
		{
			int scrollPos= prefsMgr.getInt(PREFS_SCROLL_POS, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollPos);
			}
		} // if preferences exists

		// Start playing if the service is stopped, or paused on another playlist
		if ((playlist != null) && (audioService != null))
		{
			// Auto-play and restore start a track only when the service is stopped, or paused on a
			// different playlist. With AutoPlayTrack 2 and the service playing another playlist,
			// nothing starts but autoPlayTrack still returns to -1.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingOurPlaylist= playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingOurPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack= -1;
			} // if we are auto-playing
			else
			{
				if (!restorePending)
				{
					return;
				}

				boolean isPlayingOurPlaylist= playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingOurPlaylist))
				{
					playTrack(0);
				}
			}
			restorePending= false;
		}
	} // setupPlaylistList

	private SharedPreferences getModePreferences()
	{
		// One preferences file holds the shuffle and repeat modes that every playlist of this
		// screen uses.
		return(getSharedPreferences("com.mivorio.dev626263.app618122.AudioActivity", MODE_PRIVATE));
	} // getModePreferences

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs= getModePreferences();
		Playlist.RepeatMode repeatMode;
		if (prefs != null)
		{
			// The stored name must match a RepeatMode; valueOf throws for any other text, and OFF
			// is the default when nothing is stored.
			repeatMode= Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode= null;
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return(playlist.repeatMode);
			}
			if (audioService != null)
			{
				return(audioService.getRepeatMode());
			}
			repeatMode= Playlist.RepeatMode.OFF;
		}
		return(repeatMode);
	} // getRepeatMode

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs= getModePreferences();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null)
		{
			// Same scheme as getRepeatMode, with SEQUENTIAL as the default.
			shuffleMode= Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode= null;
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return(playlist.shuffleMode);
			}
			if (audioService != null)
			{
				return(audioService.getShuffleMode());
			}
			shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
		}
		return(shuffleMode);
	} // getShuffleMode

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button= (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null)
		{
			return;
		}

		int color;
		switch (shuffleMode)
		{
			case SEQUENTIAL:
			{
				// SEQUENTIAL and SHUFFLE share one drawable and differ only in the tint applied
				// after the switch.
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color= inactiveColor;
				break;
			}
			case SHUFFLE:
			{
				color= activeColor;
				break;
			}
			default:
			{
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		} // switch
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	} // updateShuffleIcon

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode= shuffleMode;
			// The local playlist is reshuffled each time SHUFFLE is chosen.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist= audioService.getPlaylist();
		}
		else
		{
			servicePlaylist= null;
		}
		// The service's playlist is shuffled separately unless it already has the local playlist's
		// order. When both are the same instance, the local shuffle already gives them the same
		// order, so it is not shuffled twice.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode= shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				&& ((playlist == null) || !servicePlaylist.isSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		// The icon and the stored mode are updated even when there is no playlist or service yet.
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs= getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor= prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	} // setShuffleMode

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view= (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null)
		{
			return;
		}

		int color;
		switch (repeatMode)
		{
			case OFF:
			{
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color= inactiveColor;
				break;
			}
			case ONE_TRACK:
			{
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color= activeColor;
				break;
			}
			case ALL_TRACKS:
			{
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color= activeColor;
				break;
			}
			default:
			{
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		} // switch
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	} // updateRepeatIcon

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Repeat mode goes to the service, the local playlist, the icon and the preferences, in
		// that order.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode= repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs= getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor= prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	} // setRepeatMode

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	} // updateModeIcons

	/**
	 * Save the current state of the playlist
	 */
	private void savePlaylistState()
	{
		// Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
		// player state and current index.
		if (layoutManager == null)
		{
			return;
		}

		int index= layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
		{
			index= 0;
		}

		SharedPreferences prefsMgr= getPreferences(MODE_PRIVATE);
		if (prefsMgr == null)
		{
			return;
		}

		SharedPreferences.Editor editor= prefsMgr.edit();
		if (editor != null)
		{
			editor.putInt(PREFS_SCROLL_POS, index);

			if (playlist != null)
			{
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	} // savePlaylistState

	/**
	 * BroadcastReceiver that handles messages from the PlaylistManager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles results from the playlist manager; LOADED and EXPANDED both install the
		 * manager's current playlist with the stored modes.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if ("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: true when the bound service has no
				// playlist or holds this screen's previous one.
				boolean serviceIsPlayingThisPlaylist= (audioService != null)
					? (audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist)
					: false;

				Playlist.RepeatMode repeatMode= getRepeatMode();
				Playlist.ShuffleMode shuffleMode= getShuffleMode();

				Playlist newList= Audio151445_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist= newList;
					playlist.repeatMode= repeatMode;
					playlist.shuffleMode= shuffleMode;
					// The new playlist goes to the service through syncServicePlaylist first, so
					// the service keeps its current track, and only then into the list.
					syncServicePlaylist(playlist);
					setupPlaylistList();
					updateModeIcons();

					// A loaded playlist is saved back at once through the manager.
					savePlaylist();

					if (serviceIsPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount= 0;
					}

					refreshPlayerUi();

					if ((audioService != null) && isPlayingCurrentPlaylist()
						&& (audioService.getState() == AudioService.PlayerState.Paused))
					{
						startTimeBlink();
					}
				} // if we have a new playlist
			} // PLAYLIST_LOADED
			else if ("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is built again from the resources by
				// expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceIsPlayingThisPlaylist= (audioService != null)
					? (audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist)
					: false;

				Playlist.RepeatMode repeatMode= getRepeatMode();
				Playlist.ShuffleMode shuffleMode= getShuffleMode();

				Playlist newList= Audio151445_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist= newList;
					playlist.repeatMode= repeatMode;
					playlist.shuffleMode= shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistList();
					updateModeIcons();

					if (serviceIsPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount= 0;
					}
				} // if a new playlist
				// Progress is hidden even when no playlist came back.
				hideRefreshProgress();
			} // PLAYLIST_EXPANDED
			else if ("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorCode= intent.getStringExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.STATUS");
				if (errorCode != null)
				{
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// the screen, by hiding the refresh progress.
					PlaylistStatus status= PlaylistStatus.valueOf(errorCode);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}

						default:
						{
							break;
						}
					}
				} // if an error code
			} // ERROR
		} // onReceive
	} // PlaylistManagerReceiver

	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// Asks the manager to load the saved playlist file, passing the maximum age in
		// milliseconds.
		Intent managerIntent= new Intent("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.action.LOAD", null,
			this, Audio151445_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", "Audio151445_playlist.json");
		managerIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	} // requestPlaylistLoad

	/**
	 * Call this from a refresh command
	 */
	private void expandPlaylist()
	{
		// The manager is given an empty playlist built with this screen's path, owner and modes
		// before the EXPAND request, together with the four resource array ids and a request to
		// save after expanding.
		Intent managerIntent= new Intent("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.action.EXPAND", null,
			Audio151445.this.getApplicationContext(), Audio151445_PlaylistManager.class);

		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(this);
		builder.path= "Audio151445/playlist_618122_626263_151445";
		builder.loadMode= Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode= getShuffleMode();
		builder.repeatMode= getRepeatMode();
		builder.ownerClassName= getClass().getName();
		Audio151445_PlaylistManager.setCurrentPlaylist(builder.build());

		managerIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio151445_track_files);
		managerIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio151445_track_titles);
		managerIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio151445_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio151445_track_types);
		managerIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", "Audio151445_playlist.json");
		managerIntent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);
		showRefreshProgress();
	} // expandPlaylist

	/**
	 * Play the indicated track
	 *
	 * @param index
	 */
	private void playTrack(int index)
	{
		// The index is set on the playlist before the adapter is asked for the item, and nothing
		// is sent until the service is bound.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		TrackAdapter adapter= (TrackAdapter)recyclerView.getAdapter();
		AudioItem item= (adapter != null) ? adapter.getItem(index) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount= 0;
			audioService.setResumePending(false);

			Intent playIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev626263.app618122.extra.TRACK_INDEX", index);
			startService(playIntent);

			// The title view is looked up again on the next setTrackTitle.
			statusTextView= null;

			// When no connection is live yet, the play intent is also used to bind, so
			// onServiceConnected refreshes the controls later.
			if (!serviceBound)
			{
				bindRequested= true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	} // playTrack

	// Checks that the service is playing our playlist
	private boolean isPlayingCurrentPlaylist()
	{
		// False until both a service and a playlist exist.
		if ((audioService == null) || (playlist == null))
		{
			return(false);
		}
		return(playlist.isSameAs(audioService.getPlaylist()));
	} // isPlayingCurrentPlaylist

	private String nowPlayingText(AudioItem item)
	{
		// Builds the listening_to text. Title "Song" with album "A" and year "Y" but no artist
		// gives "Song (A, Y)"; a shareable address is added after a space.
		String targetText= "";

		if (item != null)
		{
			String trackName= item.title;
			if ((trackName != null) && (trackName.length() > 0))
			{
				String album= item.album;
				String artist= item.artist;
				String year= item.year;
				boolean hasAlbum= (album != null) && (album.length() > 0);
				boolean hasArtist= (artist != null) && (artist.length() > 0);
				boolean hasYear= (year != null) && (year.length() > 0);

				targetText= trackName;
				if (hasAlbum || hasArtist || hasYear)
				{
					targetText= trackName + " (";
					if (hasAlbum)
					{
						targetText+= album;
						if (hasArtist)
						{
							targetText+= ", " + artist;
						}
						if (hasYear)
						{
							targetText+= ", " + year;
						}
					}
					else if (hasArtist)
					{
						targetText+= artist;
						if (hasYear)
						{
							targetText+= ", " + year;
						}
					}
					else
					{
						targetText+= year;
					}

					targetText+= ")";
				}

				if (item.isShareableUrl())
				{
					if (targetText.length() > 0)
					{
						targetText+= " ";
					}
					targetText+= item.uri;
				}
			} // if a name
			else
			{
				// No track name - use the address
				trackName= item.uri;
				// Without a title the address alone is used, and with neither the listening_to
				// text gets an empty argument.
				if ((trackName != null) && (trackName.length() > 0))
				{
					targetText= item.uri;
				}
			}
		} // if got an item

		return(getString(R.string.listening_to, targetText));
	} // nowPlayingText

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a resource array.
		String[] names= getResources().getStringArray(R.array.activity_000_classes);
		return(names);
	} // getParentClassNamesArray

	@Override
	protected boolean isParentReachable()
	{
		return(parentChecker.isReachable(this, "material"));
	} // isParentReachable

	private boolean canWriteSettings()
	{
		// On API 23 and up writing system settings needs a separate grant; earlier versions allow
		// it by default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return(Settings.System.canWrite(this));
		}

		return(true);
	} // canWriteSettings

	private void requestWriteSettingsPermission(final int settingType, final int trackIndex)
	{
		// permissionRequestCode holds the setting type (1–3) and permissionTrackIndex holds the
		// track index. Both survive until the settings screen returns to onActivityResult.
		permissionRequestCode= settingType;
		permissionTrackIndex= trackIndex;

		String message= getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// The default label shares the negative branch, so any button other than OK clears
				// the request.
				switch (i)
				{
					default:
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode= -1;
						permissionTrackIndex= -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings screen for this package; the answer
						// comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
						Intent intent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev626263.app618122"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
				} // switch which button
			} // onClick
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode= -1;
				permissionTrackIndex= -1;
			}
		});
	} // requestWriteSettingsPermission

	private boolean isPhoneCapable()
	{
		TelephonyManager tm= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as phone capable; only PHONE_TYPE_NONE counts as no
		// phone.
		return(tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	} // isPhoneCapable

	private String getSoundTypeName(int type)
	{
		int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameId= R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameId= R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nameId= R.string.alarm_sound;
				break;
			}
			default:
			{
				// Only the three RingtoneManager types are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} // switch

		return(getString(nameId));
	} // getSoundTypeName

	private void setAsSound(int trackIndex, int soundType)
	{
		// Checks run in order: external storage mounted, a playlist present, a valid track, not a
		// live stream, and phone capability for a ringtone; the first failure shows a toast and
		// stops.
		String storageState= Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem item= null;
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(trackIndex))
		{
			item= playlist.getItem(trackIndex);
		}
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Can't set live streams
		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the sound type, and
		// reports back through the broadcasts SetRingtoneReceiver listens for.
		Intent setRingtoneIntent= new Intent(Audio151445.this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.mivorio.dev626263.app618122.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.mivorio.dev626263.app618122.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.mivorio.dev626263.app618122.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(setRingtoneIntent);
	} // setAsSound

	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		// The request code is both the setting type and the permission request code, which lets
		// onRequestPermissionsResult pick the sound type.
		permissionRequestCode= requestCode;
		permissionTrackIndex= trackIndex;

		// If we don't have permission, request it
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When a rationale is due, the permission request waits for the user to press OK
				// in the explanation dialog.
				String message= getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							default:
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode= -1;
								permissionTrackIndex= -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio151445.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							}
						} // switch which button
					} // onClick
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode= -1;
						permissionTrackIndex= -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// We have permission - just set the sound
			switch (requestCode)
			{
				// With the storage permission granted the sound is set at once: code 1 is
				// TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3 TYPE_ALARM.
				case 1:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			} // switch
			permissionRequestCode= -1;
			permissionTrackIndex= -1;
		}
	} // setSoundWithPermission

	private void applyThemeColors(int paletteColor)
	{
		// A palette color of -1 means derive the active color from the toolbar theme's contrast
		// color; if no toolbar theme is found, the previous value stays.
		if (paletteColor == -1)
		{
			int themeId= ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				int swatchColor= ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor= swatchColor;
			}
		}
		else
		{
			activeColor= paletteColor;
		}
		// The inactive color starts as the active one and is then derived from it through the
		// toolbar theme.
		inactiveColor= activeColor;

		int themeId= ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor= ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView imageView;
		// Play, pause, prev, next and the time and title texts take the active color; the shuffle
		// and repeat indicators take the inactive one until updateModeIcons tints them by mode.
		imageView= (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView= (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView= (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView= (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView= (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView= (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView= (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView= (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView= (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	} // applyThemeColors

	private void savePlaylist()
	{
		// The playlist is handed to the manager as its current playlist, and the SAVE request then
		// writes it to the JSON file.
		Intent intent= new Intent("com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.action.SAVE", null,
			this, Audio151445_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME", "Audio151445_playlist.json");
		Audio151445_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	} // savePlaylist

	/**
	 * Brings the cache states of the playlist's tracks up to date, once there are both a playlist
	 * and the cache service
	 */
	private void startCacheTask()
	{
		// Needs both a playlist and the cache service; it is called from both connection and
		// playlist setup, so the second of the two to arrive starts it.
		if ((playlist == null) || (cacheService == null))
		{
			return;
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask= new PlaylistCacheTask();
		cacheTask.activity= this;
		cacheTask.execute();
	} // startCacheTask

	private boolean isNewUrl(String url)
	{
		// Keep track of the "last bad url" - so we only try it once
		boolean isNewUrl= (url != null) && !url.equals(lastBadUrl);
		// A null address counts as not new.
		return(isNewUrl);
	} // isNewUrl

	private boolean isCached(String path)
	{
		// Cached means the cache service maps the path to a file that exists on disk.
		return((cacheService != null) && (path != null) && (path.length() > 0)
			&& new File(cacheService.getCachePath(path)).exists());
	} // isCached

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the track it is playing
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service playlist differs from the activity's (isEqualTo) but is the same list
		// (isSameAs), the current index is carried over: the service's index is kept if its item
		// is the service's current item, otherwise the item is looked up in the new playlist, then
		// by address. A service playlist that is a different list makes this return without
		// handing over.
		if ((audioService == null) || (newPlaylist == null))
		{
			return;
		}

		Playlist servicePlaylist= audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.logState();
			if (!servicePlaylist.isEqualTo(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				int index= servicePlaylist.getCurrentIndex();
				if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem= audioService.getCurrentItem();
					if (currentItem != null)
					{
						index= newPlaylist.indexOfItem(currentItem);
						if (index == -1)
						{
							index= newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						index= -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new playlist takes the service's player state so rows show it correctly.
			newPlaylist.playerState= audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.retryCount= 0;
	} // syncServicePlaylist

	/**
	 * Asynchronous task to update the cache state of each playlist item
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Runs on a background thread, reading the activity's playlist and services through this
		 * field, and returns whether any row needs redrawing.
		 */
		Audio151445 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist= activity.playlist;
			boolean needsUpdate= false;

			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// Caching and auto-download permissions are read once for the whole pass.
				boolean cachingEnabled= ConnectivityChecker.canUseCache();
				boolean autoDownload= ConnectivityChecker.canAutoDownload();

				if (activity.audioService != null)
				{
					// The current item is the service's only when it plays this playlist;
					// otherwise an empty item matches no row.
					boolean isPlayingPlaylist= activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem= isPlayingPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					int nItemCount= activity.playlist.size();
					for (int i= 0; (i < nItemCount) && !isCancelled(); i++)
					{
						AudioItem item= activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String key= item.uri;
						boolean isCurrentItem= item.isSameAs(currentItem);

						if (activity.cacheService.containsItem(key))
						{
							CacheItem cacheItem= activity.cacheService.getItem(key);
							// A cached flag whose file is gone, or with caching disabled, is
							// cleared. A DOWNLOADED entry without the flag gets the flag when its
							// file is present, or goes back to NONE when it is not.
							if (cacheItem.cached)
							{
								// Make sure that the file still exists
								if (!(cachingEnabled && activity.isCached(cacheItem.fileName)))
								{
									activity.cacheService.setCacheFlag(key, false);
									needsUpdate= true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cachingEnabled && activity.isCached(cacheItem.fileName))
								{
									activity.cacheService.setCacheFlag(key, true);
								}
								else
								{
									activity.cacheService.setState(key, CacheItem.CacheState.NONE);
								}
								needsUpdate= true;
							}

							CacheItem.CacheState state= cacheItem.state;
							// Queued entries are queued again when auto-download is allowed, and
							// PLAYING or STREAMING marks on a row that is not the current track
							// are turned into STOPPED.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.cacheService.enqueueDownload(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								&& (!isPlayingPlaylist || !isCurrentItem))
							{
								activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
								needsUpdate= true;
							}
						}

						// Make sure that the current item is set to the right state
						if (isPlayingPlaylist && isCurrentItem)
						{
							// The current row gets STREAMING, PLAYING or PAUSED from the service;
							// if the service is neither playing nor paused, the row is left as it
							// is.
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreamingCurrent())
								{
									state= CacheItem.CacheState.STREAMING;
								}
								else
								{
									state= CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								state= CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setState(key, state);
							needsUpdate= true;
						}
					} // for each item
				} // if we have an audio service
				else
				{
					// Without the audio service only the cached flags are reconciled, with the
					// same rules as above.
					int nItemCount= activity.playlist.size();
					for (int i= 0; (i < nItemCount) && !isCancelled(); i++)
					{
						AudioItem item= activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String key= item.uri;
						if (activity.cacheService.containsItem(key))
						{
							CacheItem cacheItem= activity.cacheService.getItem(key);
							if (cacheItem.cached)
							{
								if (cachingEnabled && activity.isCached(cacheItem.fileName))
								{
									continue;
								}
								activity.cacheService.setCacheFlag(key, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cachingEnabled && activity.isCached(cacheItem.fileName))
								{
									activity.cacheService.setCacheFlag(key, true);
								}
								else
								{
									activity.cacheService.setState(key, CacheItem.CacheState.NONE);
								}
							}
							needsUpdate= true;
						} // if have a cache item
					} // for each cache item
				} // if the audio service is not bound
			}

			// The result is boxed for the raw AsyncTask, and onPostExecute unboxes it.
			return(new Boolean(needsUpdate));
		} // doInBackground

		@Override
		protected void onCancelled()
		{
		} // onCancelled

		@Override
		protected void onPostExecute(Object data)
		{
			Boolean needsUpdate= (Boolean)data;

			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && needsUpdate && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		} // onPostExecute
	} // class PlaylistCacheTask

} // Audio151445
