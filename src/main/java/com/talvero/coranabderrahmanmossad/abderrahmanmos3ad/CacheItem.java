package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * One audio item of the cache: where its file is, whether that file is there (offline), its
 * download status and how much of it was completed.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public Status status = Status.READY;
    public boolean offline;
    public int completed;

    /**
     * A new item with no file, READY and not offline.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
