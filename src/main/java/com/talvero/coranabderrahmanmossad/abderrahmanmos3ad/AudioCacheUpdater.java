package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished under a cache file other than the current one: in that file's map
 * (the one AudioCacheService holds, else the one read from the file) KEY becomes offline and
 * DOWNLOADED at PATH, and the file is written. It broadcasts SAVED with KEY, PATH and the extras
 * it was given, or ERROR or CANCELLED with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.KEY";
    private static final String EXTRA_PATH = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";

        if (cancelled) {
            result = "CANCELLED";
        }
        else if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);

            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);

                if (map == null) {
                    map = AudioCacheMap.read(file);
                }

                map.setPath(key, path);
                map.setOffline(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
