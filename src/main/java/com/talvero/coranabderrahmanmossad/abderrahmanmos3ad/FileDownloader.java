/*
 * Downloads run one at a time on the IntentService worker, in queue order. Cancels are recorded in
 * the cancels map on the main thread when they arrive, and the worker checks that map before each
 * download and after every read. Every outcome is reported as a local broadcast named by
 * BROADCAST_PREFIX plus an event, and each copies all of the request's extras, so receivers can
 * tell downloads apart by FROM_URI and TO_PATH. Any download that does not finish has its target
 * file deleted in the finally block.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP on its worker thread, from FROM_URI into TO_PATH. It
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras it was
 * given. CANCEL is served at once in onStartCommand: the download of that URI that was started
 * before the cancel's TIMESTAMP stops, or is dropped from the queue, and leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.extra.TOTAL_BYTES";

    /**
     * PROGRESS is broadcast at most this often, and for the first bytes.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The TIMESTAMP of the last cancel of each URI.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while the worker is busy, which is what lets
        // a cancel take effect in the middle of a download; the map is concurrent for that reason.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel with no TIMESTAMP uses the current time, so it stops every download of that
            // URI that was started with an earlier or equal TIMESTAMP.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        // The cancel intent is still queued, so the service stops only once the queue is served;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download stamped 1000 is cancelled by a cancel stamped 1500, since 1500 >= 1000, but a
     * later download stamped 2000 goes ahead.
     */
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancels.get(intent.getStringExtra(EXTRA_FROM_URI));

        // A download with no TIMESTAMP counts as 0, so any cancel ever recorded for its URI stops
        // it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /**
     * The request's extras are copied first, then the event's own extras are added on top of them.
     */
    private void broadcast(String name, Intent intent, Intent extras) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);

        if (extras != null) {
            broadcast.putExtras(extras);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent intent, String message) {
        broadcast("ERROR", intent, new Intent().putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand; here they only pass through the queue.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // Checked before any network work, so a download queued behind its cancel is dropped
        // without a connection.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }

        File to = new File(intent.getStringExtra(EXTRA_TO_PATH));

        // An existing target without OVERWRITE counts as done, and no request is made.
        if (to.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }

        broadcast("DOWNLOADING", intent, null);

        HttpURLConnection connection = null;
        boolean complete = false;

        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));

            // getResponseCode sends the request; an I/O failure here lands in the catch below as
            // ERROR.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            // Any status but 200 is an error, so for example 206 is one too.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // Only the part before any semicolon is compared: audio/mpeg; charset=x is checked as
            // audio/mpeg. With no content type or no list, every type passes.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }

            // The result of mkdirs is not checked; if the folder is still missing,
            // FileOutputStream throws and the download ends as ERROR.
            to.getParentFile().mkdirs();

            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                int count;

                // read returns -1 only at the end of the stream; any other count is written.
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after the read and before the write, so the chunk read when the
                    // cancel is seen is not written.
                    if (isCancelled(intent)) {
                        break;
                    }

                    out.write(buffer, 0, count);
                    progress += count;

                    long now = System.currentTimeMillis();
                    // With chunks read at 0, 300 and 600 ms after the first broadcast, PROGRESS
                    // goes out for the first chunk and the 600 ms one only.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcast("PROGRESS", intent, new Intent()
                            .putExtra(EXTRA_PROGRESS_BYTES, progress)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }

                // A break leaves count at 0 or more, so only a stream read to its end counts as
                // complete.
                complete = count < 0;
            }

            if (complete) {
                broadcast("DOWNLOADED", intent, null);
            }
            else {
                // Reached only after the loop broke on a cancel.
                broadcast("CANCELLED", intent, null);
            }
        } catch (IOException e) {
            // Any I/O failure, from opening the connection to writing the file, ends as ERROR with
            // the exception's text.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            // A stopped or failed download leaves no partial file.
            if (!complete) {
                // With OVERWRITE set, this also removes the file that was at the target before the
                // failed download.
                to.delete();
            }
        }
    }
}
