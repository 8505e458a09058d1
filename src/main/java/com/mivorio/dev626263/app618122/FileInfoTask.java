/*
 * Reads the tags of one audio source, given as a URL or a file path, and hands them to a Callback.
 * doInBackground opens the source, collects the tags with readTags and releases the retriever in
 * every case. It returns either the tag map or an IOException as a plain Object, and onPostExecute
 * passes that to deliver, which picks onResult or onError by its type. fromUri is set in
 * doInBackground and read in onPostExecute, so the second relies on the first having run on the
 * same task.
 */
package com.mivorio.dev626263.app618122;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of an audio file, at a URL or a path, with MediaMetadataRetriever.
 */
public class FileInfoTask extends BaseInfoTask<String> {

    public interface Callback {
        /**
         * metadata holds the tags found, by name: title, artist, album, year, track, genre,
         * bit_rate and sample_rate.
         */
        void onResult(String fromUri, Map<String, String> metadata);

        void onError(String fromUri, IOException e);
    }

    private final Callback callback;
    private String fromUri;

    public FileInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        fromUri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fromUri.contains("://")) {
                retriever.setDataSource(fromUri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(fromUri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports a source it cannot open with a RuntimeException such as
            // IllegalArgumentException; wrapping it gives the callback a single IOException type.
            return new IOException("Unable to read the tags of " + fromUri, e);
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(callback, fromUri, result);
    }

    @SuppressWarnings("unchecked")
    static void deliver(Callback callback, String fromUri, Object result) {
        if (result instanceof IOException) {
            callback.onError(fromUri, (IOException) result);
        } else {
            callback.onResult(fromUri, (Map<String, String>) result);
        }
    }

    static Map<String, String> readTags(MediaMetadataRetriever retriever) {
        // Tags the source lacks are left out rather than stored as null, so the map can be empty.
        Map<String, String> tags = new HashMap<>();
        put(tags, "title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        put(tags, "artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        put(tags, "album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        put(tags, "year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        put(tags, "track", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
        put(tags, "genre", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        put(tags, "bit_rate", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        put(tags, "sample_rate", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE));
        return tags;
    }

    private static void put(Map<String, String> tags, String name, String value) {
        if (value != null) {
            tags.put(name, value);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
