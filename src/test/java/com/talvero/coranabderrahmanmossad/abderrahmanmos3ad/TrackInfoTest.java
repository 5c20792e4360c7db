/*
 * Starts the player screen through AppStartTest.start, taps its second track row, and checks that
 * dialog 3 appears and is gone once the info lookup ends. What is left is either dialog 2 filled
 * with the track's fields or a toast saying no info is available. Robolectric's metadata retriever
 * is first given metadata or an exception for the track's path, and TestSystem.await waits for the
 * lookup's work on other threads.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A tap on a track of the player screen shows its info.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The second row's track path, the key under which the retriever is given metadata.
     */
    private static final String TRACK = "http://localhost:8080/track2.mp3";

    private final TestSystem system = new TestSystem();
    /**
     * Set by tapSecondTrack, which shown and every check rely on, so each test calls it first.
     */
    private Audioplayer_1600853467_319147a024 activity;

    private void tapSecondTrack() throws Exception {
        activity = AppStartTest.start(system);
        ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(1).performClick();
        // Robolectric's removeDialog forgets a dialog without dismissing it: a removed dialog has no id.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
    }

    private String shown(int id) {
        // Dialog 2 holds the info views; this reads the text of one of them by view id.
        return ((TextView) shadowOf(activity).getDialogById(2).findViewById(id)).getText().toString();
    }

    @Test
    public void aTrackWithMetadataShowsAllItsInfo() throws Exception {
        // Metadata is keyed by the path, so the retriever finds it when its data source is that
        // track.
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        tapSecondTrack();

        // Polls the activity's flag every 10 ms, up to 500 times, idling the main looper in
        // between.
        TestSystem.await(() -> activity.trackInfoShown);
        // The dialog shown during the lookup is gone by the time the info appears.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Track 2", shown(R.id.track_title));
        assertEquals("The Artist", shown(R.id.track_artist));
        assertEquals("The Album", shown(R.id.track_album));
        assertEquals("1999", shown(R.id.track_year));
        assertEquals(TRACK, shown(R.id.track_path));
    }

    @Test
    public void aTrackWithoutMetadataShowsItsTitleAndPathOnly() throws Exception {
        tapSecondTrack();

        TestSystem.await(() -> activity.trackInfoShown);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Track 2", shown(R.id.track_title));
        // With nothing added for the track, the artist and year fields show empty text.
        assertEquals("", shown(R.id.track_artist));
        assertEquals("", shown(R.id.track_year));
        assertEquals(TRACK, shown(R.id.track_path));
    }

    @Test
    public void aFailingLookupSaysNoInfoIsAvailableAndKeepsTheRetrieversMessage() throws Exception {
        // The retriever throws this when it is given the track's path as its data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK), new IllegalArgumentException("unreadable"));
        tapSecondTrack();

        TestSystem.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.trackInfoShown);
        // The retriever's own message is kept on the activity.
        assertEquals("unreadable", activity.lookupErrorMessage);

        // A later error through a new callback leaves the first message in place.
        new Audioplayer_1600853467_319147a024.LookupCallback(activity, null).onError("other", -2);
        assertEquals("unreadable", activity.lookupErrorMessage);
        // clearLookupError is what empties it.
        Audioplayer_1600853467_319147a024.clearLookupError(activity);
        assertNull(activity.lookupErrorMessage);
    }
}
