package com.mivorio.dev626263.app618122;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files, registers the map with AudioCacheService
 * under the file's name, then reports LOADED, FILE_NOT_FOUND or ERROR through a local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FILENAME");
        String result = "ERROR";
        if (key != null && key.length() > 0) {
            if (!getFileStreamPath(key).exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try (InputStream in = openFileInput(key)) {
                    // Registered first: the service looks the map up by key when LOADED arrives.
                    AudioCacheService.registerCache(key, AudioCacheMap.readFrom(in));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.mivorio.dev626263.app618122.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev626263.app618122.extra.FILENAME", key)
                .putExtra("com.mivorio.dev626263.app618122.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.MERGE_AND_DELETE", false)));
    }
}
