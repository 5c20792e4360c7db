/*
 * Starts the launcher activity twice against one TestSystem: first with no saved playlist, when it
 * must expand and save one, then again, when it must load the saved one. Each start binds the
 * cache service's binder, lays the window out at a fixed size and reads the track titles from the
 * RecyclerView's children. The test then long-taps a track, checks the download service that tap
 * starts, and draws the screen to a PNG.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start, as the README runs it: the launcher activity with its services served and its
 * cache service bound. It prints the listed tracks and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final TestSystem system = new TestSystem();

    static Audioplayer_1600853467_319147a024 start(TestSystem system) throws Exception {
        // The cache entry is reset to null before each start, so the non-null cache after the
        // first start was put there by that start.
        AudioCacheService.putCache(Audioplayer_1600853467_319147a024.CACHE_FILE_NAME, null);
        AudioCacheService cache = system.service(AudioCacheService.class);
        // Robolectric hands this binder to the activity's bindService for the cache service, so
        // the activity talks to this very instance.
        shadowOf(system.app).setComponentNameAndServiceForBindService(
            new ComponentName(system.app, AudioCacheService.class), cache.onBind(null));
        Audioplayer_1600853467_319147a024 activity = Robolectric.buildActivity(Audioplayer_1600853467_319147a024.class).setup().get();
        system.serve();
        View root = activity.getWindow().getDecorView();
        // Laid out by hand at 480 by 800, so the RecyclerView has child views to read and the
        // decor view a size to draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity;
    }

    private static List<String> titles(Audioplayer_1600853467_319147a024 activity) {
        RecyclerView list = activity.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child must be a TextView; only children laid out, which fit in 800 pixels here,
            // are counted.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistThenTheNextLoadsIt() throws Exception {
        List<String> tracks = Arrays.asList("Track 1", "Track 2", "Track 3");
        assertEquals(tracks, titles(start(system)));
        assertTrue(system.actions().containsAll(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
        assertNotNull(AudioCacheService.getCache(Audioplayer_1600853467_319147a024.CACHE_FILE_NAME));

        system.broadcasts.clear();
        // With the current playlist cleared, the second start must read the saved file: the
        // asserts below want PLAYLIST_LOADED and no PLAYLIST_EXPANDED.
        Audioplayer_1600853467_319147a024_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1600853467_319147a024 activity = start(system);
        assertEquals(tracks, titles(activity));
        assertTrue(system.actions().contains("PLAYLIST_LOADED"));
        assertFalse(system.actions().contains("PLAYLIST_EXPANDED"));

        // A long tap downloads the track into the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(0).performLongClick();
        // The long tap starts FileDownloader with the first track's URL as FROM_URI.
        Intent download = shadowOf(system.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("http://localhost:8080/track1.mp3", download.getStringExtra("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.FROM_URI"));

        System.out.println("The screen lists: " + titles(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // target/screen.png is relative to the working directory; PNG ignores the quality of
            // 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
