/*
 * Checks the load, save, expand and cancel jobs of a playlist manager service that a subclass
 * names, through the static current-playlist accessors it also supplies. Each job is an intent
 * whose action and preferences file come from the manager's class name; run hands it to
 * TestSystem, which serves it and whatever it starts, then returns the caught broadcasts' action
 * suffixes joined by spaces. The status extra of the last broadcast of a kind tells why a job
 * ended.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

/**
 * The jobs that both playlist managers do, each started as Android starts it.
 */
public abstract class PlaylistManagerTest {
    /**
     * Extra keys share one prefix for both managers, while actions carry each manager's own name.
     */
    private static final String EXTRA = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.PlaylistManager.extra.";

    /**
     * JUnit makes a new instance for each test, so each test gets its own TestSystem.
     */
    final TestSystem system = new TestSystem();

    abstract Class<? extends IntentService> manager();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Playlist getCurrentPlaylist();

    /**
     * The manager's preferences file name, which also starts its action names.
     */
    private String prefix() {
        // For Audioplayer_1600711242_34fbdd46fd_PlaylistManager this gives
        // com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.Audioplayer_1600711242_34fbdd46fd.PlaylistManager.
        return "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad." + manager().getSimpleName().replace("_PlaylistManager", ".PlaylistManager");
    }

    private Intent intent(String action, String filename) {
        // The explicit component sends the intent to the manager; LOAD, for one, becomes the
        // prefix plus ".action.LOAD".
        return new Intent(prefix() + ".action." + action,
            null, system.app, manager()).putExtra(EXTRA + "FILENAME", filename);
    }

    private String run(Intent intent) throws Exception {
        // Clearing first keeps earlier runs' broadcasts out of the returned string.
        system.broadcasts.clear();
        system.app.startService(intent);
        system.serve();
        return String.join(" ", system.actions());
    }

    private String statusOf(String broadcast) {
        // Takes the last matching broadcast, so after several runs the latest status wins.
        return system.last(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void anExpandedPlaylistIsSavedThenLoadedIntoTheRunningAudioService() throws Exception {
        Playlist source = new Playlist("first", "First playlist");
        source.description = "Recitations";
        source.artwork = "cover.png";
        setCurrentPlaylist(source);
        // An AudioService already running, whose playlist must afterwards be the very object the
        // manager holds.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();

        // With saving asked for, one intent gives the expand broadcast and then the save
        // broadcast, in that order.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(intent("EXPAND", "list.json")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("first", expanded.id);
        assertEquals("Recitations", expanded.description);
        assertEquals("cover.png", expanded.artwork);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("http://localhost:8080/track2.mp3", expanded.tracks.get(1).path);
        assertTrue(audioService.playlist == expanded);

        // Dropping the current playlist makes the LOAD read it back from the saved file.
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(intent("LOAD", "list.json")));
        assertEquals(LoadState.FRESH.name(), system.app.getSharedPreferences(prefix(), 0).getString("STATUS", null));
        assertNotNull(getCurrentPlaylist());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), Arrays.asList(
            getCurrentPlaylist().tracks.get(0).title, getCurrentPlaylist().tracks.get(1).title, getCurrentPlaylist().tracks.get(2).title));
        assertTrue(audioService.playlist == getCurrentPlaylist());
    }

    @Test
    public void aLoadThatFindsNoFreshPlaylistSaysWhy() throws Exception {
        // A file never saved is reported as NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", run(intent("LOAD", "absent.json")));
        assertEquals(LoadState.NOT_FOUND.name(), statusOf("PLAYLIST_NOT_LOADED"));

        setCurrentPlaylist(new Playlist("old", "Old playlist"));
        new Playlist.PlaylistStore(getCurrentPlaylist()).save(system.app, "old.json");
        File file = system.app.getFileStreamPath("old.json");
        // Backdating the saved file by two days (2 × 86400000 ms) makes the load report STALE
        // instead of loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(intent("LOAD", "old.json"));
        assertEquals(LoadState.STALE.name(), statusOf("PLAYLIST_NOT_LOADED"));

        // An empty file name gives ERROR with ERROR_LOADING rather than NOT_FOUND.
        assertEquals("ERROR", run(intent("LOAD", "")));
        assertEquals(LoadState.ERROR_LOADING.name(), statusOf("ERROR"));
    }

    @Test
    public void aSaveWithoutAPlaylistOrALoadAfterACancelFails() throws Exception {
        setCurrentPlaylist(null);
        assertEquals("ERROR", run(intent("SAVE", "list.json")));
        assertEquals(LoadState.ERROR_SAVING.name(), statusOf("ERROR"));

        // Built by hand rather than served, so the CANCEL and the LOAD reach the same instance:
        // the cancel through onStartCommand, the load straight to onHandleIntent.
        IntentService manager = Robolectric.buildService(manager()).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        TestSystem.handle(manager, intent("LOAD", "list.json"));
        // Idling the main looper delivers any broadcast still queued before the status is read.
        TestSystem.idle();
        assertEquals(LoadState.CANCELLED_LOADING.name(), statusOf("ERROR"));
    }
}
