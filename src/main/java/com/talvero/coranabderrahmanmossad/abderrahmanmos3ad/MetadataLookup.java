package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Looks a track's metadata up on a thread of its own: from the cached file when the cache holds
 * the track offline, else from its URL. A failure goes to onError first: -1 when the track has no
 * source, -3 when the retriever fails, -2 when it can't be released. Unless it was cancelled, the
 * lookup ends with onResult, given null after a failure.
 */
public class MetadataLookup implements Runnable {
    public interface Callback {
        void onResult(MetadataResult result);

        void onError(String msg, int errorCode);
    }

    private final AudioItem item;
    private final AudioCacheManager cache;
    private final Callback callback;
    private volatile boolean cancelled;

    /**
     * cache may be null while the cache service is not bound.
     */
    public MetadataLookup(AudioItem item, AudioCacheManager cache, Callback callback) {
        this.item = item;
        this.cache = cache;
        this.callback = callback;
    }

    public void start() {
        new Thread(this, "MetadataLookup").start();
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        MetadataResult result = null;
        String source = item.path;

        if (cache != null && cache.isOffline(item.path)) {
            source = cache.getPath(item.path);
        }

        if (source == null || source.length() == 0) {
            callback.onError("The track has no source", -1);
        }
        else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                if (source.contains("://")) {
                    retriever.setDataSource(source, new HashMap<String, String>());
                }
                else {
                    retriever.setDataSource(source);
                }

                result = new MetadataResult(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                callback.onError(String.valueOf(e.getMessage()), -3);
            }

            try {
                retriever.release();
            } catch (IOException e) {
                result = null;
                callback.onError(String.valueOf(e.getMessage()), -2);
            }
        }

        if (!cancelled) {
            callback.onResult(result);
        }
    }
}
