/*
 * Runs the shared playlist-manager tests against one manager by handing them its service class and
 * its static current-playlist accessors, and adds a check that the status queries read the status
 * name stored in that manager's preferences file.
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
public class Audioplayer_1600711242_34fbdd46fd_PlaylistManagerTest extends PlaylistManagerTest {
    /**
     * Each override forwards to the manager's static member of the same purpose.
     */
    @Override
    Class<? extends IntentService> manager() {
        return Audioplayer_1600711242_34fbdd46fd_PlaylistManager.class;
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600711242_34fbdd46fd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1600711242_34fbdd46fd_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void theStatusQueriesFollowTheStoredStatus() throws Exception {
        // With no status stored yet, readStatus gives UNKNOWN.
        assertEquals(LoadState.UNKNOWN, Audioplayer_1600711242_34fbdd46fd_PlaylistManager.readStatus(system.app));
        // commit writes at once, so the reads that follow see SAVING.
        system.app.getSharedPreferences(Audioplayer_1600711242_34fbdd46fd_PlaylistManager.MANAGER_PREF_KEY, 0)
            .edit().putString("STATUS", LoadState.SAVING.name()).commit();
        assertEquals(LoadState.SAVING, Audioplayer_1600711242_34fbdd46fd_PlaylistManager.readStatus(system.app));
        // SAVING counts as saving but neither as loading nor as expanding.
        assertTrue(Audioplayer_1600711242_34fbdd46fd_PlaylistManager.isSavingOrExpanding(system.app));
        assertFalse(Audioplayer_1600711242_34fbdd46fd_PlaylistManager.isLoadingOrExpanding(system.app));
        assertFalse(Audioplayer_1600711242_34fbdd46fd_PlaylistManager.isExpanding(system.app));
    }
}
