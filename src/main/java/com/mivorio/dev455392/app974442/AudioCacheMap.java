/*
 * Keeps one entry per URL in insertion order. Reads return copies or defaults for unknown URLs,
 * while every setter creates the entry on first use through entry(). setItemStatus and mergeFrom
 * call their listeners, and mergeFrom deletes files, only after the lock is released. load and
 * save go through AtomicFile, so an interrupted write leaves the earlier file readable.
 */
package com.mivorio.dev455392.app974442;

import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URL. It is used from the main thread, the service
 * threads and the screens' sync tasks, so every access holds the map's lock. Its file is JSON,
 * {"items":[{"url","path","cached","status","progress"}, ...]}, written through AtomicFile.
 */
public class AudioCacheMap {

    /**
     * Called after mergeFrom tries to delete a replaced file, with the entry's URL, its old path
     * and whether the delete succeeded.
     */
    interface DeleteListener {
        void onFileDeleted(String uriStr, String pathStr, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile because these are read without the lock, from whichever thread changes an entry.
     */
    public volatile DeleteListener cacheMapListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    /**
     * Insertion order is kept, so save writes entries in the order they were first added and load
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        cacheMapListener = listener;
    }

    /**
     * Callers must hold the lock. An unknown URL gets a new entry whose fileName is the URL, so
     * setters work on URLs not yet seen.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.fileName = url;
            items.put(url, item);
        }
        return item;
    }

    /**
     * Returning copies means callers never share a mutable entry with the map.
     */
    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.fileName = from.fileName;
        item.path = from.path;
        item.cached = from.cached;
        item.status = from.status;
        item.progress = from.progress;
        return item;
    }

    public synchronized boolean isItemAvailable(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isItemCached(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // An unknown or null URL yields CacheItem.empty() rather than null.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getItemStatus(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized String getItemPath(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.path : "";
    }

    /**
     * The status changes under the lock, but the listener runs after the lock is released, so by
     * then another thread may already have changed the status again.
     */
    public void setItemStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            entry(url).status = status;
        }
        // The volatile field is read once, so a concurrent reset to null cannot slip in between
        // the check and the call.
        AudioCacheApi.StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(url, status);
        }
    }

    public synchronized void setItemFlag(String url, boolean cached) {
        entry(url).cached = cached;
    }

    public synchronized void setItemPath(String url, String path) {
        // Null is stored as an empty string, so mergeFrom and save can use path without a null
        // check.
        entry(url).path = path != null ? path : "";
    }

    public synchronized void setItemProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /**
     * The folder of the downloaded tracks, under the app's private files.
     */
    public String getDirectory() {
        return new File(NetworkUtils.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URL, with the URL's hash in front so two URLs
     * with the same file name do not share a file.
     */
    public String makeDownloadPath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        // A URL whose hashCode is 97 gets the prefix "61_"; a negative hash prints as eight hex
        // digits of its two's-complement bits.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes in other's entries; other wins where both hold a URL. A cached file of ours that the
     * merged entry no longer points at is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> incoming = new ArrayList<>();
        // Copies are taken under the other map's lock alone and applied under this one, so the two
        // locks are never held together.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                incoming.add(copy(item));
            }
        }
        List<CacheItem> replaced = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : incoming) {
                // The incoming entry replaces ours whole, including status and progress.
                CacheItem old = items.put(item.fileName, item);
                // Example: ours is cached at /x/a.mp3 and the incoming entry points at /x/b.mp3,
                // so /x/a.mp3 is queued for deletion. The same path, an uncached entry or an empty
                // path keeps the file.
                if (old != null && old.cached && old.path.length() > 0 && !old.path.equals(item.path)) {
                    replaced.add(old);
                }
            }
        }
        // Files are deleted outside the lock, so slow file work does not hold up other threads.
        for (CacheItem old : replaced) {
            File f = new File(old.path);
            if (f.exists()) {
                boolean success = f.delete();
                DeleteListener l = cacheMapListener;
                if (l != null) {
                    l.onFileDeleted(old.fileName, old.path, success);
                }
            }
        }
    }

    /**
     * Reads the entries of a cache file. Throws FileNotFoundException when there is none.
     */
    public void load(File file) throws IOException {
        // This call is outside the try, so a missing file propagates as FileNotFoundException
        // instead of being wrapped.
        FileInputStream in = new AtomicFile(file).openRead();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Playlist.copy(in, bytes);
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            // Entries go through entry(), so matching URLs are overwritten and other entries are
            // kept. An entry without a url throws midway, after the earlier ones were applied.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = entry(o.getString("url"));
                    item.path = o.optString("path", "");
                    item.cached = o.optBoolean("cached");
                    // A missing status becomes NONE; an unknown name throws
                    // IllegalArgumentException, which is rethrown as IOException below.
                    item.status = CacheItem.Status.valueOf(o.optString("status", "NONE"));
                    item.progress = o.optInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file.getName() + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    /**
     * The entries are snapshotted under the lock, and the bytes are then built and written without
     * it.
     */
    public void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject()
                            .put("url", item.fileName)
                            .put("path", item.path)
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
            byte[] data = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            AtomicFile atomicFile = new AtomicFile(file);
            // finishWrite replaces the file only after a full write; failWrite drops the partial
            // one and keeps the earlier file.
            FileOutputStream out = atomicFile.startWrite();
            try {
                out.write(data);
                atomicFile.finishWrite(out);
            } catch (IOException e) {
                atomicFile.failWrite(out);
                throw e;
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
