/*
 * Holds a playlist's describing fields and its track list, with two tasks that produce one.
 * PlaylistStore writes a Playlist to a JSON file in the app's files folder and reads it back,
 * while PlaylistExpander builds one from parallel string arrays. Both extend Task, whose volatile
 * flags let another thread see whether the work is pending, running or done, and both can be
 * cancelled from another thread, checked once per track.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and what describes it.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String folder;
    public String artwork;
    public String description;
    public String settings;
    public String author;
    public String category;
    /**
     * The list reference is final but the list is not: load and addTracks append to it in place.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Pending until it runs, then running until it is done.
     */
    abstract static class Task {
        private volatile boolean running;
        private volatile boolean done;

        public boolean isRunning() {
            return running;
        }

        /**
         * True only before begin; once end has run, done stays true, so the task never reads as
         * pending again.
         */
        public boolean isPending() {
            return !running && !done;
        }

        void begin() {
            running = true;
        }

        void end() {
            running = false;
            done = true;
        }
    }

    /**
     * Reads (new PlaylistStore()) or writes (new PlaylistStore(playlist)) a playlist file of the
     * app's files folder, as JSON. timestamp is the time the file was written.
     */
    public static class PlaylistStore extends Task {
        public enum CancelMode {
            NONE, CANCEL
        }

        /**
         * Set to CANCEL from another thread to stop a load in progress.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * Set only by a load that reaches its end, to the file's last-modified time in
         * milliseconds; a save leaves it unchanged.
         */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean isFailed() {
            return failed;
        }

        /**
         * Null for a store made with no playlist until a load succeeds; the context is not used.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException, with isFailed()
         * true, when it can't be read.
         */
        public void load(Context context, String name) throws IOException {
            File file = context.getFileStreamPath(name);

            // Checked before begin, so a missing file throws while the store still reads as
            // pending and failed stays false.
            if (!file.exists()) {
                throw new FileNotFoundException(name);
            }

            begin();
            try {
                // A missing id, title or tracks key, or a track without a path, throws
                // JSONException, which ends up as IOException with failed set.
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                Playlist result = new Playlist(json.getString("id"), json.getString("title"));
                JSONArray tracks = json.getJSONArray("tracks");

                // optString with a null fallback gives null for an absent key, matching save,
                // which drops keys whose value is null.
                result.folder = json.optString("folder", null);
                result.artwork = json.optString("artwork", null);
                result.description = json.optString("description", null);
                result.settings = json.optString("settings", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);

                // Cancel is checked before each track: a cancelled load still returns normally and
                // keeps the tracks read so far as its playlist, with the timestamp set.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);

                    result.tracks.add(new AudioItem(track.getString("path"), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
                }

                timestamp = file.lastModified();
                // Assigned only after every field is read, so a failed load leaves the previous
                // playlist in place.
                playlist = result;
            } catch (IOException | JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                end();
            }
        }

        public void save(Context context, String name) throws IOException {
            begin();
            // MODE_PRIVATE replaces any earlier file of that name; the try closes the stream
            // before end runs.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();

                for (AudioItem track : playlist.tracks) {
                    // org.json's put removes the key when the value is null, so a null field is
                    // left out of the file and comes back null on load.
                    tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
                }

                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("artwork", playlist.artwork)
                    .put("description", playlist.description).put("settings", playlist.settings)
                    .put("author", playlist.author).put("category", playlist.category)
                    .put("tracks", tracks);

                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                end();
            }
        }
    }

    /**
     * Makes a new playlist of the given id and title from string arrays, one track per file, with
     * the fields set on the expander.
     */
    public static class PlaylistExpander extends Task {
        public String folder;
        public String artwork;
        public String description;
        public String settings;
        public String author;
        public String category;
        private final Playlist playlist;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * titles, descriptions and trackTypes need at least files.length entries each, as every
         * index of files reads all four arrays; each call appends, and returning this lets calls
         * chain into build.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            begin();
            // Cancel is checked before each file, so tracks added before it stay, and any later
            // call adds none.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            end();

            return this;
        }

        public Playlist build() {
            playlist.folder = folder;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.settings = settings;
            playlist.author = author;
            playlist.category = category;

            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
