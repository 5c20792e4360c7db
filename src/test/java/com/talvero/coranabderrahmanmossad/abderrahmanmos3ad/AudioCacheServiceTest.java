/*
 * Runs AudioCacheService against a small HTTP server on a free local port and checks what it
 * broadcasts, what it keeps in its cache and which files it leaves on disk. Each test selects its
 * own cache file name, and start sends an intent to the service and serves what it sets going. The
 * cancel test instead drives FileDownloader by hand on a thread of its own so it can cancel
 * midway. The last two tests overfill the cache to see its oldest item dropped, with its file
 * deleted or an error.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The audio cache as the app joins it: AudioCacheService with the services it starts served to
 * them, and its downloads fetched from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the intent extras the service reads and broadcasts, such as FROM_URI and TO_PATH.
     */
    private static final String EXTRA = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.";
    private static final byte[] AUDIO = "ID3 made up audio bytes".getBytes();

    private final TestSystem system = new TestSystem();
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = system.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // A length of 0 sends the body chunked; the content type, not the status, is what the test
        // expects the download to reject.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // Declares 100 KiB and sends 1 KiB every 50 ms, about five seconds, so a cancel can land
        // midway; the write failing once the client goes away ends the handler.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 100 * 1024);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException stopped) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * setClass sends the intent to AudioCacheService whatever it held, then serve handles it.
     */
    private void start(Intent intent) throws Exception {
        system.app.startService(intent.setClass(system.app, AudioCacheService.class));
        system.serve();
    }

    private Intent download(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Selects a cache file that is not there yet, and downloads the track into it.
     */
    private String downloaded(String cacheFile) throws Exception {
        cache.selectCache(cacheFile);
        start(download(url("track.mp3")));
        // The path where the cache keeps that URL's file, which the download has just written.
        return cache.getPath(url("track.mp3"));
    }

    @Test
    public void aDownloadLandsInTheCacheAndAutoplaysThenIsAlreadyThere() throws Exception {
        // Its action, autoplay, is what the first broadcast sent is checked against.
        PendingIntent autoplay = PendingIntent.getBroadcast(system.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        cache.selectCache("download.cache");
        start(download(url("track.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        String path = cache.getPath(url("track.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isOffline(url("track.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url("track.mp3")).status);
        assertTrue(system.actions().containsAll(java.util.Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        assertEquals(path, system.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("autoplay", shadowOf(system.app).getBroadcastIntents().get(0).getAction());

        // A second download of the same URL finds the file already there: ALREADY_IN_CACHE gives
        // the same path and the service leaves the foreground.
        start(download(url("track.mp3")));
        assertEquals(path, system.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHttpErrorOrAPageEndsInAnErrorWithItsMessage() throws Exception {
        cache.selectCache("errors.cache");
        // No context serves missing.mp3, so the server answers 404 and the error names it.
        start(download(url("missing.mp3")));
        assertTrue(system.last("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url("missing.mp3")).status);

        start(download(url("page.mp3")));
        assertTrue(system.last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url("page.mp3")).status);
        // The rejected page leaves no file at the item's path.
        assertFalse(new File(cache.getPath(url("page.mp3"))).exists());
    }

    @Test
    public void aCancelledDownloadShowsItsProgressThenStopsAndLeavesNoFile() throws Exception {
        cache.selectCache("cancel.cache");
        system.serve();
        cache.download(url("slow.mp3"));
        // The FileDownloader intent is taken from the started services and run on a worker thread,
        // so this thread can watch its notification and cancel it while the body is still coming.
        Intent download = shadowOf(system.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();

        NotificationManager notifications = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSystem.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // The progress maximum reaching 100 * 1024, the declared length, shows the download is
            // under way and has read its size.
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100 * 1024;
        });
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url("slow.mp3")).status);

        cache.cancelDownload(url("slow.mp3"));
        Intent cancel = shadowOf(system.app).getNextStartedService();
        // The cancel intent is handed straight to the running downloader as a second start; the
        // worker gets up to five seconds to stop, then the main looper is idled.
        downloader.onStartCommand(cancel, 0, 2);
        worker.join(5000);
        TestSystem.idle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url("slow.mp3")).status);
        assertFalse(new File(cache.getPath(url("slow.mp3"))).exists());
    }

    @Test
    public void aDeletedFileIsGoneAndItsItemNoLongerOffline() throws Exception {
        String path = downloaded("delete.cache");
        system.app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, system.app, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", url("track.mp3")));
        system.serve();

        // Waits for DELETED rather than checking at once, as the broadcast may come after serve
        // has returned.
        TestSystem.await(() -> system.last("DELETED") != null);
        assertEquals(path, system.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isOffline(url("track.mp3")));
    }

    @Test
    public void aSavedCacheComesBackInANewService() throws Exception {
        cache.selectCache("saved.cache");
        system.serve();
        // saved.cache is not there yet, so selecting it first broadcasts ERROR.
        assertEquals("ERROR", system.actions().get(0));

        cache.setOffline("http://example.invalid/a.mp3", true);
        cache.setStatus("http://example.invalid/a.mp3", CacheItem.Status.DOWNLOADED);
        // The STATUS_CHANGE broadcast is checked only after the main looper is idled.
        TestSystem.idle();
        assertEquals("DOWNLOADED", system.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(save);
        assertEquals("saved.cache", system.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        system.broadcasts.clear();
        // With ONLY_IF_CHANGED and nothing changed since the last save, a second save sends no
        // SAVED.
        start(save);
        assertNull(system.last("SAVED"));

        // Putting null under saved.cache makes the new service read the file itself, broadcasting
        // LOADED.
        AudioCacheService.putCache("saved.cache", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.selectCache("saved.cache");
        system.serve();
        assertEquals("saved.cache", system.last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(other.isOffline("http://example.invalid/a.mp3"));
    }

    @Test
    public void mergingTakesTheOtherFilesItemsAndDeletesIt() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setOffline("http://example.invalid/b.mp3", true);
        File otherFile = system.app.getFileStreamPath("other.cache");
        map.write(otherFile);
        cache.selectCache("merged.cache");
        system.serve();

        cache.mergeCache("other.cache");
        system.serve();
        assertEquals("other.cache", system.last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isOffline("http://example.invalid/b.mp3"));
        // The merged file is deleted after the LOADED broadcast, so the test waits for it to go.
        TestSystem.await(() -> !otherFile.exists());

        cache.mergeCache("missing.cache");
        system.serve();
        // After a merge of a missing file, merging it again starts no service.
        cache.mergeCache("missing.cache");
        assertNull(shadowOf(system.app).getNextStartedService());
    }

    @Test
    public void aDownloadFinishedUnderAnotherCacheFileIsRecordedThere() throws Exception {
        cache.selectCache("first.cache");
        system.serve();
        cache.download(url("track.mp3"));
        Intent download = shadowOf(system.app).getNextStartedService();
        // The cache file is switched before the download intent is delivered; the finished
        // download is still written to first.cache, not the current one.
        cache.selectCache("second.cache");
        system.app.startService(download);
        system.serve();

        assertTrue(system.actions().contains("DOWNLOADED"));
        assertFalse(cache.contains(url("track.mp3")));
        AudioCacheMap first = AudioCacheMap.read(system.app.getFileStreamPath("first.cache"));
        assertTrue(first.isOffline(url("track.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url("track.mp3")));
    }

    /**
     * Fills the cache with as many new items as it holds.
     */
    private void overfill() throws Exception {
        // defaultCacheSize new QUEUED items, each newer than the downloaded track, leave that
        // track as the one used longest ago.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setStatus("http://example.invalid/" + i, CacheItem.Status.QUEUED);
        }
        system.serve();
    }

    @Test
    public void theMapPastItsCapacityDropsTheItemUsedLongestAgoAndDeletesItsFile() throws Exception {
        String path = downloaded("full.cache");
        overfill();

        assertEquals(path, system.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.contains(url("track.mp3")));
    }

    @Test
    public void aDroppedItemWhoseFileCannotBeDeletedIsAnErrorNamingThePath() throws Exception {
        String path = downloaded("broken.cache");
        // Deleting the file first makes the drop's own delete fail, so ERROR carries
        // unable_to_delete_file with the path and no DELETED is sent.
        assertTrue(new File(path).delete());
        overfill();

        assertNull(system.last("DELETED"));
        assertEquals(system.app.getString(R.string.unable_to_delete_file, path), system.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
