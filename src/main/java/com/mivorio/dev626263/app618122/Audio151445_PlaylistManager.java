/*
 * Runs playlist load, expand and save requests on a background worker thread and reports each
 * outcome through local broadcasts. Every request passes through onHandleIntent, which records a
 * PlaylistStatus with setStatus, both in a volatile field and in private shared preferences, so
 * other components can query progress through the static helpers such as isLoading. The loaded or
 * expanded playlist lives in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist. Expand and save act on that field, so a successful load or a
 * setCurrentPlaylist call must come first. Cancel requests are handled in onStartCommand on the
 * main thread, which sets a flag and signals the active file reader or track builder.
 */
package com.mivorio.dev626263.app618122;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151445_PlaylistManager extends
		IntentService {
	/**
	 * getPrefix is a static method, so it can be called while these constants are initialised.
	 * Actions and broadcasts therefore share one namespace.
	 */
	private static final String ACTION_LOAD = Audio151445_PlaylistManager.getPrefix()
			+ "action.LOAD";
	private static final String ACTION_SAVE = Audio151445_PlaylistManager.getPrefix()
			+ "action.SAVE";
	private static final String ACTION_EXPAND = Audio151445_PlaylistManager.getPrefix()
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = Audio151445_PlaylistManager.getPrefix()
			+ "action.CANCEL";

	/**
	 * Extra keys are literal strings whose prefix differs from getPrefix(), so receivers must use
	 * these constants instead of building keys from the prefix.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev626263.app618122.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.mivorio.dev626263.app618122.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev626263.app618122.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev626263.app618122.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RID = "com.mivorio.dev626263.app618122.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RID = "com.mivorio.dev626263.app618122.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RID = "com.mivorio.dev626263.app618122.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RID = "com.mivorio.dev626263.app618122.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev626263.app618122.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = Audio151445_PlaylistManager.getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio151445_PlaylistManager.getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio151445_PlaylistManager.getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = Audio151445_PlaylistManager.getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = Audio151445_PlaylistManager.getPrefix()
			+ "broadcast.ERROR";

	/**
	 * Names the preference file and key where setStatus stores the status name that readStatus
	 * reads back.
	 */
	private static final String STATUS_PREFERENCE_NAME = "com.mivorio.dev626263.app618122.Audio151445.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it needs volatile
	 * visibility.
	 */
	private volatile PlaylistStatus status;
	/**
	 * These hold the operation in progress so that onStartCommand and onDestroy, on the main
	 * thread, can signal it to cancel.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by onStartCommand when a cancel arrives. The load and expand paths read it to take
	 * their cancelled branches.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance. Load and expand replace it only when
	 * they succeed.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio151445_PlaylistManager() {
		super("Audio151445_PlaylistManager");
		// The initial UNKNOWN is held in memory only and is not persisted until the first
		// setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context,
			String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Audio151445_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
		// runs only when the age is above 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null for every outcome except a fresh playlist, and the status records the reason. A
	 * cancelled read is the one case that leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeInMilliSecs) {
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before the read, so the age is measured from the moment loading began.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// A failed read ends in ERROR_LOADING. A cancelled one returns null without
					// changing the status, and the caller reports the cancel.
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				} else {
					// Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the maximum, so the result is STALE. A negative age,
					// from a timestamp after now, is also STALE.
					long ageInMillisecs = now - playlistFile.timestamp;
					if ((maxAgeInMilliSecs > 0)
							&& ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeInMilliSecs))) {
						// STALE means the playlist was loaded but it is too old
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// NOT_FOUND means the file doesn't exist, or can't be opened
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// ERROR_LOADING means we couldn't read the file successfully
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Stored values are enum names written by
	 * setStatus, and a string that is not a constant name would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(
						PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPrefix() {
		return "com.mivorio.dev626263.app618122.Audio151445.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        Audio151445_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			// While the status is SAVING, onDestroy does not cancel playlistFile, so a write
			// already under way is allowed to finish.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					// Returning here skips the error path below. That path runs when an argument
					// is null or empty, or when write throws.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field is updated first. commit() then writes synchronously, so a readStatus
	 * call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences(
				STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the failure status before calling this.
	 * Every call site in this class does so.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both isLoading and isSaving count EXPANDING, because an expansion can end in a save. They
	 * read the persisted value, which keeps the last status after the service stops.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this, so it must be created before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// Cancels the reader or writer unless a save is in progress, then cancels the builder if
		// it has started.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
				}
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 = 86,400,000 ms, one day, applies only when the
				// extra is absent. createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_IN_MILLISECS,
						1000L * 60L * 60L * 24L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAge);

					// Any of the three cancel signals replaces whatever status loadPlaylist set
					// with CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// The status extra tells receivers whether the load ended as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// A local copy keeps the same playlist in use for the whole expansion even if
				// setCurrentPlaylist runs on another thread.
				Playlist currentPlaylistCopy = currentPlaylist;
				if (currentPlaylistCopy != null) {
					String currentPlaylistId = currentPlaylistCopy.id;

					// A missing extra defaults to 0, which is not a valid resource id, so callers
					// must supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RID,
							0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving is considered only when a filename is given. savePlaylist also
					// rejects a null name and then reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						return;
					} else {
						if (currentPlaylistCopy != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expanded playlist keeps the current playlist's id, title and
								// metadata. Its tracks come from the four resource arrays.
								expander = new Playlist.PlaylistBuilder(
										currentPlaylistCopy.id,
										currentPlaylistCopy.title);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									expander.description = currentPlaylistCopy.description;
									expander.album = currentPlaylistCopy.album;
									expander.artist = currentPlaylistCopy.artist;
									expander.imageUri = currentPlaylistCopy.imageUri;
									expander.ownerClassName = currentPlaylistCopy.ownerClassName;
									playlist = expander.addTracks(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Cancellation of the builder is checked after build, because cancel can
					// arrive from the main thread while addTracks runs.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// The save runs after the expanded broadcast. The status then moves
							// from EXPANDED to SAVING, and ends as SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves the shared current playlist. savePlaylist sets SAVING again and validates
				// the filename.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// running work at once instead of waiting behind it. The cancel intent still goes to super
		// and later reaches onHandleIntent, which does nothing with it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any builder that is still
				// running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
