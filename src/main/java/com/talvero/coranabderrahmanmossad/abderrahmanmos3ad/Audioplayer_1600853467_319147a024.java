/*
 * Drives the player screen from broadcasts and callbacks. onCreate registers for the playlist
 * manager's broadcasts, asks it to load the playlist, then starts and binds the cache service,
 * whose cache file is chosen once it connects. A tap stops any running MetadataLookup, shows
 * dialog 3 and starts a new lookup; its callback runs on the lookup's thread and posts one of
 * three runnables to the main thread. Those runnables write the track fields, which
 * showTrackFields copies into dialog 2's view, and then show dialog 2 or a toast. At most one
 * lookup is kept at a time, in the lookup field.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's launcher: it lists the playlist's tracks, keeps AudioCacheService
 * bound with its cache file selected, and shows a tapped track's info (dialog 3 while it is looked
 * up, then dialog 2) through the nested classes below. A long tap downloads the track into the
 * cache.
 */
public class Audioplayer_1600853467_319147a024 extends Activity
    implements ServiceConnection, View.OnClickListener, View.OnLongClickListener {
    /**
     * Used both to load the playlist and, on first start, as the name of the new playlist to
     * expand.
     */
    static final String PLAYLIST_FILE_NAME = "playlist.json";
    /**
     * Selected on the cache service in onServiceConnected, since the service is only reachable
     * once bound.
     */
    static final String CACHE_FILE_NAME = "audio_cache.json";

    /**
     * Written by LookupCallback.onError for two error codes, and cleared when a result is shown
     * without an error.
     */
    String lookupErrorMessage;
    /**
     * The track fields are written on the main thread by ShowTrackInfo or ShowTitleAndPath and
     * read by showTrackFields.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * Set to true each time a result is about to be shown in dialog 2.
     */
    boolean trackInfoShown;

    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why
     * onLongClick checks it.
     */
    private AudioCacheService cacheService;
    /**
     * The running lookup, or null; onClick stops the old one before storing a new one, so only the
     * latest tap's lookup is kept.
     */
    private MetadataLookup lookup;
    /**
     * Null until dialog 2 is first created; showTrackFields does nothing while it is null.
     */
    private View trackInfoView;

    /**
     * Each row shows a track's title and carries the AudioItem as its tag, so the click handlers
     * can get the track back from the view alone.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            view.setOnClickListener(Audioplayer_1600853467_319147a024.this);
            view.setOnLongClickListener(Audioplayer_1600853467_319147a024.this);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
            // Read back by onClick and onLongClick.
            holder.itemView.setTag(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    /**
     * Shows the playlist once it is loaded or expanded. The first start finds no playlist file:
     * a new playlist is then expanded from the string arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the NOT_LOADED action is handled apart; LOADED and EXPANDED both refresh the
            // list below.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // Only a missing file leads to expansion; any other failed state leaves the list
                // as it was.
                if (Audioplayer_1600853467_319147a024_PlaylistManager.readStatus(Audioplayer_1600853467_319147a024.this) == LoadState.NOT_FOUND) {
                    Audioplayer_1600853467_319147a024_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE_NAME, getString(R.string.app_name)));
                    startService(Audioplayer_1600853467_319147a024_PlaylistManager.createExpandIntent(context, PLAYLIST_FILE_NAME,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types));
                }
            }
            else {
                // Cleared first, so the list mirrors the current playlist and a second broadcast
                // adds no duplicates.
                tracks.clear();
                tracks.addAll(Audioplayer_1600853467_319147a024_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        RecyclerView recyclerView = findViewById(R.id.tracks);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        // The actions are the manager's prefix, then broadcast., then the event name; they must
        // match what the manager sends.
        String prefix = Audioplayer_1600853467_319147a024_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the load's broadcast has a receiver when it is
        // sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1600853467_319147a024_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));

        // Started as well as bound, so the service keeps running after this screen unbinds.
        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and dropped before the receiver and the binding are released.
        stopLookup(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is a LocalBinder that hands out the service object itself; the cast is
        // unchecked.
        cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
        cacheService.selectCache(CACHE_FILE_NAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    /**
     * A tap on a track looks its info up.
     */
    @Override
    public void onClick(View view) {
        AudioItem item = (AudioItem) view.getTag();

        // Stopping the earlier lookup first keeps its result from replacing this tap's; dialog 3
        // is shown before the lookup starts, so the result runnables always have it to remove.
        stopLookup(this);
        showDialog(3);
        lookup = new MetadataLookup(item, cacheService, new LookupCallback(this, item));
        lookup.start();
    }

    /**
     * A long tap downloads a track into the cache.
     */
    @Override
    public boolean onLongClick(View view) {
        // Returning false while the service is unbound leaves the long tap unconsumed; otherwise
        // the download call's answer decides.
        return cacheService != null && cacheService.download(((AudioItem) view.getTag()).path);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Activity calls onCreateDialog only the first time an id is shown until removeDialog is
        // called; dialog 3 is removed after each lookup, so each tap builds a new progress dialog.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            return dialog;
        }

        if (id == 2) {
            // Dialog 2 is kept once created, so its view is saved here; later results refill it
            // through showTrackFields before showDialog(2) reuses it.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            showTrackFields(this);
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Called on the lookup's thread: the main thread then shows the track's info (ShowTrackInfo),
     * the track without info (ShowTitleAndPath), or that there is none (ShowNoTrackInfo).
     */
    static void showLookupResult(Audioplayer_1600853467_319147a024 activity, AudioItem item, MetadataResult result) {
        // A null result only shows a toast; the track fields and dialog 2 keep their earlier
        // contents.
        if (result == null) {
            activity.runOnUiThread(new ShowNoTrackInfo(activity));
        }
        else if (!result.hasMetadata()) {
            activity.runOnUiThread(new ShowTitleAndPath(activity, item));
        }
        else {
            // Artist, album and year come from the lookup, while title and path are taken from the
            // item in ShowTrackInfo.
            TrackInfo trackInfo = new TrackInfo(result.artist, result.album, result.year);
            TrackInfoListener listener = new ShowTrackInfo(activity, item);

            // Every branch posts to the main thread, since the result handlers touch views and
            // dialogs.
            activity.runOnUiThread(() -> listener.onTrackInfo(trackInfo));
        }
    }

    /**
     * Shows the track fields in dialog 2's views.
     */
    static void showTrackFields(Audioplayer_1600853467_319147a024 activity) {
        View view = activity.trackInfoView;

        // Before dialog 2 exists there is nothing to fill; onCreateDialog calls this itself once
        // the view is inflated.
        if (view != null) {
            ((TextView) view.findViewById(R.id.track_title)).setText(activity.trackTitle);
            ((TextView) view.findViewById(R.id.track_artist)).setText(activity.trackArtist);
            ((TextView) view.findViewById(R.id.track_album)).setText(activity.trackAlbum);
            ((TextView) view.findViewById(R.id.track_year)).setText(activity.trackYear);
            ((TextView) view.findViewById(R.id.track_comment)).setText(activity.trackComment);
            ((TextView) view.findViewById(R.id.track_path)).setText(activity.trackPath);
        }
    }

    /**
     * Stops the running lookup, whose result is no longer wanted.
     */
    static void stopLookup(Audioplayer_1600853467_319147a024 activity) {
        // Cancelling and then clearing the field lets stopLookup be called again with no effect.
        if (activity.lookup != null) {
            activity.lookup.cancel();
            activity.lookup = null;
        }
    }

    /**
     * Clears the last lookup error.
     */
    static void clearLookupError(Audioplayer_1600853467_319147a024 activity) {
        activity.lookupErrorMessage = null;
    }

    /**
     * Metadata lookup callback tied to one item; results are passed to the activity with that item.
     */
    static final class LookupCallback implements MetadataLookup.Callback {
        final Audioplayer_1600853467_319147a024 activity;
        final AudioItem item;

        LookupCallback(Audioplayer_1600853467_319147a024 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(MetadataResult result) {
            // Runs on the lookup's thread; showLookupResult moves the work to the main thread.
            Audioplayer_1600853467_319147a024.showLookupResult(activity, item, result);
        }

        @Override
        public final void onError(String msg, int errorCode) {
            // Only codes -3 and -1 keep the message; other errors are ignored.
            if (errorCode == -3 || errorCode == -1) {
                activity.lookupErrorMessage = msg;
            }
        }
    }

    /**
     * Fills the activity's track fields from the lookup and shows dialog 2 in place of dialog 3.
     */
    static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1600853467_319147a024 activity;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1600853467_319147a024 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removed rather than dismissed, so the next tap's showDialog(3) builds a fresh
            // dialog.
            activity.removeDialog(3);
            // The lookup has finished; this drops the reference so a later tap has nothing to
            // cancel.
            Audioplayer_1600853467_319147a024.stopLookup(activity);
            activity.trackTitle = item.title;
            // Without info, artist, album and year are cleared so nothing is left from an earlier
            // track.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackYear = trackInfo.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            // The comment field is always left empty here.
            activity.trackComment = "";
            activity.trackPath = item.path;
            // Refills dialog 2 when it already exists; on the first result showDialog(2) creates
            // it and onCreateDialog fills it.
            Audioplayer_1600853467_319147a024.showTrackFields(activity);
            activity.trackInfoShown = true;
            Audioplayer_1600853467_319147a024.clearLookupError(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and path, every other field empty.
     */
    static final class ShowTitleAndPath implements Runnable {
        final Audioplayer_1600853467_319147a024 activity;
        final AudioItem item;

        ShowTitleAndPath(Audioplayer_1600853467_319147a024 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as ShowTrackInfo with no info, except the error is cleared before the
            // fields are set.
            activity.removeDialog(3);
            Audioplayer_1600853467_319147a024.stopLookup(activity);
            Audioplayer_1600853467_319147a024.clearLookupError(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackComment = "";
            activity.trackPath = item.path;
            Audioplayer_1600853467_319147a024.showTrackFields(activity);
            activity.trackInfoShown = true;
            activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and tells the user no track info is available.
     */
    static final class ShowNoTrackInfo implements Runnable {
        final Audioplayer_1600853467_319147a024 activity;

        ShowNoTrackInfo(Audioplayer_1600853467_319147a024 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 2 is not shown, and the track fields are left as the previous result set
            // them.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
