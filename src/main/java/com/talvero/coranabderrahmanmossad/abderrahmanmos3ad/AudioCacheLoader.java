package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into an AudioCacheMap, puts it in
 * AudioCacheService's shared caches and broadcasts LOADED, FILE_NOT_FOUND, ERROR or, when the
 * service is stopped before the map is put, CANCELLED. Each broadcast carries the file name and
 * the merge flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";

        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);

            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            }
            else {
                try {
                    AudioCacheMap map = AudioCacheMap.read(file);

                    if (cancelled) {
                        result = "CANCELLED";
                    }
                    else {
                        AudioCacheService.putCache(filename, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent broadcast = new Intent("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
