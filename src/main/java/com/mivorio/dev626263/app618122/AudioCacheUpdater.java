package com.mivorio.dev626263.app618122;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: the entry KEY is
 * marked cached and DOWNLOADED with the file PATH, and the file is saved. SAVED or ERROR goes out
 * with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev626263.app618122.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.PATH");
        String result = "ERROR";
        if (cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                // The registered map if that cache is in use, else the file's content.
                AudioCacheMap map = AudioCacheService.getCache(cacheName);
                if (map == null && getFileStreamPath(cacheName).exists()) {
                    try (InputStream in = openFileInput(cacheName)) {
                        map = AudioCacheMap.readFrom(in);
                    }
                } else if (map == null) {
                    map = new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                try (OutputStream out = openFileOutput(cacheName, Context.MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.mivorio.dev626263.app618122.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent.getExtras()));
    }
}
