package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URL, at most capacity of them. Past it, the item used longest ago is
 * dropped and its file, if it has one, deleted. A cache file holds the items as a JSON array, in that order.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        /**
         * deleted is true when the dropped item's file was deleted.
         */
        void onDeleted(String url, String path, boolean deleted);
    }

    /**
     * A map that holds nothing, for a service that has none of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheManager.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            boolean drop = size() > capacity;

            String path = eldest.getValue().path;

            // An item with no file has nothing to delete.
            if (drop && path.length() > 0) {
                boolean deleted = new File(path).delete();

                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
            }

            return drop;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of url, added when it is not there yet.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);

        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }

        return item;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * An item not in the map gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);

        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * statusListener hears of the new status only when it differs from the item's.
     */
    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);

        if (item.status != status) {
            item.status = status;

            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setOffline(String url, boolean offline) {
        item(url).offline = offline;
    }

    public synchronized boolean isOffline(String url) {
        return getItem(url).offline;
    }

    public synchronized void setCompleted(String url, int completed) {
        item(url).completed = completed;
    }

    public synchronized void setCompleted(String url, int completed, CacheItem.Status status) {
        setCompleted(url, completed);
        setStatus(url, status);
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized String getFileName(String url) {
        return new File(getPath(url)).getName();
    }

    /**
     * The folder of the audio files, in the app's own part of the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URL's hash and its last path segment.
     */
    public String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();

        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : "")).getAbsolutePath();
    }

    /**
     * Takes the other map's items that this one lacks, or holds only online where the other holds
     * them offline.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());

                if (mine == null || (!mine.offline && entry.getValue().offline)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void write(File file) throws IOException {
        JSONArray json = new JSONArray();

        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                json.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("offline", item.offline)
                    .put("completed", item.completed));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that write() wrote, with the service's capacity and no listeners.
     */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        try {
            JSONArray json = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = new CacheItem();

                item.path = entry.getString("path");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.offline = entry.getBoolean("offline");
                item.completed = entry.getInt("completed");
                map.items.put(entry.getString("url"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return map;
    }
}
