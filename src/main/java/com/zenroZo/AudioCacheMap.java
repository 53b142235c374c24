/*
 * LRU table of cached audio downloads, keyed by URL and saved to one named file. Entry reads and
 * writes hold the map's lock. statusListener is called after that lock is released, while
 * DeleteListener runs inside put with the lock held. save writes entries oldest first and load
 * puts them back in that order, so recency survives a save and load. AudioCacheLoader fills a
 * fresh map with load.
 */
package com.zenroZo;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by audio URL: state, pinned flag, size and the path of the
 * downloaded copy. It holds at most {@code size} entries; the least recently used one is dropped
 * beyond that, and its file is deleted. The downloaded copies live in one folder of the app's
 * cache directory.
 */
public class AudioCacheMap {

    /**
     * With a limit of 0, each entry is dropped as soon as it is put, so this map never holds
     * entries.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public CacheController.StatusListener statusListener;
    public AudioCacheMap.DeleteListener deleteListener;

    /**
     * Told after the map deleted the file of an entry it dropped.
     */
    public interface DeleteListener {
        void onDelete(String fromUri, String path, boolean deleted);
    }

    /**
     * A new record is NONE, unpinned, size 0 and without a path until setters fill it.
     */
    private static final class Record {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean pinned;
        int size;
        String filePath;
    }

    private final LinkedHashMap<String, Record> entries;

    public AudioCacheMap(int size, AudioCacheMap.DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        final int maxEntries = size;
        // The true argument gives access order, so get and put move a key to the newest end and
        // eldest is always the least recently used entry.
        entries = new LinkedHashMap<String, Record>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Record> eldest) {
                // This runs after each insertion of a new key. For example, with maxEntries 3, a
                // fourth key makes the size 4, so the eldest entry is dropped and its file is
                // deleted.
                if (size() <= maxEntries) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, Record entry) {
        // Entries without a path, or whose file is already gone, are dropped without telling the
        // listener.
        if (entry.filePath == null || entry.filePath.length() == 0) {
            return;
        }
        File file = new File(entry.filePath);
        if (!file.exists()) {
            return;
        }
        // The listener learns whether delete succeeded; the entry leaves the map either way.
        boolean deleted = file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null) {
            listener.onDelete(key, entry.filePath, deleted);
        }
    }

    /**
     * Gets or creates the record, so every setter adds its key, and a new key may evict the eldest
     * entry.
     */
    private Record entry(String key) {
        Record entry = entries.get(key);
        if (entry == null) {
            entry = new Record();
            entries.put(key, entry);
        }
        return entry;
    }

    public synchronized boolean containsItem(String key) {
        // containsKey does not count as an access, so checking does not change the eviction order.
        return entries.containsKey(key);
    }

    /**
     * True when the entry is pinned to a downloaded copy.
     */
    public synchronized boolean isCached(String key) {
        Record entry = entries.get(key);
        // No disk check is made, so a pinned entry with a path counts as cached even after its
        // file is gone.
        return entry != null && entry.pinned && entry.filePath != null;
    }

    public synchronized CacheItem getItem(String key) {
        // Only the state, the pinned flag and the file's name are copied. An unknown key returns
        // CacheItem.empty() as it is and, unlike a setter, does not add the key.
        CacheItem item = CacheItem.empty();
        Record entry = entries.get(key);
        if (entry != null) {
            item.state = entry.state;
            item.pinned = entry.pinned;
            if (entry.filePath != null) {
                item.savedFileName = new File(entry.filePath).getName();
            }
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        Record entry = entries.get(key);
        return entry != null ? entry.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The listener is read once and called after the lock is released, so other threads are
        // not held up while it runs.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).pinned = flag;
    }

    public synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).size = size;
        }
        // The size is written first, so the listener that setState calls sees the new size.
        setState(key, state);
    }

    /**
     * The path of the entry's file. A key that is not an entry is taken as the name of a file in
     * the cache directory, as the screens pass {@link CacheItem#savedFileName}.
     */
    public synchronized String getFilePath(String key) {
        Record entry = entries.get(key);
        if (entry != null) {
            return entry.filePath;
        }
        // For example, the key song.mp3 with no entry gives song.mp3 inside the audio folder. A
        // known key whose record has no path gives null.
        return new File(getCacheDirectory(), key).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    /**
     * A path in the cache directory that no file has yet, named after the URL's extension.
     */
    public String createFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String suffix = extension != null && extension.length() > 0 ? "." + extension : "";
        // The stem is the current time in hex, an underscore and the key's hash in hex. If
        // stem.mp3 exists, stem_1.mp3, stem_2.mp3 and so on are tried; no file is created here.
        String stem = Long.toHexString(System.currentTimeMillis()) + "_" + Integer.toHexString(key.hashCode());
        File file = new File(getCacheDirectory(), stem + suffix);
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), stem + "_" + i + suffix);
        }
        return file.getPath();
    }

    public synchronized String getFileName(String key) {
        Record entry = entries.get(key);
        // Returns an empty string, not null, for an unknown key or an entry without a path.
        return entry != null && entry.filePath != null ? new File(entry.filePath).getName() : "";
    }

    /**
     * The folder "audio" in the app's cache directory, which Android gives as java.io.tmpdir.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Takes over the entries of another map; where both hold a URL, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Records are copied under the other map's lock and then added under this map's lock. The
        // two locks are never held together, and the maps share no Record objects.
        LinkedHashMap<String, Record> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Record> e : other.entries.entrySet()) {
                Record entry = new Record();
                entry.state = e.getValue().state;
                entry.pinned = e.getValue().pinned;
                entry.size = e.getValue().size;
                entry.filePath = e.getValue().filePath;
                copy.put(e.getKey(), entry);
            }
        }
        synchronized (this) {
            // putAll moves keys that already exist to the newest end and may evict this map's
            // least recently used entries, deleting their files.
            entries.putAll(copy);
        }
    }

    /**
     * Writes the entries to the app's private cache file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream data = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            // The layout is the entry count, then for each entry the URL, the state name, the
            // pinned flag, the size and the path, with an empty string when there is no path.
            data.writeInt(entries.size());
            for (Map.Entry<String, Record> e : entries.entrySet()) {
                Record entry = e.getValue();
                data.writeUTF(e.getKey());
                data.writeUTF(entry.state.name());
                data.writeBoolean(entry.pinned);
                data.writeInt(entry.size);
                data.writeUTF(entry.filePath != null ? entry.filePath : "");
            }
        } finally {
            data.close();
        }
    }

    /**
     * Reads the entries written by {@link #save}; a missing file throws FileNotFoundException.
     */
    synchronized void load(Context context, String filename) throws IOException {
        DataInputStream data = new DataInputStream(context.openFileInput(filename));
        try {
            // Records are added to whatever the map already holds. More records than the size
            // limit evict the earliest ones read and delete their files.
            int count = data.readInt();
            for (int i = 0; i < count; i++) {
                String key = data.readUTF();
                Record entry = new Record();
                entry.state = CacheItem.CacheState.valueOf(data.readUTF());
                entry.pinned = data.readBoolean();
                entry.size = data.readInt();
                String path = data.readUTF();
                // An empty path read back becomes null again, which reverses what save wrote.
                entry.filePath = path.length() > 0 ? path : null;
                entries.put(key, entry);
            }
        } finally {
            data.close();
        }
    }
}
