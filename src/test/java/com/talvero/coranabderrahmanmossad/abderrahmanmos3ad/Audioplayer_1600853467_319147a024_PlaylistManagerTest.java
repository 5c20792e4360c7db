/*
 * Runs the shared playlist-manager tests against a second manager class, and checks that its
 * status queries follow a real expand and then a status written by hand into its preferences file.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1600853467_319147a024_PlaylistManagerTest extends PlaylistManagerTest {
    @Override
    Class<? extends IntentService> manager() {
        return Audioplayer_1600853467_319147a024_PlaylistManager.class;
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600853467_319147a024_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1600853467_319147a024_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void theStatusQueriesFollowTheStoredStatus() throws Exception {
        assertEquals(LoadState.UNKNOWN, Audioplayer_1600853467_319147a024_PlaylistManager.readStatus(system.app));
        // The expand fills the current playlist, as the shared test shows, so one is set before it
        // starts.
        Audioplayer_1600853467_319147a024_PlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        system.app.startService(Audioplayer_1600853467_319147a024_PlaylistManager.createExpandIntent(system.app, "",
            R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types));
        // serve runs the expand job to its end on this thread before the status is read.
        system.serve();
        assertEquals(LoadState.EXPANDED, Audioplayer_1600853467_319147a024_PlaylistManager.readStatus(system.app));
        assertFalse(Audioplayer_1600853467_319147a024_PlaylistManager.isBusyLoading(system.app));

        // The preferences file is named by the action prefix with one trailing dot dropped: a
        // prefix ending in "PlaylistManager." gives a name ending in "PlaylistManager", which
        // matches the name prefix() builds in the shared test.
        system.app.getSharedPreferences(Audioplayer_1600853467_319147a024_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), 0)
            .edit().putString("STATUS", LoadState.EXPANDING.name()).commit();
        // Unlike SAVING in the other manager's test, EXPANDING counts as busy loading and also as
        // busy saving.
        assertTrue(Audioplayer_1600853467_319147a024_PlaylistManager.isExpanding(system.app));
        assertTrue(Audioplayer_1600853467_319147a024_PlaylistManager.isBusyLoading(system.app));
        assertTrue(Audioplayer_1600853467_319147a024_PlaylistManager.isBusySaving(system.app));
    }
}
