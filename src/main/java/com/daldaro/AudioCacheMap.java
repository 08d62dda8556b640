/*
 * Keeps one CacheItem per track URI in a concurrent map. Entries are created on the first write
 * through entry(), while a read for an unknown URI returns an empty item and creates nothing.
 * Paths are stored relative to the fixed cache directory and made absolute again when read. The
 * whole map can be written to a private app file in a fixed binary layout and read back, or merged
 * with another map. Only setStatus notifies the listener; changes to path, downloaded and progress
 * are silent.
 */
package com.daldaro;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by track URI. The files live in one directory on external storage;
 * every status change goes to statusListener.
 */
public class AudioCacheMap {

    public interface MapCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * This one map has no callback and no entries at creation, and it is shared by everything that
     * uses EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapCallback callback;
    CacheController.StatusListener statusListener;
    /**
     * ConcurrentHashMap lets the IntentService worker threads and other threads use entries at
     * once. It rejects null keys, which is why isTracked checks for a null uri first.
     */
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    AudioCacheMap(MapCallback callback) {
        this.callback = callback;
    }

    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.daldaro/files/audio_cache").getAbsolutePath();
    }

    boolean isTracked(String uri) {
        return uri != null && entries.containsKey(uri);
    }

    boolean isCached(String uri) {
        // An untracked URI counts as not cached.
        return isTracked(uri) && entries.get(uri).downloaded;
    }

    CacheItem getItem(String uri) {
        // An untracked or null uri gets CacheItem.empty() instead, and no entry is added.
        return isTracked(uri) ? entries.get(uri) : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The entry's file as an absolute path, or "" when it has none.
     */
    String getPath(String uri) {
        String localPath = getItem(uri).localPath;
        // For example, a stored "1a_song.mp3" comes back as "<cache dir>/1a_song.mp3".
        return localPath.isEmpty() ? "" : new File(getDirectory(), localPath).getPath();
    }

    /**
     * Stores a path inside the cache directory relative to it.
     */
    void setPath(String uri, String path) {
        // The separator is added so that a sibling such as audio_cache2 is not taken for the
        // directory. "<dir>/x.mp3" is stored as "x.mp3", and a path outside the directory is kept
        // whole.
        String prefix = getDirectory() + File.separator;
        entry(uri).localPath = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    /**
     * A file in the cache directory named after the URI, for example
     * ".../audio_cache/1a2b3c_song.mp3" for "http://host/song.mp3".
     */
    String generatePath(String uri) {
        // toHexString prints a negative hash as eight unsigned digits, so the prefix never has a
        // minus sign, and it keeps apart two URLs that share a file name.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_"
                + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
        entry(uri).status = status;
        // The listener is read into a local once, so it cannot change between the null check and
        // the call.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * Takes in the other map's entries; where both hold a URI, the other map's entry wins.
     */
    void merge(AudioCacheMap other) {
        // putAll puts the other map's CacheItem objects in as they are, so later changes to an
        // entry through either map show in both.
        entries.putAll(other.entries);
    }

    private CacheItem entry(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = new CacheItem();
            // isLocal is fixed when the entry is created, true for anything but an http or https
            // URL, and is never recomputed.
            item.isLocal = !URLUtil.isNetworkUrl(uri);
            entries.put(uri, item);
        }
        return item;
    }

    /**
     * Writes the map into the named file of the app's files.
     */
    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's old contents. try-with-resources flushes and closes the
        // stream even when write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        // The layout is an int count, then for each entry: uri, isLocal, localPath, status name,
        // downloaded and progress. read() must use exactly this order.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.isLocal);
            out.writeUTF(item.localPath);
            // Status is stored by enum name, so renaming a constant makes older files fail to
            // load.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map saved in the named file of the app's files; FileNotFoundException when it is absent.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return read(in);
        }
    }

    private static AudioCacheMap read(DataInputStream in) throws IOException {
        // A loaded map has no callback and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map. A file that ends early throws EOFException,
        // which is an IOException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.isLocal = in.readBoolean();
            item.localPath = in.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, which AudioCacheLoader reports as
                // ERROR.
                throw new IOException("Invalid cache file", e);
            }
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            map.entries.put(uri, item);
        }
        return map;
    }
}
