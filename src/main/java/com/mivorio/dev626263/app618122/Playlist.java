/*
 * Holds a fixed list of audio tracks with a current track index, a play order and shuffle and
 * repeat settings, and moves the index forward or back through advance and previous. With SHUFFLE,
 * a permutation array maps play positions to track indexes, so moving means finding the current
 * track's position in it and taking the neighbouring entry. PlaylistBuilder makes a Playlist from
 * resource or string arrays, expanding .m3u entries from assets or the network, and can be
 * cancelled from another thread. PlaylistFile saves a Playlist to a JSON app file through a
 * temporary file and restores it. A static count of created lists is kept under the class lock.
 */
package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of an audio screen, shared with AudioService, which moves the current index as it
 * plays. While shuffleMode is SHUFFLE the list is walked in a shuffled order; the current index
 * always names a track of the list itself.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user skips. AUTOMATIC: the track playing has ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistLoadMode { AUTOMATIC }

    private static final String TAG = "Playlist";
    /**
     * Count of every Playlist constructed in this process, reported by logState; guarded by the
     * Playlist class lock.
     */
    private static int created;

    /** The list's path, which is also the asset folder of its ASSET tracks. */
    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String category;
    public String imageUri;
    /**
     * Empty rather than null by default, the same value build and createPlaylist use when no
     * folder is known.
     */
    public String folder = "";
    /** The screen that shows the list; the player's notification opens it. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 where entry p is the track played at position p. It starts as the
     * identity, so in SEQUENTIAL mode positions and indexes agree; shuffle reorders it without
     * touching currentIndex.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and the accessors
     * treat an out-of-range value like -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // The caller's list is copied, so later changes to it do not reach this playlist, and the
        // copy is wrapped so the tracks cannot be changed here either.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Builders may construct lists on worker threads, so the shared counter is bumped under
        // the same class lock that logState takes.
        synchronized (Playlist.class) {
            created++;
        }
    }

    /** True when a track type of the resource list is PLAYLIST, so the list must be expanded. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayId);
        // Only as many entries as both arrays hold are checked, so extra types or extra files are
        // ignored.
        int count = Math.min(types.length, res.getStringArray(filesArrayId).length);
        for (int i = 0; i < count; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void logState() {
        synchronized (Playlist.class) {
            Log.d(TAG, "playlists created: " + created);
        }
    }

    static AudioItem.TrackType trackType(String name) {
        // Trimmed and upper-cased with Locale.US, so " playlist " maps to PLAYLIST whatever the
        // device locale; a name that is not a TrackType throws IllegalArgumentException from
        // Enum.valueOf.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // False while there is no current track, even when both index and currentIndex are -1.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so a list holding the same track twice always yields the
            // earlier index.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two distinct lists with null ids are never the same; an equal non-null id is enough even
        // when their tracks differ.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same tracks in the same places. */
    public boolean isEqualTo(Playlist other) {
        // Cheap checks come first, identity by id and then size, before each track is compared
        // with the one at the same index.
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameOrder(Playlist other) {
        // Compares play orders only: two unshuffled lists of equal size always match, whatever
        // their tracks.
        return other != null && Arrays.equals(order, other.order);
    }

    public void shuffle() {
        // Fisher-Yates over the order array: each position i, from the end down, swaps with a
        // random position in 0..i. currentIndex is kept, so the current track stays current while
        // the positions around it change.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next track. At the end a MANUAL skip wraps to the start, and so does the end of
     * a track with repeat ALL_TRACKS; with repeat OFF it returns false and the index stays. Repeat
     * ONE_TRACK keeps the current track when it ends.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With repeat ONE_TRACK a track that ends is played again by leaving the index as it is; a
        // MANUAL skip still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track playPosition gives -1, so the walk starts at position 0. Example
        // with 3 tracks, SEQUENTIAL, current 2: position 3 is past the end, so AUTOMATIC with
        // repeat OFF returns false and keeps 2, while MANUAL wraps to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Turns the position back into a track index: in SHUFFLE with order [2,0,1], position 1
        // gives track 0.
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // With no current track this is -2, and from the first position it is -1; both wrap to
            // the last position.
            int position = playPosition() - 1;
            currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        }
    }

    private int playPosition() {
        // In SEQUENTIAL the position is the index itself; no current track gives -1 in either
        // mode.
        if (!isValidIndex(currentIndex) || shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        // Linear search, because order maps positions to tracks and not back.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // position must lie in 0..size-1; both callers wrap it before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a Playlist from track lists, expanding PLAYLIST entries into their tracks. The
     * expansion may read the network, so it runs on a worker thread and cancel() stops it.
     */
    public static class PlaylistBuilder {
        /**
         * Asset folder of the list and the id of the built Playlist; ASSET entries of an asset
         * .m3u are relative to it.
         */
        public String path;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String album;
        public String artist;
        public String category;
        public String imageUri;

        private final Context context;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() and the is... queries may come from a thread other than the
         * one adding tracks; failed is only set in expand and read in build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // The application context is kept, as it outlives any screen that starts the build.
            this.context = context.getApplicationContext();
            this.title = null;
        }

        /** The id is the list's path, so an expanded list keeps its asset folder. */
        public PlaylistBuilder(String id, String title) {
            // MivorioApplication sets its instance in its onCreate, so before the app has started
            // this context is null and asset entries cannot be opened.
            this.context = MivorioApplication.getInstance();
            this.path = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Marks a build in progress until build() clears it, even when build then returns
            // null.
            started = true;
            // files sets the count, so titles, descriptions and types must each have at least as
            // many entries. A cancel stops before the next entry and keeps what was added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = trackType(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // The .m3u's entries are added in its place, in order; its own title is not
                    // used, and its description is given to every entry.
                    expand(files[i], descriptions[i]);
                }
                else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            return this;
        }

        /** Null when cancelled or when a PLAYLIST entry could not be read. */
        public Playlist build() {
            // Cleared before the checks, so a cancelled or failed build also ends as not started.
            started = false;
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = path;
            // A null path gives an empty folder, the same default a new Playlist has.
            playlist.folder = path != null ? path : "";
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.category = category;
            playlist.imageUri = imageUri;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The order is drawn here, so a SHUFFLE list starts in a random order; the current
            // index is left at -1 for the player to set.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Only sets a flag: addTracks and expand see it before their next entry or line, and
            // build then returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        /** True while a PLAYLIST entry is being read. */
        public boolean isRunning() {
            return running;
        }

        /**
         * Reads an .m3u file, from a URL or from the asset folder, and adds its entries. An entry
         * is an asset next to an asset .m3u, else a URL: a STREAM when its #EXTINF length is
         * negative, a REMOTE file otherwise.
         */
        private void expand(String file, String description) {
            running = true;
            BufferedReader reader = null;
            try {
                // Anything with a scheme is read over the network; otherwise the file is an asset
                // under path, e.g. path music and file a.m3u open music/a.m3u.
                boolean remote = file.contains("://");
                InputStream in;
                if (remote) {
                    URLConnection connection = new URL(file).openConnection();
                    // 15 s each to connect and to wait for data, so a stalled server ends in an
                    // IOException instead of blocking the build indefinitely.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    in = connection.getInputStream();
                }
                else {
                    in = context.getAssets().open(path != null && path.length() > 0 ? path + "/" + file : file);
                }
                // The reader wraps the stream, so closing it in finally closes the underlying
                // stream too.
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String entryTitle = null;
                // live and entryTitle carry the last #EXTINF over to the next entry line and are
                // reset after it, so one tag never applies to two entries.
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The length follows the 8-character tag: #EXTINF:-1,Radio gives live true
                        // and title Radio; with no comma the title falls back to the entry line.
                        live = line.substring(8).trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri;
                        if (remote) {
                            // Relative entries resolve against the .m3u's URL, so line b.mp3 in
                            // .../a/list.m3u becomes .../a/b.mp3. A malformed URL is an
                            // IOException and fails the whole list.
                            uri = new URL(new URL(file), line).toString();
                        }
                        else {
                            // Local entries are relative to the .m3u's own folder within path:
                            // file sub/list.m3u and line x.mp3 give sub/x.mp3; with no slash in
                            // file the line is kept as it is.
                            uri = line.contains("://") ? line : file.substring(0, file.lastIndexOf('/') + 1) + line;
                        }
                        // Only the resulting uri decides the type, so an .m3u never yields
                        // PLAYLIST entries and nothing is expanded twice.
                        AudioItem.TrackType type = !uri.contains("://") ? AudioItem.TrackType.ASSET
                                : live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
                        items.add(new AudioItem(entryTitle != null ? entryTitle : line, description, uri, type));
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            catch (IOException e) {
                Log.w(TAG, "Unable to read playlist " + file, e);
                // Entries read before the error stay in items, but build returns null for the
                // whole builder.
                failed = true;
            }
            finally {
                close(reader);
                // Cleared in finally, so isRunning turns false after success, failure or cancel
                // alike.
                running = false;
            }
        }
    }

    /**
     * A Playlist kept as JSON in a private app file, with the time it was written. Setting action
     * to CANCEL stops a read or write that is running.
     */
    public static class PlaylistFile {

        public enum PlaylistFileAction { NONE, READ, WRITE, CANCEL }

        /**
         * Volatile so a CANCEL set from another thread is seen by the loops in read and write.
         * Once CANCEL, it stays so: begin refuses new work and end does not reset it.
         */
        public volatile PlaylistFileAction action = PlaylistFileAction.NONE;
        /** When the file was written, in ms. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private boolean failed;

        public PlaylistFile() {
            // With no playlist this instance can only read; write uses the playlist given to the
            // other constructor.
            this.playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException. A cancelled read leaves no playlist. */
        public void read(Context context, String filename) throws IOException {
            // Cancelled before starting: read returns quietly, whereas write throws in the same
            // case.
            if (!begin(PlaylistFileAction.READ)) {
                return;
            }
            Reader reader = null;
            try {
                reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked after each chunk of up to 4096 chars; returning here leaves json
                    // unset, so createPlaylist yields null after a first read.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                JSONObject read = new JSONObject(text.toString());
                // A file without a timestamp is a JSONException and is reported as not a playlist
                // file.
                timestamp = read.getLong("timestamp");
                // json is set only once the whole text has parsed, so a failed read keeps any
                // earlier result.
                json = read;
            }
            catch (JSONException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            catch (IOException e) {
                failed = true;
                throw e;
            }
            finally {
                close(reader);
                // end runs after every outcome, returning action to NONE unless a cancel came in.
                end();
            }
        }

        /** The playlist read, or null when nothing was read. */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required, and one missing fails the whole list; a missing
                    // title or description comes back as an empty string, the other fields as
                    // null.
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                            track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // Shuffle and repeat modes and the current index are not in the file, so the
                // restored list starts SEQUENTIAL, OFF and with no current track.
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.album = json.optString("album", null);
                result.artist = json.optString("artist", null);
                result.category = json.optString("category", null);
                result.imageUri = json.optString("imageUri", null);
                // optString without a default gives an empty folder when it is missing, as build
                // does for a null path.
                result.folder = json.optString("folder");
                result.ownerClassName = json.optString("ownerClassName", null);
                return result;
            }
            catch (JSONException e) {
                Log.w(TAG, "Unable to read the playlist", e);
                failed = true;
                return null;
            }
        }

        /** Writes to a temporary file first, so a cancelled or failed write keeps the old file. */
        public void write(Context context, String filename) throws IOException {
            if (!begin(PlaylistFileAction.WRITE)) {
                throw new InterruptedIOException("Cancelled");
            }
            FileOutputStream out = null;
            // The temporary file sits next to the target in the app's private files folder, named
            // filename.tmp.
            File temp = context.getFileStreamPath(filename + ".tmp");
            try {
                JSONObject file = new JSONObject();
                file.put("timestamp", System.currentTimeMillis());
                // org.json drops a key whose value is null, so null fields are absent from the
                // file and come back through the optString defaults.
                file.put("id", playlist.id);
                file.put("title", playlist.title);
                file.put("description", playlist.description);
                file.put("album", playlist.album);
                file.put("artist", playlist.artist);
                file.put("category", playlist.category);
                file.put("imageUri", playlist.imageUri);
                file.put("folder", playlist.folder);
                file.put("ownerClassName", playlist.ownerClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Cancel is checked per track and again before the rename, so the target is
                    // only replaced by a complete new file.
                    if (isCancelled()) {
                        throw new InterruptedIOException("Cancelled");
                    }
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                file.put("tracks", tracks);
                out = new FileOutputStream(temp);
                out.write(file.toString().getBytes("UTF-8"));
                // Closed and nulled before the rename so the data is flushed and finally does not
                // close it twice.
                out.close();
                out = null;
                // A false result from renameTo is reported as an IOException, like a cancel at
                // this point.
                if (isCancelled() || !temp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException(isCancelled() ? "Cancelled" : "Unable to write " + filename);
                }
            }
            catch (JSONException e) {
                failed = true;
                throw new IOException("Unable to write " + filename, e);
            }
            catch (IOException e) {
                failed = true;
                throw e;
            }
            finally {
                close(out);
                // After a successful rename the temporary name no longer exists, so this only
                // removes what a failed or cancelled write left behind.
                temp.delete();
                end();
            }
        }

        public boolean isCancelled() {
            return action == PlaylistFileAction.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return action == PlaylistFileAction.READ;
        }

        public boolean isWriting() {
            return action == PlaylistFileAction.WRITE;
        }

        /**
         * Synchronized with end, so the check for CANCEL and the change of action happen as one
         * step with respect to end.
         */
        private synchronized boolean begin(PlaylistFileAction step) {
            if (isCancelled()) {
                return false;
            }
            action = step;
            return true;
        }

        private synchronized void end() {
            if (!isCancelled()) {
                action = PlaylistFileAction.NONE;
            }
        }
    }

    /**
     * Accepts null, for streams that were never opened, and ignores a failing close so it can sit
     * in finally blocks without replacing the first error.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // Nothing left to do with it.
            }
        }
    }
}
