package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * What the audio cache offers its clients, item by item, with the URL as key.
 */
public interface AudioCacheManager {
    /**
     * Told of each status change of an item, with the item's URL.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    void setOffline(String key, boolean offline);

    void setStatus(String key, CacheItem.Status status);

    void setCompleted(String key, int completed);

    void setCompleted(String key, int completed, CacheItem.Status status);

    String getPath(String url);

    String getFileName(String url);

    boolean isOffline(String url);

    CacheItem getItem(String url);
}
