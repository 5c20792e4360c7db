/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, chosen by the intent action. Each step records its outcome through setStatus, which keeps
 * the state in a volatile field and also commits its name to shared preferences, so the static
 * helpers such as isBusyLoading can read it from other components. A successful load or expand
 * replaces the static current playlist, and each result is reported as a local broadcast whose
 * action starts with the preference file name. Cancel intents are handled in onStartCommand on the
 * main thread, which flags the store or expander the worker is using. An expand or save acts on
 * whatever playlist is current, so a load or setCurrentPlaylist has to come first.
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

public class Audioplayer_1600853467_319147a024_PlaylistManager extends IntentService {
    /**
     * Names the preference file that holds the status, and is also the prefix of every broadcast
     * action sent here and of getActionPrefix().
     */
    private static final String PLAYLIST_MANAGER_PREF_FILE_NAME = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600853467_319147a024.PlaylistManager";
    /**
     * Extra keys shared by the request intents and the outgoing broadcasts; receivers read the
     * file name, status name and playlist id under these keys.
     */
    private static final String EXTRA_FILENAME =
        "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Request actions matched in onHandleIntent; ACTION_CANCEL is intercepted in onStartCommand
     * before it reaches the queue.
     */
    private static final String ACTION_LOAD = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600853467_319147a024.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600853467_319147a024.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600853467_319147a024.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600853467_319147a024.PlaylistManager.action.SAVE";

    /**
     * Each of these extras carries the id of a string-array resource that supplies one field for
     * the tracks added by an expand.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which the name of the current LoadState is stored; readStatus turns it back into
     * the enum with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced only by a successful load, a successful expand or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread and writes these fields.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    private volatile Playlist.PlaylistStore loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel intent; checked after a load and before an expand starts.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    public Audioplayer_1600853467_319147a024_PlaylistManager() {
        super("Audioplayer_1600853467_319147a024_PlaylistManager");
    }

    /**
     * The caller starts the service with this intent; the outcome comes back as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    static Intent createLoadIntent(final Context context,
                                   final String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD,
            null,
            context,
            Audioplayer_1600853467_319147a024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // Force playlist loading by setting max age to zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The four ids must name string-array resources, because onHandleIntent passes them to
     * getStringArray; the expand works on the current playlist, not on the named file.
     */
    static Intent createExpandIntent(final Context context,
                                     final String playlistFileName,
                                     final int filesResId,
                                     final int titlesResId,
                                     final int descriptionsResId,
                                     final int trackTypesResId) {
        final Intent intent = new Intent(ACTION_EXPAND,
            null,
            context,
            Audioplayer_1600853467_319147a024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        // The expanded playlist is saved under the same file name.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }


    /**
     * Returns null when the store is cancelled or failed, when the playlist is stale, when the
     * file is missing, or on an I/O error; in the first case the status stays as the caller set
     * it, otherwise it says which case applied.
     */
    private Playlist loadPlaylist(final String pathName,
                                  final long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in the field so that a cancel or onDestroy can reach the store that is running now.
        loader = new Playlist.PlaylistStore();
        try {
            // Taken before the load, so the age is measured from the start of this call.
            final long now = System.currentTimeMillis();
            loader.load(this, pathName);
            if (!loader.isCancelled() &&
                !loader.isFailed()) {
                final long loadMillisecsAgo = now - loader.timestamp;

                // A positive maxAgeMillisecs rejects playlists older than that.
                if ((maxAgeMillisecs > 0) &&
                    ((loadMillisecsAgo < 0) || (loadMillisecsAgo > maxAgeMillisecs))) {
                    setStatus(LoadState.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(LoadState.FRESH);
                    // Pass the new playlist instance to the services.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e){
            setStatus(LoadState.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadState.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise the last state any instance
     * committed.
     */
    static LoadState readStatus(final ContextWrapper contextWrapper) {
        LoadState result = LoadState.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                final String status = preferences.getString(STATUS_KEY, LoadState.UNKNOWN.name());
                result = LoadState.valueOf(status);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        // Prefix shared by the actions and broadcasts of this service.
        return PLAYLIST_MANAGER_PREF_FILE_NAME + ".";
    }

    /**
     * Seeds the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The error flag stays true for a null playlist, a null or empty path, or an IOException, and
     * all three end as ERROR_SAVING with an ERROR broadcast; only a completed save sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String pathName) {
        boolean error = true;

        if ((playlist != null) &&
            (pathName != null) &&
            !"".equals(pathName)) {
            setStatus(LoadState.SAVING);
            // The field is replaced by a store around this playlist, so onDestroy sees the save
            // store; it does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            try {
                loader.save(this, pathName);
                setStatus(LoadState.SAVED);
                broadcastPlaylistSaved(pathName);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(pathName, null);
        }
    }

    /**
     * The field is set first and then committed, so broadcastError, which reads the field, and
     * readStatus, which reads the preferences, both see the new state once this returns.
     */
    private void setStatus(final LoadState status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String pathName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_PREF_FILE_NAME + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, pathName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key,
                            final LoadState status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this thread, so the stored status is up to date
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the final status before calling;
     * either id is left out when null.
     */
    private void broadcastError(final String pathName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_PREF_FILE_NAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (pathName != null) {
            intent.putExtra(EXTRA_FILENAME, pathName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while an expand is in progress, as seen through the persisted status.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;
        final LoadState status = readStatus(contextWrapper);
        if (status == LoadState.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Counts EXPANDING as busy as well, since an expand replaces the current playlist.
     */
    static boolean isBusyLoading(final ContextWrapper contextWrapper) {
        boolean result = false;
        final LoadState status = readStatus(contextWrapper);
        if (status == LoadState.LOADING ||
            status == LoadState.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Counts EXPANDING as busy too, since an expand may end in a save of the result.
     */
    static boolean isBusySaving(final ContextWrapper contextWrapper) {
        boolean result = false;
        final LoadState status = readStatus(contextWrapper);
        if (status == LoadState.SAVING ||
            status == LoadState.EXPANDING) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, stop the pending work of the store.
        if ((status != LoadState.SAVING) &&
                (loader != null) &&
                (loader.isRunning() ||
                 loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }
        // Any expander that is still running or pending is cancelled in every state.
        if ((expander != null) &&
            (expander.isRunning() ||
            expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist lastLoaded = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);
                final String pathName = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is set to 86400000 millisecs (24 hours * 60 minutes * 60 seconds * 1000 msecs).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // An empty or missing path fails at once, without creating a store.
                if ((pathName == null) ||
                    "".equals(pathName)) {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(pathName, null);
                }
                else {
                    lastLoaded = loadPlaylist(pathName, maxAgeMillisecs);

                    // Checked even when the load returned a playlist: a cancel that arrived during
                    // the load discards the result, so the current playlist is left unchanged.
                    if (cancelled ||
                        (loader != null &&
                         loader.isCancelled()) ||
                        (expander != null &&
                         expander.isCancelled())){
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(pathName, null);
                    }
                    else if (lastLoaded != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(PLAYLIST_MANAGER_PREF_FILE_NAME + ".broadcast.PLAYLIST_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = lastLoaded;
                        intentBroadcast.putExtra(EXTRA_FILENAME, pathName);
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, lastLoaded.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    } else {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(PLAYLIST_MANAGER_PREF_FILE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store reported failure.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, pathName);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                // Expand a snapshot of the current playlist.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // Kept so the error broadcasts can name the playlist that was asked for.
                    String initialPlaylistId = sourcePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String pathName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a path other than the empty string;
                    // createExpandIntent always sets the flag.
                    final boolean save = ((!"".equals(pathName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist returnedPlaylist = null;
                    // A cancel that came before this intent was dequeued skips the expand and
                    // reports at once.
                    if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create the PlaylistExpander instance.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.title);
                            String[] fileItems = resources.getStringArray(filesResId);
                            String[] titleItems = resources.getStringArray(titlesResId);
                            String[] descriptionItems = resources.getStringArray(descriptionsResId);
                            String[] trackTypeItems = resources.getStringArray(trackTypesResId);

                            // Copy the settings of the playlist being expanded.
                            expander.folder = sourcePlaylist.folder;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.description = sourcePlaylist.description;
                            expander.settings = sourcePlaylist.settings;
                            returnedPlaylist = expander.addTracks(
                                fileItems, titleItems, descriptionItems, trackTypeItems).build();
                        }
                    }

                    // Checked after build, so a cancel that arrives while tracks are being added
                    // discards the result.
                    if ((expander != null) &&
                            expander.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                    else if (returnedPlaylist != null) {
                        setStatus(LoadState.EXPANDED);
                        // Notify the currently running AudioService instances of
                        // the updated playlist.
                        AudioService.onPlaylistExpanded(returnedPlaylist);

                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(PLAYLIST_MANAGER_PREF_FILE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = returnedPlaylist;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, returnedPlaylist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);

                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (save) {
                            savePlaylist(returnedPlaylist, pathName);
                        }
                    } else {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a path nor an id.
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadState.SAVING);
                final String pathName = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty path, or no current playlist, ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, pathName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation has to take effect at once, so it is served here
        // instead of waiting in the queue of onHandleIntent().
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            // The flag and the cancel calls reach the worker through the volatile fields.
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any pending store or expander
            // work again.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
