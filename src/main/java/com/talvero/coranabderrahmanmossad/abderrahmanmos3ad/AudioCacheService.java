/*
 * Keeps the current AudioCacheMap of audio items for one named cache file and runs every slow step
 * in a separate service: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write
 * and read the map, and AudioCacheUpdater records downloads that belong to another cache file.
 * Their results arrive as local broadcasts on four receivers registered in onCreate, which update
 * shared state and relay the outcome as this service's own local broadcasts and to an optional
 * listener. The file names in progress, the change and save timestamps, pendingDownloads and
 * activeDownloadCount are shared by all receivers. The static caches map lets the other services
 * find a map by file name. Each queued download raises activeDownloadCount; each end lowers it,
 * and at zero the map is saved if changed and the foreground notification is removed.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service dédié à la gestion du cache.
 *
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Sent to FileDownloader as the accept header of every download request.
     */
    private static final String HEADER_ACCEPT = "audio/*";

    /**
     * Name of the cache file whose save is running, or empty when none is. startSave will not
     * start a second save under this name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the cache file a plain load is running for, or empty. loadCache will not restart a
     * load of this name, and loader CANCELLED, ERROR and FILE_NOT_FOUND broadcasts for any other
     * name are ignored.
     */
    private String loadingFileName;
    /**
     * Name the current cacheMap belongs to, or empty until setCurrentCache runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it. It is stamped on download and cancel intents so
     * FileDownloaderReceiver can tell whether an event belongs to the current file.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts a load of this name once the running save ends
     * with any outcome, then clears it. loadCache also clears it when it starts that same name.
     */
    private String pendingLoadFileName = "";
    /**
     * Set to the current time by every status change and by each handled LOADED. isChanged
     * compares it to lastSaveTime. For example, a change at 1000 and a save started at 1200 leave
     * nothing unsaved once SAVED arrives. A further change at 1300 makes the map count as changed
     * again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the running save started. On SAVED it becomes lastSaveTime, so a change made while the
     * save ran still counts as unsaved.
     */
    private long savingStartTime;
    /**
     * Number of downloads that entered the foreground and have not ended. Each end lowers it and
     * it is clamped at 0, so an end that was never counted cannot drive it negative.
     */
    private int activeDownloadCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is non-null only while registered. onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and nulls the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys of downloads this service started or saw reported as DOWNLOADING. The set is created
     * lazily and set back to null when it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * When set, gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and outlives the service. It maps a cache file
     * name to its map and is created on the first putCache. Because ConcurrentHashMap takes no
     * null values, putCache removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Null after onDestroy, which is why most public methods check it and fall back to an empty or
     * false result.
     */
    private AudioCacheMap cacheMap;

    /**
     * Size given to every new AudioCacheMap built here: 1 * 1024 = 1024.
     */
    static int defaultCacheSize() {
        return 1 * 1024;
    }

    /**
     * Raises the count before entering the foreground. The notification id is the same one
     * PROGRESS updates use, so the progress notifications replace this foreground notification.
     */
    private void startForegroundNotification (Notification notification) {
        activeDownloadCount ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A deleted file is reported as DELETED. A file that could not be deleted is reported as an
     * error naming the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map in onCreate, in setCurrentCache and on a merged LOADED. Stamping
     * lastChangeTime first makes isChanged true until a save that starts later completes. Only
     * then is the change published, as a STATUS_CHANGE broadcast carrying the status name and URL,
     * and passed to the listener if one is set.
     */
    private AudioCacheManager.StatusListener mapStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, url);

            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Gives the service a map before onCreate runs. onCreate attaches the status listener, and it
     * replaces the map only if it is null or the EMPTY constant.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
    }

    /**
     * Handles AudioCacheLoader results in two modes, told apart by EXTRA_MERGE_AND_DELETE: merge
     * loads started by mergeCache and plain loads started by loadCache. The file name extra
     * decides which pending state, if any, a broadcast settles.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED is acted on only when it carries a non-empty file name.
            if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    // Merge mode folds another cache file into the current one. The loaded map is
                    // given the current map through merge and becomes current. The source file is
                    // then deleted from app storage, marked not found, and dropped from caches.
                    if (merge) {
                        boolean save = false;

                        // Merging the current file into itself is skipped, since this branch
                        // deletes the source file.
                        if (!filename.equals(currentFileName)) {
                            // The loaded map is looked up in caches by file name. If no map is
                            // registered under that name, nothing changes and no LOADED broadcast
                            // is sent.
                            AudioCacheMap map = getCache(filename);

                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = mapStatusListener;

                                // merge is skipped when both references are the same object, or
                                // when there is no current map to fold in.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;
                                // Registers the merged map under the current name, so a later save
                                // of that name finds it. putCache ignores this when
                                // currentFileName is empty.
                                putCache(currentFileName, cacheMap);

                                File file = getFileStreamPath(filename);
                                String absolute = file.getAbsolutePath();

                                // The deletion runs asynchronously through DeleteFilesTask. Its
                                // callback has nothing to undo either way, because the map has
                                // already taken over the entries.
                                if (file.exists()) {
                                    DeleteFilesTask task = new DeleteFilesTask(new DeleteFilesTask.Callback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            // nothing to do once the merged file is removed
                                        }
                                    });

                                    task.execute(absolute);

                                }

                                save = true;
                                // Stored in SharedPreferences, so mergeCache skips this name from
                                // now on, even after the process restarts.
                                markNotFound(AudioCacheService.this, filename);
                                // Passing null removes the entry, so the merged-away name no
                                // longer resolves to any map.
                                putCache(filename, null);
                            }
                        }

                        // Only a completed merge sets save. Stamping lastChangeTime lets the next
                        // saveIfChanged write the merged map to the current file.
                        if (save) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // With merge true, anything recorded in cacheMap while the load ran is
                        // handed to the loaded map through merge. loadingFileName is cleared only
                        // after this call. So if no map is registered and setCurrentCache calls
                        // loadCache with a name still equal to loadingFileName, that call starts
                        // no new load.
                        setCurrentCache(filename, true);

                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (!merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Every outcome for the running save clears savingFileName and then starts any pending load,
     * so a load never overlaps the save it waited for. Broadcasts for a name other than
     * savingFileName change nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime moves only on SAVED, to the time the save started. After a
                    // cancel or error, isChanged stays true and a later saveIfChanged tries again.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);

                    savingFileName = "";

                    // The pending load starts only after savingFileName is cleared. loadCache
                    // itself also clears pendingLoadFileName when the names match.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which come from the handoff FileDownloaderReceiver makes
     * for downloads that belong to a non-current cache file. Only SAVED is relayed as DOWNLOADED.
     * All three outcomes release the foreground slot when the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // The autoplay PendingIntent comes back inside the updater's extras,
                        // because the handoff copied all downloader extras. A CanceledException
                        // from send is swallowed, so the bookkeeping below still runs.
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // Only a pending key is counted against activeDownloadCount. A non-pending key
                    // still gets its DOWNLOADED broadcast but leaves the count alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloadCount --;

                        // For example, with two downloads running the count goes 2, then 1 (still
                        // foreground), then 0. At 0 the map is saved if changed, and
                        // stopForeground(true) also removes the notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount --;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount --;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is used only if its cache file name is the current
     * one or the current map already holds the key, so downloads for other cache files do not add
     * items to this map. DOWNLOADED is the one action that also acts on non-current files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the downloader sent no cache file name.
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Adding an existing key changes nothing, because pendingDownloads is a
                        // set.
                        addPending(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            // This starts a new if chain rather than an else if. Since an intent has one action,
            // at most one branch of the chain runs after the DOWNLOADING check.
            if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The item is marked offline before its status becomes DOWNLOADED.
                        cacheMap.setOffline(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // Computed before the key is removed below; afterwards isPending would
                        // always be false and the foreground slot would never be released.
                        boolean foreground = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (foreground) {
                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // When the event's file is not current, the download is passed to
                    // AudioCacheUpdater so that file's own map records it. This also happens when
                    // the current map holds the same key, in which case both maps are updated. The
                    // updater's SAVED comes back through AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The handoff needs all three values non-empty; otherwise nothing is sent
                        // for the other file.
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            Intent updaterIntent = new Intent("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // All downloader extras are copied first, including the autoplay ones.
                            // Then the key and path are added under the names
                            // AudioCacheUpdaterReceiver reads.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            updaterIntent.putExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.KEY", key);
                            updaterIntent.putExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        // Both values default to 0 when the extra is missing.
                        long progress = intent.getLongExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.TOTAL_BYTES", 0);

                        String tmpName = intent.getStringExtra(EXTRA_TO_PATH);

                        // keep only the file name of the target path
                        if (tmpName != null) {
                            // Trims the target path to its last segment. For example, "a/b/c.mp3"
                            // gives slashPos 3 and the text "c.mp3". A backslash is tried only
                            // when there is no '/', and a path with neither separator is kept
                            // whole.
                            int slashPos = tmpName.lastIndexOf('/');

                            if (slashPos < 0) {
                                slashPos = tmpName.lastIndexOf('\\');
                            }

                            if (slashPos >= 0) {
                                tmpName = tmpName.substring(slashPos + 1);
                            }
                        }

                        // The shared builder keeps its earlier settings. Posting under the
                        // foreground id replaces the foreground notification's text and progress
                        // in place.
                        Notification notification = getNotificationBuilder()
                            .setContentText(tmpName != null ? tmpName : "")
                            .setProgress((int) total, (int) progress, false)
                            .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        // The status is set even for downloads that never took a foreground slot.
                        // Only foreground events change the count.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        boolean foreground = isCurrentFile || isPending(key);

                        if (foreground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount --;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A downloader message is sent as the EXTRA_FILE of an ACTION_ERROR
                        // broadcast. Without one, broadcastError sends an empty EXTRA_FILE.
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean foreground = isCurrentFile || isPending(key);

                        if (foreground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount --;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These four setters forward to the current map and do nothing once onDestroy has nulled it.
     */
    @Override
    public void setOffline(String key, boolean offline) {
        if (cacheMap != null) {
            cacheMap.setOffline(key, offline);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setCompleted(String key, int completed) {
        if (cacheMap != null) {
            cacheMap.setCompleted(key, completed);
        }
    }

    @Override
    public void setCompleted(String key, int completed, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setCompleted(key, completed, status);
        }
    }

    /**
     * A null or empty name does nothing. A null map removes the entry, and the table is created on
     * first use.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cache != null) {
                caches.put(filename, cache);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was stored, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                map = caches.get(filename);
            }
        }

        return map;
    }

    /**
     * Returns an empty string once the map is gone, as getPath and getFileName also do.
     */
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public String getPath(String url) {
        return cacheMap != null ? cacheMap.getPath(url) : "";
    }

    @Override
    public String getFileName(String url) {
        return cacheMap != null ? cacheMap.getFileName(url) : "";
    }

    @Override
    public boolean isOffline(String url) {
        boolean exists = false;

        if (cacheMap != null) {
            exists = cacheMap.isOffline(url);
        }

        return exists;
    }

    public boolean contains(String url) {
        boolean exists = false;

        if (cacheMap != null) {
            exists = cacheMap.contains(url);
        }

        return exists;
    }

    /**
     * Returns CacheItem.empty() when no map exists, so callers always get an item.
     */
    @Override
    public CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }

        return CacheItem.empty();
    }

    /**
     * Writes the current map under currentFileName only when there are unsaved changes. startSave
     * then skips an empty name, a null map, or a save already running for that name.
     */
    private void saveIfChanged () {
        if (isChanged()) {
            startSave(currentFileName, cacheMap);
        }
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the key, because the set is null whenever no download is
     * pending.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the start of a completed save
     * counts as saved.
     */
    boolean isChanged () {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sends an ACTION_ERROR with an empty EXTRA_FILE and no message extra.
     */
    void broadcastError(){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the key and a readable message, unlike broadcastError.
     */
    void broadcastErrorMessage(String key, String message){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)  {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused for the foreground and progress notifications, on the "audio_cache"
     * channel that onCreate creates on Android O and later. Each later setter changes this shared
     * builder for every notification built afterwards.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Commands handled by onStartCommand. START and SET_ITEM are accepted there but change
     * nothing.
     */
    public static final String ACTION_SAVE_CACHE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends to its clients through LocalBroadcastManager.
     */
    private static final String ACTION_DOWNLOADING = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DELETED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.DELETED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_LOADED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_FILENAME = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.ERROR_MESSAGE";
    /**
     * Read by SAVE_CACHE: when true, the save runs only if isChanged.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.ONLY_IF_CHANGED";
    /**
     * Set by mergeCache on the loader intent and read back from the loader's broadcasts to tell
     * merge loads from plain ones.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.MERGE_AND_DELETE";
    private static final String EXTRA_OVERWRITE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.ACCEPT_HEADER";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.TIMESTAMP";

    private static final String EXTRA_STATUS = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.STATUS";

    /**
     * Put on download and cancel intents with currentFileName. FileDownloaderReceiver compares it
     * with the current name, and the updater handoff forwards it.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.AUDIO_CACHE_FILENAME";

    /**
     * Each bind returns a new LocalBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind for later binds. That method is not overridden
     * here, so rebinding adds no work.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * broadcastManager must be set before the receivers register, and the notification channel
     * must exist before any notification is posted on it. Each receiver registers only if its
     * field is null, so calling this twice does not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //Traitement des intents
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a map that is missing or is the EMPTY constant; otherwise the map made in the
        // constructor is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
        }

        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);

            // Clears the running save name when the receiver starts listening, so no save counts
            // as running.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers go first, so no result arrives while the service shuts down. The pending save then
     * starts: startSave puts the map in caches before starting AudioCacheSaver, so the saver can
     * still reach it. Last, the listeners are detached, so the map, which caches still holds, no
     * longer calls back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current file. If there is no current file
            // either, startSave receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save always starts, even when nothing changed.
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);

            delete(key);
        }

        return START_NOT_STICKY;
    }

    //
    //  Logique concernant la sauvegarde...
    //

    private void startSave(String filename, AudioCacheMap cache) {
        // Only one running save name is kept: starting a save for another name replaces
        // savingFileName, and the saver receiver then ignores broadcasts for the earlier name. The
        // map is put in caches first, because the intent carries only the file name.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            putCache(filename, cache);

            saverIntent.putExtra(EXTRA_FILENAME, filename);

            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    //
    //  Logique concernant le chargement...
    //

    private void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            loaderIntent.putExtra(EXTRA_FILENAME, filename);

            loadingFileName = filename;

            startService(loaderIntent);

            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Writes the persistent flag "notfound_" plus the file name to the "AudioCacheService"
     * preferences. apply writes to disk asynchronously, while the in-memory value is visible to
     * isNotFound at once.
     */
    private void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) { return; }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);

                editor.apply();
            }
        }
    }

    /**
     * Reads the same flag and returns false for an empty name, a null context, or a name never
     * marked.
     */
    private boolean isNotFound(Context context, String filename) {
        return filename != null && filename.length() > 0 && context != null &&
            context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false);
    }

    /**
     * When no map is registered, a new empty map becomes current, is registered, and a load is
     * started; the later LOADED calls this again and finds the registered map. When a map is
     * registered, the listeners are attached to it, and with merge true the current map is handed
     * to it through merge. In both cases the name becomes current last.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;

            putCache(filename, cacheMap);

            loadCache(filename);
        }
        else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;

            if (!merge || cacheMap == null || map == cacheMap) {
                cacheMap = map;
            }
            else {
                map.merge(cacheMap);

                cacheMap = map;
            }
        }

        currentFileName = filename;
    }

    /**
     * Does nothing for an empty name or the current name. With no current name, the map built
     * before any file was chosen is merged into the selected one. Otherwise the current map is
     * saved under its own name and the switch happens without merging. If cacheMap is null, the
     * switch happens without a save.
     */
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }

                putCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            setCurrentCache(filename, false);
        }
    }

    /**
     * Skipped for names marked not found and for the current file. The loader is started directly,
     * not through loadCache, so loadingFileName is untouched. The result comes back in the merge
     * branch of AudioCacheLoaderReceiver.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0 && !isNotFound(AudioCacheService.this, filename)) {
            if (!filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                startService(loaderIntent);
            }
        }
    }

    /**
     * The set is created on first use, matching the null-when-empty rule the removers keep.
     */
    private void addPending (String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending (nothing new is started), when a cached copy
     * exists (status READY plus ALREADY_IN_CACHE), or when a request is sent. Returns false with
     * no map, a null or empty URI, or unavailable storage. overwrite only decides whether the
     * cached-copy check is skipped; the downloader always receives OVERWRITE false.
     */
    public boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                if (cacheMap.isOffline(uri)) {
                    String path = cacheMap.getPath(uri);

                    // The file on disk is checked too, so an item marked offline whose file is
                    // gone is downloaded again rather than reported as cached.
                    if (new File(path).exists()) {
                        cacheMap.setStatus(uri, CacheItem.Status.READY);

                        broadcastAlreadyInCache(uri, path);

                        return true;
                    }
                }
            }

            if (StorageUtils.isAvailable()) {
                // Enters the foreground only for a queued download, raising activeDownloadCount
                // by one; its end lowers it again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());

                // This status change goes through the map's listener, which stamps lastChangeTime,
                // so the map counts as changed from here on.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                String cachePath = cacheMap.getDirectory();
                File cacheFolder = new File(cachePath);

                // Makes sure the cache directory exists; the result of mkdirs is not checked.
                cacheFolder.mkdirs();

                String tmpPath = cacheMap.generatePath(uri);

                // The generated path is stored in the map first and then read back for the intent,
                // so the map and the downloader use the same target.
                cacheMap.setPath(uri, tmpPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, HEADER_ACCEPT);
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The file name is fixed when the request is made. If another cache file becomes
                // current before the download ends, the DOWNLOADED event is no longer current and
                // is passed to AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                // Lists text/html for the downloader under EXTRA_UNACCEPTABLE_MIME_TYPES.
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, list);

                startService(intent);

                // The key is recorded as pending after the downloader has been started. The early
                // isPending check then makes a second request for the same URI a no-op.
                addPending(uri);

                return true;
            }
        }

        return false;
    }

    public boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * A cancel request is sent only for items in QUEUED or DOWNLOADING. A CANCELLED broadcast for
     * the key is handled by FileDownloaderReceiver, which frees the foreground slot.
     */
    public void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true for any item marked offline, even when its path is empty and nothing is done.
     * Returns false when there is no map, the URI is null or empty, storage is unavailable, or the
     * item is not offline. An existing file is deleted asynchronously. A missing file only has its
     * flags reset, and no DELETED broadcast is sent.
     */
    public boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isAvailable()) {
            if (cacheMap.isOffline(uri)) {
                final String path = cacheMap.getPath(uri);

                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback updates the map captured here, so it still reaches that map
                        // after the current map is swapped or nulled by onDestroy.
                        final AudioCacheMap map = cacheMap;
                        DeleteFilesTask deleteTask = new DeleteFilesTask(new DeleteFilesTask.Callback() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    map.setOffline(uri, false);
                                    map.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleteTask.execute(path);
                    } else {
                        cacheMap.setOffline(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Adds nothing to the default handling; no cache data is released or saved here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
