/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. A load reads a stored playlist through Playlist.PlaylistStore and
 * checks its age. An expand builds a larger playlist from four string-array resources through
 * Playlist.PlaylistExpander, and a save writes the current playlist back to a file. The static
 * currentPlaylist passes results between requests: expand and save act on whatever the last
 * successful load or expand produced, so a load must come before an expand or save. Every step
 * writes a LoadState to shared preferences, which the static helpers read back so other components
 * can tell whether work is in progress.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600711242_34fbdd46fd_PlaylistManager extends IntentService {
    /**
     * These action strings pick the branch in onHandleIntent. CANCEL is acted on earlier, in
     * onStartCommand, so it can interrupt work already under way.
     */
    public static final String ACTION_CANCEL = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.action.SAVE";
    /**
     * Results go out only through LocalBroadcastManager, so receivers must register with the local
     * broadcaster to get them. ERROR and NOT_LOADED carry the LoadState name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Serves as the shared-preferences file name and as the base of getPreferenceKeyPrefix.
     * MANAGER_PREF_STATUS_KEY is the one key written in that file.
     */
    public static final String MANAGER_PREF_KEY = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager";
    public static final String MANAGER_PREF_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives this service instance while the process lives. It is written by a
     * successful load, by a successful expand and by setCurrentPlaylist, and it is read by expand
     * and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The expander and loader fields are volatile because onStartCommand and onDestroy run on the
     * main thread and cancel them while the worker thread creates and uses them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    private volatile LoadState status = LoadState.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel request and never cleared in this class. Once set, every later load or
     * expand in the same instance ends as cancelled; a new service instance starts false.
     */
    private volatile boolean cancelled;

    public Audioplayer_1600711242_34fbdd46fd_PlaylistManager() {
        super("Audioplayer_1600711242_34fbdd46fd_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a stored file of any age. Without this extra,
     * onHandleIntent would fall back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600711242_34fbdd46fd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever the playlist is missing, stale, failed or cancelled, and leaves the
     * reason in status. If the store reports failure or cancellation without throwing, status
     * stays at LOADING, and the caller's cancel check or NOT_LOADED broadcast then reports it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A new store for each load, kept in the field so a cancel request or onDestroy can reach
        // it while load runs.
        this.loader = new Playlist.PlaylistStore();
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the file's age.
            long currentTime = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                // Example: with a max of 86,400,000 ms and a timestamp 10 hours old, the age is
                // 36,000,000 ms and the file is FRESH. A timestamp in the future gives a negative
                // age, which is STALE unless the max is zero or less.
                long fileAgeMillis = currentTime - this.loader.timestamp;
                // a maximum age of zero or less accepts a file of any age
                if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(LoadState.FRESH);
                    // AudioService is told before the LOADED broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    this.setStatus(LoadState.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            this.setStatus(LoadState.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(LoadState.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, which every broadcast helper relies
        // on.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress can finish
        // writing. An active expander is cancelled in every case.
        if (this.status != LoadState.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(LoadState.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms is used only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from three places, the service flag, the store or the
                    // expander. Any one of them turns the result into CANCELLED_LOADING, even if a
                    // playlist was loaded.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(LoadState.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load, so a
                            // failed load keeps the previous playlist for later expand or save
                            // requests.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            return;
                        }
                        // EXTRA_STATUS tells receivers why nothing loaded, for example STALE or
                        // NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // store.
                    this.setStatus(LoadState.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(LoadState.EXPANDING);
                // Expansion starts from the shared currentPlaylist. If nothing has been loaded,
                // the request ends below with ERROR_EXPANDING and no ids.
                Playlist expandablePlaylist = currentPlaylist;
                if (expandablePlaylist != null) {
                    String expandablePlaylistId = expandablePlaylist.id;
                    // The four resource ids default to 0, which is never a valid resource id, so
                    // getStringArray fails unless the caller supplies every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandablePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test: with the save flag set,
                    // "".equals(null) is false, so save is true, and savePlaylist then reports
                    // ERROR_SAVING for the null name.
                    boolean save = !"".equals(expandablePlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(LoadState.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandablePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title, and then the other metadata,
                            // from the current playlist, so the expanded playlist keeps the same
                            // identity.
                            this.expander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = expandablePlaylist.description;
                            this.expander.artwork = expandablePlaylist.artwork;
                            this.expander.author = expandablePlaylist.author;
                            this.expander.category = expandablePlaylist.category;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel from onStartCommand may land while addTracks or build runs. It is
                    // checked before the result is published, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(LoadState.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandablePlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // The order is: status, then AudioService, then the shared playlist, then
                        // the broadcast. Receivers that react to EXPANDED can therefore read the
                        // new playlist through getCurrentPlaylist.
                        this.setStatus(LoadState.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (save) {
                            this.savePlaylist(expandedPlaylist, expandablePlaylistFileName);
                        }
                        return;
                    }
                    this.setStatus(LoadState.ERROR_EXPANDING);
                    this.broadcastError(null, expandablePlaylistId);
                    return;
                }
                this.setStatus(LoadState.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(LoadState.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each start request, before the intent is
        // queued for the worker. This lets a cancel reach a loader or expander the worker is still
        // using.
        if (intent != null) {
            String action = intent.getAction();
            // handled here so a cancel takes effect before queued work finishes
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The cancel intent is still passed to super and queued, but onHandleIntent does
                // nothing for it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPreferenceKeyPrefix() {
        return MANAGER_PREF_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws if the stored string is not a
     * LoadState name.
     */
    static LoadState readStatus(ContextWrapper context) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences keyValuePairs = context.getSharedPreferences(MANAGER_PREF_KEY, Context.MODE_PRIVATE);
        if (keyValuePairs != null && keyValuePairs.contains(MANAGER_PREF_STATUS_KEY)) {
            status = LoadState.valueOf(keyValuePairs.getString(MANAGER_PREF_STATUS_KEY, LoadState.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each change is saved to preferences at once, so static helpers called from other components
     * see the latest state.
     */
    private void setStatus(LoadState status) {
        this.status = status;
        this.writeStatusToPrefs(MANAGER_PREF_STATUS_KEY, status);
    }

    private void writeStatusToPrefs(String key, LoadState status) {
        SharedPreferences keyValuePairs = getSharedPreferences(MANAGER_PREF_KEY, Context.MODE_PRIVATE);
        if (keyValuePairs != null) {
            SharedPreferences.Editor editor = keyValuePairs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling worker thread, so the stored status
                // is updated before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read only the saved status, so they reflect the last state written even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * A null or empty name, or a null playlist, fails at once with ERROR_SAVING. Otherwise the
     * loader field is replaced by a store wrapping the playlist, and the SAVING status keeps
     * onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (fileName != null && !"".equals(fileName) && playlist != null) {
            this.setStatus(LoadState.SAVING);
            this.loader = new Playlist.PlaylistStore(playlist);
            try {
                this.loader.save(this, fileName);
                this.setStatus(LoadState.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(LoadState.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        } else {
            this.setStatus(LoadState.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
}
