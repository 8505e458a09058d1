package com.mivorio.dev626263.app618122;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's entries, one per track uri. The saver and updater services read it on their
 * worker threads, so every method locks the map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Stands for "no map yet"; it is compared by reference.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * No Context is needed here: the service creates its map in a field initializer.
     */
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's entries replace this map's entries for the same uri.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The full path of the uri's file, "" for an unknown uri or one without a file.
     */
    public synchronized String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public String getDirectory() {
        return new File(MivorioApplication.getInstance().getFilesDir(), "cached_audio").getAbsolutePath();
    }

    /**
     * A file path in the cache directory, the same for the same uri: a hash of the uri keeps two
     * tracks with the same file name apart.
     */
    public String generatePath(String uri) {
        String fileName = String.format(Locale.US, "%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Only the file's name is kept. A different file the uri had before is deleted and reported to
     * the delete listener.
     */
    public synchronized void setPath(String uri, String path) {
        CacheItem item = getOrCreate(uri);
        String fileName = new File(path).getName();
        if (item.fileName.length() > 0 && !item.fileName.equals(fileName)) {
            File old = new File(getDirectory(), item.fileName);
            if (old.exists()) {
                boolean deleted = old.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(uri, old.getAbsolutePath(), deleted);
                }
            }
        }
        item.fileName = fileName;
        changed(uri, item);
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = getOrCreate(uri);
        item.cached = cached;
        changed(uri, item);
    }

    public synchronized void setPosition(String uri, int position) {
        CacheItem item = getOrCreate(uri);
        item.position = position;
        changed(uri, item);
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = getOrCreate(uri);
        item.state = state;
        changed(uri, item);
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    /**
     * The cache file holds the entry count, then per entry its uri, state, file name, cached flag
     * and position.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeInt(item.position);
        }
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        for (int n = in.readInt(); n > 0; --n) {
            CacheItem item = CacheItem.empty();
            String uri = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.position = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
