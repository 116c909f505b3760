package com.torlelor.whaleorcasounds;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Index of the audio cache: source URI to {@link CacheItem}. It holds at most the number of entries it is
 * given; when it grows past that, the least recently used entry falls out and its file is deleted.
 */
public class AudioCacheMap {

    /**
     * Listener of finished file deletions.
     */
    public interface DeleteListener {
        /**
         * Called when the file of an entry that fell out of the index has been deleted, or could not be.
         *
         * @param key     Key (source URI) of the entry.
         * @param path    Path of the file.
         * @param success Whether the file was deleted.
         */
        void onDeleteFinished(String key, String path, boolean success);
    }

    /**
     * Empty index.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Listener of state changes.
     */
    public StateListener stateListener;

    /**
     * Listener of finished deletions.
     */
    public DeleteListener deleteListener;

    /**
     * Entries by key, least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * @param maxSize        Most entries held, but for a least recently used one whose file is kept.
     * @param deleteListener Listener of finished deletions.
     */
    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // With access order true, get and put move an entry to the end, so the eldest is the least
        // recently used. 16 and 0.75 are HashMap's usual capacity and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Checked after each put and removes at most one entry. Example: maxSize 2,
                // entries A and B, then C is put: size 3 > 2, so A goes and its file is deleted.
                // If A is kept, size stays 3. EMPTY has maxSize 0, so each put there drops the
                // eldest entry unless it is kept.
                if (size() <= maxSize || eldest.getValue().keep) {
                    // A kept file stays with its entry
                    return false;
                }
                // The file is deleted while the entry is still in the map, just before its
                // removal.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the file of an entry that falls out of the index.
     *
     * @param key  Key of the entry.
     * @param item The entry.
     */
    private void deleteFile(final String key, final CacheItem item) {
        final File file = new File(toPath(item.filePath));
        // An entry with no file name deletes nothing. The listener hears only about files that
        // existed.
        if ((item.filePath.length() > 0) && file.exists()) {
            final boolean deleted = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleteFinished(key, file.getPath(), deleted);
            }
        }
    }

    /**
     * Returns the entry of a key, adding an empty one if there is none.
     *
     * @param key Key (source URI).
     * @return The entry.
     */
    private CacheItem item(final String key) {
        // get counts as an access and makes the entry most recent. Putting a new entry can push
        // out the eldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Returns the cache folder: "AudioCache" on external storage.
     *
     * @return Path of the cache folder.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * Makes a file name for a URI: its last path segment, made safe, with the URI's hash and the extension.
     *
     * @param url Source URI.
     * @return File name in the cache folder.
     */
    public String makeFileName(final String url) {
        final String segment = Uri.parse(url).getLastPathSegment();
        final String name = (segment != null) ? segment : "";
        final int dot = name.lastIndexOf('.');
        final String base = ((dot >= 0) ? name.substring(0, dot) : name).replaceAll("[^A-Za-z0-9_-]", "_");
        final String extension = (dot >= 0) ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // The base is cut to 40 characters. The URL hash keeps names apart when two URLs share a
        // last segment.
        return base.substring(0, Math.min(base.length(), 40)) + "_" + Integer.toHexString(url.hashCode()) + extension;
    }

    /**
     * Sets the file of a key.
     *
     * @param key  Key (source URI).
     * @param name File name in the cache folder (or a full path).
     */
    public synchronized void setFilePath(final String key, final String name) {
        item(key).filePath = name;
    }

    /**
     * Returns the full path of the file of a key. A value that is not a key, such as a stored file name
     * ({@link CacheItem#filePath}) or path, gives that file.
     *
     * @param key Key (source URI), file name or path.
     * @return Full path, or "" when the key has no file.
     */
    public synchronized String getFilePath(final String key) {
        final CacheItem item = items.get(key);
        // A key not in the index is taken as a file name or path itself.
        final String name = (item != null) ? item.filePath : key;
        return (name.length() > 0) ? toPath(name) : "";
    }

    /**
     * Returns the full path of a file name in the cache folder; a full path is returned as it is.
     *
     * @param name File name or full path.
     * @return Full path.
     */
    private String toPath(final String name) {
        return new File(name).isAbsolute() ? name : new File(getCacheDir(), name).getPath();
    }

    /**
     * Returns the file name of a key.
     *
     * @param key Key (source URI).
     * @return File name, or "" when the key has no file.
     */
    public synchronized String getFileName(final String key) {
        final CacheItem item = items.get(key);
        // getName keeps only the last segment, so a stored full path gives just its file name.
        return (item != null) ? new File(item.filePath).getName() : "";
    }

    /**
     * @param key Key (source URI).
     * @return State of the key, {@link CacheItem.CacheState#NONE} when not in the index.
     */
    public synchronized CacheItem.CacheState getState(final String key) {
        // getItem does not add an entry, unlike the setters.
        return getItem(key).state;
    }

    /**
     * Returns whether the key has a file in the cache (one is assigned when its download is queued).
     *
     * @param key Key (source URI).
     * @return true if the key is in the index with a file.
     */
    public synchronized boolean isDownloaded(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) && (item.filePath.length() > 0);
    }

    /**
     * @param key Key (source URI).
     * @return true if the key is in the index.
     */
    public synchronized boolean containsKey(final String key) {
        return items.containsKey(key);
    }

    /**
     * @param key Key (source URI).
     * @return Entry of the key, or {@link CacheItem#empty()} when not in the index.
     */
    public synchronized CacheItem getItem(final String key) {
        // Even this lookup counts as an access and reorders the entries.
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * @param key  Key (source URI).
     * @param keep Whether the file is kept.
     */
    public synchronized void setKeep(final String key, final boolean keep) {
        item(key).keep = keep;
    }

    /**
     * @param key      Key (source URI).
     * @param progress Playback progress.
     */
    public synchronized void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    /**
     * Sets progress and state of a key, and tells the state listener.
     *
     * @param key      Key (source URI).
     * @param progress Playback progress.
     * @param state    New state.
     */
    public synchronized void setProgressState(final String key, final int progress, final CacheItem.CacheState state) {
        item(key).progress = progress;
        setState(key, state);
    }

    /**
     * Sets the state of a key, and tells the state listener.
     *
     * @param key   Key (source URI).
     * @param state New state.
     */
    public synchronized void setState(final String key, final CacheItem.CacheState state) {
        // item() adds the entry if missing, so setting the state of an unknown key adds it and may
        // push out the eldest.
        item(key).state = state;
        if (stateListener != null) {
            // The listener is called while this map's lock is held.
            stateListener.onStateChanged(key, state);
        }
    }

    /**
     * Adds the entries of another index to this one; the other index's entries win.
     *
     * @param other Index to merge in.
     */
    public synchronized void merge(final AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so merged entries become most recent and can push out this
            // map's eldest entries, deleting their files.
            items.putAll(other.items);
        }
    }

    /**
     * Writes the index to a file.
     *
     * @param file File to write.
     * @throws IOException if it cannot be written.
     */
    public synchronized void write(final File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Format: count, then per entry the key, state name, keep, progress and file path.
            // read() must use the same order. writeUTF throws UTFDataFormatException for a string
            // over 65535 encoded bytes.
            out.writeInt(items.size());
            // Iterating does not change the access order, so the file lists least recently used
            // first.
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.keep);
                out.writeInt(item.progress);
                out.writeUTF(item.filePath);
            }
        }
    }

    /**
     * Reads the entries of a file written by {@link #write(File)} into the index.
     *
     * @param file File to read.
     * @throws IOException if it cannot be read.
     */
    public synchronized void read(final File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Entries go through put, so reading into a map that already has entries merges them.
            // Each read entry ends up more recent than the one before it.
            for (int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown name, rethrown as
                // IOException. Entries already read stay in the map.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.progress = in.readInt();
                item.filePath = in.readUTF();
                items.put(key, item);
            }
        } catch (final IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
