/*
 * Keeps an in-memory map of audio download items for one named cache file, persists and restores
 * that map through separate saver and loader services, and starts downloads through a downloader
 * service. Requests arrive through onStartCommand or the public methods reached via the binder,
 * and go to the current AudioCacheMap. Results come back as local broadcasts to four inner
 * receivers, which update item states, a set of pending URLs and a count of active downloads, then
 * send AudioCache broadcasts of their own. A static registry keyed by file name passes maps
 * between this service and the saver and loader, so a map is registered before the saver starts.
 * Foreground mode begins with each started download; when the active count reaches zero, unsaved
 * changes are saved and the notification is removed.
 */
package com.mivorio.dev626263.app618122;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current map, named by currentFileName, which selectCache switches. Item queries and
 * updates go to that map, or return a default when it is null after onDestroy.
 */
public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * onCreate creates and registers each receiver only while it is null; onDestroy unregisters it
     * and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set to the current time by every item status change and by each completed load. hasChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only when the saver reports SAVED for the name in savingFileName.
     */
    private long lastSaveTime;
    /**
     * Name of the file being saved. startSaving skips a key equal to it, so only one saver runs
     * per name. A SAVED, CANCELLED or ERROR result for that name resets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded. loadFile drops a second request for it until a matching
     * loader result resets it to empty.
     */
    private String loadingFileName;

    /**
     * Name of the file the current map belongs to, empty until setCurrentCache first runs.
     * Download and cancel requests carry it so that their results can be matched to the map that
     * was current.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends. The saver receiver loads and clears it after any
     * outcome, and loadFile clears it when that name is loaded directly.
     */
    private String nextFileName = "";

    /**
     * Static, so it is shared by every instance and by the saver and loader, which look maps up by
     * file name. It is created lazily as a ConcurrentHashMap on first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null or empty keys are ignored, and a null map removes the key. Example: registerCache("a",
     * m) followed by registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(key, map);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration has happened, or when nothing
     * is registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    /**
     * Turns a map's delete result into either a DELETED broadcast or an ERROR broadcast whose
     * message names the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as a fresh map. onCreate replaces it only if it is null or the shared EMPTY map, and
     * onDestroy sets it to null, after which the accessors return defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent, when it is
     * non-null.
     */
    private StatusListener externalListener;

    /**
     * Attached to whichever map is current. Each status change sets lastChangeTime, which is what
     * makes hasChanges true, then broadcasts the state by its enum name together with the URL.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev626263.app618122.extra.STATUS", status.name())
                    .putExtra("com.mivorio.dev626263.app618122.extra.FILE", url));

            if (externalListener != null) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Runs when the last active download ends and in onDestroy. It saves the current map under
     * currentFileName only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Writes a notfound_ flag for the key into the private AudioCacheService preferences.
     * mergeAndDelete reads the flag and then skips that key. Nothing here clears the flag.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered before the saver starts so that the saver can find it in the registry
     * under the key. The saver runs as a foreground service. A key that is already being saved is
     * ignored, so repeated requests during one save start only one saver.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(key, map);
            intent.putExtra("com.mivorio.dev626263.app618122.extra.FILENAME", key);
            savingFileName = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader as a plain service with the file name. A request for the name already
     * loading is dropped until a matching loader result clears loadingFileName. A matching
     * nextFileName is cleared, so the saver receiver does not start the same load a second time.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev626263.app618122.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            if (key.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * If a map is already registered for the key, it is adopted and both listeners are
     * re-attached. With removeExisting, the current entries are merged into it first. Otherwise a
     * placeholder is registered and a load is started: the current map with removeExisting, else
     * an empty one. Its LOADED result for the current key calls this again and adopts the filled
     * map. currentFileName is set in both cases.
     */
    private void setCurrentCache(String key, boolean removeExisting) {
        AudioCacheMap map = getCache(key);
        if (map != null) {
            map.deleteListener = deleteCallback;
            map.statusListener = statusCallback;
            // The identity check skips merging a map into itself, which happens when the
            // registered map is already the current one, such as a placeholder registered by the
            // else branch.
            if (removeExisting && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        } else {
            // With removeExisting the current map itself becomes the placeholder, so its entries
            // carry over into the load. Without it the new file starts from an empty map.
            if (!removeExisting || cache == null) {
                cache = new AudioCacheMap(deleteCallback);
            }
            cache.statusListener = statusCallback;
            // Because the placeholder is registered under the key, a later call for the same key
            // finds it and takes the adopt branch.
            registerCache(key, cache);
            loadFile(key);
        }
        currentFileName = key;
    }

    /**
     * Example: a status change at 1000 ms after a save confirmed at 900 ms gives true. A save
     * confirmed at 1200 ms makes it false until the next change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so progress updates edit the same notification. setOnlyAlertOnce
     * keeps repeated updates silent. It uses the audio_cache channel, which onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map. The key only names the file it is saved under.
     */
    private void saveFile(String key) {
        startSaving(key, cache);
    }

    /**
     * URLs started by download() or reported as DOWNLOADING. Every removal site sets it to null
     * after the last element is removed, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Raised once for each download started by download(). The receivers lower it for downloads
     * they treat as theirs and clamp it at zero. Reaching zero triggers the save and the exit from
     * foreground mode.
     */
    private int activeDownloads;

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT, so a receiver's filter
     * must list that category to match.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev626263.app618122.extra.TO_PATH", toPath));
    }

    /**
     * Also used by the updater receiver for downloads recorded into a cache file that is not
     * current.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev626263.app618122.extra.TO_PATH", toPath));
    }

    /**
     * Sent after a loaded map has been adopted as current or merged into the current one, with the
     * file name.
     */
    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev626263.app618122.extra.FILENAME", filename));
    }

    /**
     * Sent when a save or a load for the named file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev626263.app618122.extra.FILENAME", filename));
    }

    /**
     * Puts the URL under the FILE extra, the same extra that STATUS_CHANGE uses for the URL.
     */
    final void broadcastErrorFor(String fromUri, String message) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev626263.app618122.extra.ERROR_MESSAGE", message)
                .putExtra("com.mivorio.dev626263.app618122.extra.FILE", fromUri));
    }

    /**
     * Sends an error event local broadcast with an empty file and no error message; use broadcastErrorFor to include details
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev626263.app618122.extra.FILE", ""));
    }

    /**
     * A plain download: an existing cached file is kept and nothing is autoplayed.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or a new
     * download has started. Returns false for a null or empty URL, when there is no map, or when
     * there is no connectivity. Only the started case raises activeDownloads and enters foreground
     * mode.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a second request for the same URL neither counts twice nor starts the
        // downloader again.
        if (isPending(fromUri)) return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite, or when the stored path points to a missing file, the item falls
            // through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                if (new File(path).exists()) {
                    // Setting READY goes through the status listener, so it also records a change
                    // and broadcasts STATUS_CHANGE before ALREADY_IN_CACHE.
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri)
                            .putExtra("com.mivorio.dev626263.app618122.extra.TO_PATH", path));
                    return true;
                }
            }

            // Without connectivity nothing is queued, and the method returns false.
            if (ConnectivityChecker.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised before startForeground, so each later decrement pairs with
                // one started download.
                ++activeDownloads;
                // Uses the same notification id that the PROGRESS handler posts under, so progress
                // updates replace this notification.
                startForeground(R.id.audio_download_notification, notification);
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before the downloader writes into it. The result of
                // mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();
                // Stores a newly generated path on the item, then reads it back from the map for
                // the downloader request.
                String toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);
                // The request carries currentFileName, so the receivers can tell whether a result
                // belongs to the map that was current when the download began.
                Intent downloader = new Intent(this, FileDownloader.class)
                        .putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri)
                        .putExtra("com.mivorio.dev626263.app618122.extra.TO_PATH", cache.getPath(fromUri))
                        .putExtra("com.mivorio.dev626263.app618122.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY", autoplay)
                        .putExtra("com.mivorio.dev626263.app618122.extra.AUDIO_CACHE_FILENAME", currentFileName)
                        .putExtra("com.mivorio.dev626263.app618122.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader
                        .putExtra("com.mivorio.dev626263.app618122.extra.OVERWRITE", false)
                        .putStringArrayListExtra("com.mivorio.dev626263.app618122.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloader);

                // Marks the URL pending, so repeated requests return early and the result
                // receivers count the download as theirs.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }


    /**
     * Each item accessor from here on delegates to the current map, and does nothing or returns a
     * default when the map is null after onDestroy.
     */
    public final void setCacheFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setCached(fromUri, flag);
        }
    }

    public final void setPosition(String fromUri, int position) {
        if (cache != null) {
            cache.setPosition(fromUri, position);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    /**
     * The absolute path of a cached file from its CacheItem.fileName: the cache directory joined
     * with the name. Returns "" when there is no cache.
     */
    public final String getCachePath(String fileName) {
        if (cache != null) {
            return new File(cache.getDirectory(), fileName).getAbsolutePath();
        }
        return "";
    }

    public final boolean containsItem(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. The state becomes CANCELLED later, when
     * the downloader's CANCELLED broadcast reaches FileDownloaderReceiver, not here.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Carries currentFileName, so the CANCELLED result counts as current and releases
                // the active slot.
                Intent downloader = new Intent("com.mivorio.dev626263.app618122.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri)
                        .putExtra("com.mivorio.dev626263.app618122.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.mivorio.dev626263.app618122.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloader);
            }
        }
    }

    /**
     * The public no-argument constructor the system uses to create the service.
     */
    public AudioCacheService() {
    }

    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so sending
     * must not happen before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service, giving in-process clients
        // direct calls to its public methods.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on, and the id matches the builder's channel
        // id. The channel uses low importance, no badge, lights or vibration, and is hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map created by the field initializer unless it is null or the shared EMPTY
        // map. The status listener is attached afterwards because the initializer only sets the
        // delete listener.
        if (cache == null || cache ==  AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusCallback;

        // Listens for five downloader results. Because the receiver is created only while null, a
        // repeated onCreate on the same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev626263.app618122.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev626263.app618122.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev626263.app618122.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev626263.app618122.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resets the save guard so that no leftover name blocks the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Resets the load guard so that no leftover name blocks the first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev626263.app618122.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev626263.app618122.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev626263.app618122.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the SAVED result of that save does
        // not reach this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets the final save below start even while an earlier
            // save is still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the current map under currentFileName, so the saver can still
        // reach it after the field is set to null below.
        saveIfChanged();

        // Detaching both listeners stops a map left in the registry from calling back into this
        // destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles results of recording a download into a cache file that is not current. Results are
     * matched by the KEY extra, the download URL that FileDownloaderReceiver put on the updater
     * request.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app618122.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path =  intent.getStringExtra("com.mivorio.dev626263.app618122.extra.PATH");
                    // Fires the autoplay PendingIntent when one is present. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a pending URL releases an active slot. For any other URL the DOWNLOADED
                    // broadcast is still sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamped at zero so that extra results cannot push the count below zero.
                        // Reaching zero saves any changes and removes the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending entry and the active slot, with no
                // broadcast.
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: the slot is released and
                // nothing is broadcast.
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Ignores results for any name other than savingFileName, so late results from earlier saves
     * change nothing. Every matching outcome clears the guard and then starts any queued
     * nextFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app618122.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // Records the confirmation time, which makes hasChanges false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev626263.app618122.extra.FILENAME", key));
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";

                    // A queued load starts after a cancelled save just as it does after a
                    // successful one.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // A queued load also starts after a failed save.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a normal load of the current file, and a MERGE_AND_DELETE load
     * started by mergeAndDelete, whose entries are combined with the current map before its source
     * file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // For a merge load of another file, the loaded map takes in the current
                    // entries and becomes the current map, registered under currentFileName. The
                    // source file is then deleted, flagged notfound and removed from the registry,
                    // so later mergeAndDelete calls for it do nothing.
                    if (intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.MERGE_AND_DELETE", false)) {
                        if (key != null &&  key.length() > 0 && !key.equals(currentFileName)) {
                            AudioCacheMap map = getCache(key);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteCallback;
                                    map.statusListener = statusCallback;
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    registerCache(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs asynchronously, and its result is ignored by
                                    // the empty callback.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    })
                                            .execute(path);
                                }

                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(key);
                                }
                                // Recording a change makes the merged map eligible for the next
                                // saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        }
                    } else {
                        // Only a load of the current file is adopted. setCurrentCache with
                        // removeExisting merges the placeholder's entries into the loaded map and
                        // attaches both listeners to it.
                        if (key.equals(currentFileName)) {
                            setCurrentCache(key, true);
                            if (key.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load is reported only when it matches loadingFileName.
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
                // For a merge load, a missing file is flagged notfound so that mergeAndDelete does
                // not retry it. For a normal load it becomes an ERROR broadcast with no message.
                if (intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * isCurrent means the result names the file that is current now. Results for other files are
     * still applied to the current map when that map contains the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (cacheName != null && cacheName.equals(currentFileName));
            // Marks the URL pending even when the download was not started by download(), then
            // sets DOWNLOADING and passes the target path on.
            if ("com.mivorio.dev626263.app618122.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri)
                                .putExtra("com.mivorio.dev626263.app618122.extra.TO_PATH", toPath));
                    }
                }
            }

            // This is a separate if rather than else-if, but the actions differ, so at most one
            // branch runs for an intent.
            if ("com.mivorio.dev626263.app618122.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.TO_PATH");
                        // The cached flag is set before the state changes to DOWNLOADED, which
                        // triggers STATUS_CHANGE through the listener.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // A download counts as this service's own when it is pending or names the
                        // current file. Only those release an active slot.
                        boolean isOurs = (isCurrent || isPending(fromUri));
                        if (isOurs) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (isOurs) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the URL was already applied to the current map above.
                    // Example: a download started under file A finishes after switching to B; if B
                    // contains the URL it is updated there, and A is updated through the updater.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updater = new Intent("com.mivorio.dev626263.app618122.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, then sets the updater's own name, key and path.
                                updater.putExtras(intent.getExtras());
                            }
                            updater
                                    .putExtra("com.mivorio.dev626263.app618122.extra.AUDIO_CACHE_FILENAME", cacheName)
                                    .putExtra("com.mivorio.dev626263.app618122.extra.KEY", fromUri)
                                    .putExtra("com.mivorio.dev626263.app618122.extra.PATH", toPath);
                            // Started as a foreground service, the same way the saver is started.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {

                        // A missing TOTAL_BYTES or PROGRESS_BYTES defaults to 0, and
                        // setProgress(0, 0, false) shows no bar. Both values are cast to int
                        // before being passed to setProgress.
                        long progress = intent.getLongExtra("com.mivorio.dev626263.app618122.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev626263.app618122.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Keeps only the last path segment, after '/' or else '\\'. Example:
                            // /data/cache/song.mp3 is shown as song.mp3.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                toPath = toPath.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {

                        // Sets CANCELLED through the listener, then releases the slot only for a
                        // download this service counts as its own.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app618122.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {

                        // Sends an ERROR broadcast with the message and URL when a message exists,
                        // the same as broadcastErrorFor. Otherwise it sends broadcastError's
                        // broadcast with no message.
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.mivorio.dev626263.app618122.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.mivorio.dev626263.app618122.extra.ERROR_MESSAGE", message)
                                    .putExtra("com.mivorio.dev626263.app618122.extra.FILE", fromUri));
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null set or null URL counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true once a delete has been attempted for a cached URL while connected, even if the
     * path is empty or the delete later fails. The outcome arrives later as a DELETED or ERROR
     * broadcast. A file already missing just clears the flag and sends no broadcast.
     */
    public final boolean deleteCached(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected() && cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback runs after the asynchronous delete finishes and uses
                        // whatever map is current at that moment.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cache.setCached(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })
                                .execute(path);
                    } else {
                        cache.setCached(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a MERGE_AND_DELETE load of another cache file; the results arrive in
     * AudioCacheLoaderReceiver. The key must not be null, because its length is read first.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + key, false);
                }
            }
            // Skips files flagged notfound by an earlier merge attempt, and the current file,
            // which cannot be merged into itself.
            if (!notFound && !key.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev626263.app618122.extra.FILENAME", key);
                intent.putExtra("com.mivorio.dev626263.app618122.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example with current file "a" and selectCache("b"): the map is registered and saved under
     * "a", then setCurrentCache("b", false) adopts a map registered under "b" or starts an empty
     * one and loads "b". On the first selection, when the current name is empty, the current
     * entries carry over instead.
     */
    public final void selectCache(String key) {
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(key, true);
                    return;
                }
                // keep the previous cache registered and save it before switching
                registerCache(currentFileName, cache);
                saveFile(currentFileName);
            }
            // Also reached when there is no map after onDestroy; setCurrentCache then creates a
            // new map.
            setCurrentCache(key, false);
        }
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing beyond the service being started.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev626263.app618122.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev626263.app618122.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
            // A request without a file name falls back to the current file.
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped when no change is newer than the last
            // confirmed save.
            if (intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanges()) {
                    saveFile(key);
                }
            } else {
                saveFile(key);
            }
        } else if (action.equals("com.mivorio.dev626263.app618122.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            loadFile(key);
        } else if (action.equals("com.mivorio.dev626263.app618122.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev626263.app618122.AudioCache.action.DOWNLOAD")) {
            // Passes the request's overwrite and autoplay options to download(), which keeps its
            // own pending and connectivity checks.
            String fromUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev626263.app618122.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev626263.app618122.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
