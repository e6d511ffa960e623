/*
 * Keeps the entries in a LinkedHashMap in access order, so each get or put moves a key to the end
 * and the eldest entry sits first. Setters go through item, which adds a missing key and then
 * trims. Readers only look up, and fall back to READY, an empty item or an empty path. Status
 * changes reach statusListener after the lock is released, and trim reports file deletions to
 * deleteListener. writeTo and readFrom persist the folder and the entries in recency order, and
 * mergeFrom folds in another map.
 */
package com.melrefen.tusa;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one named audio cache, least recently used first. Past its size, the least
 * recently used entry that is not pinned is dropped together with its file.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int size;
    /**
     * The true flag (access order) makes get count as a use, so lookups in getStatus, isCached,
     * getFilePath or createTargetPath refresh a key. containsKey in isLoaded and plain iteration
     * do not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /** Android points java.io.tmpdir at the app's cache folder. */
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /** Returns the entry of key, adding it (and dropping the eldest unpinned one past the size). */
    private synchronized CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private synchronized void trim() {
        final Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        // The newest entry is last, so it is never the one dropped.
        for (int excess = items.size() - size; excess > 0 && entries.hasNext(); ) {
            final Map.Entry<String, CacheItem> entry = entries.next();
            final CacheItem dropped = entry.getValue();
            if (!dropped.pinned && entries.hasNext()) {
                entries.remove();
                excess--;
                final File file = new File(dropped.path);
                // The listener only hears of files that existed. An entry with an empty path or an
                // already missing file is dropped without a report.
                if (dropped.path.length() > 0 && file.exists()) {
                    final boolean success = file.delete();
                    if (deleteListener != null) deleteListener.onDeleteResult(entry.getKey(), dropped.path, success);
                }
            }
        }
    }

    private void statusChanged(final String key, final CacheItem.Status status) {
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    void setStatus(final String key, final CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // This call is made after the synchronized block, so the listener runs without this map's
        // lock held.
        statusChanged(key, status);
    }

    synchronized void setPinned(final String key, final boolean pinned) {
        item(key).pinned = pinned;
    }

    synchronized void setPosition(final String key, final int position) {
        item(key).position = position;
    }

    void updateItem(final String key, final int position, final CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = item(key);
            item.position = position;
            item.status = status;
        }
        statusChanged(key, status);
    }

    synchronized CacheItem.Status getStatus(final String key) {
        final CacheItem item = items.get(key);
        // An unknown key reads as READY and is not added.
        return item != null ? item.status : CacheItem.Status.READY;
    }

    synchronized CacheItem getCacheItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean isLoaded(final String key) {
        return items.containsKey(key);
    }

    /** True while the key's audio is held in the cache: downloaded there and not deleted since. */
    synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.pinned && item.path.length() > 0;
    }

    String getDirectory() {
        return directory;
    }

    /** The key's own file, else a free file in the folder named after the URI's last segment. */
    synchronized String createTargetPath(final String key) {
        final CacheItem item = items.get(key);
        if (item != null && item.path.length() > 0) return item.path;
        String name = Uri.parse(key).getLastPathSegment();
        // Example: a last segment of "my song.mp3" becomes "my_song.mp3", and a missing or empty
        // segment becomes "audio".
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A dot at index 0 does not count as an extension. "song.mp3" becomes "song_1.mp3", then
        // "song_2.mp3", while ".mp3" becomes ".mp3_1".
        final int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String path = new File(directory, name).getPath();
        // The path chosen here is not recorded, so setTargetPath has to follow before the next
        // call. Otherwise two calls could return the same free path.
        for (int n = 1; isTaken(path); n++) {
            path = new File(directory, name.substring(0, dot) + "_" + n + name.substring(dot)).getPath();
        }
        return path;
    }

    /**
     * Counts a path as taken if an entry holds it or a file exists there. It reads items without
     * its own lock, so callers must hold the map's lock.
     */
    private boolean isTaken(final String path) {
        for (final CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return new File(path).exists();
    }

    synchronized void setTargetPath(final String key, final String path) {
        item(key).path = path;
    }

    synchronized String getFilePath(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    String getFileName(final String key) {
        return new File(getFilePath(key)).getName();
    }

    /** Takes every entry of other, whose entries win over this map's. */
    void mergeFrom(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        // Other's entries are copied under its own lock, and that lock is released before this
        // map's lock is taken, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                // Putting an existing key moves it to the end, so the merged keys become the most
                // recent, in other's order. trim may then drop this map's older unpinned entries
                // and delete their files.
                items.put(entry.getKey(), entry.getValue().copy());
            }
            trim();
        }
    }

    /** Writes the folder, then every entry, least recently used first. */
    synchronized void writeTo(final OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeUTF(directory);
        // Iteration runs from least to most recently used, and readFrom's puts rebuild the same
        // recency order. writeUTF fails with UTFDataFormatException for a string over 65535
        // encoded bytes.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.position);
            out.writeUTF(item.path);
        }
        out.flush();
    }

    static AudioCacheMap readFrom(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        // The map that is read gets the default size and no delete listener. Entries are put
        // directly without a trim, so it can hold more than its size until the next added key
        // trims it.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.directory = in.readUTF();
        for (int n = in.readInt(); n > 0; n--) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (final IllegalArgumentException e) {
                // An unknown status name becomes an IOException, so AudioCacheLoader reports it as
                // ERROR instead of crashing.
                throw new IOException(e);
            }
            item.pinned = in.readBoolean();
            item.position = in.readInt();
            item.path = in.readUTF();
            map.items.put(key, item);
        }
        return map;
    }
}
