/*
 * Keeps a set of the running instances, adding each one in onCreate and removing it in onDestroy,
 * so the static calls can set the playlist on every live instance.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's audio service. The playlist managers hand each playlist they load or expand to its
 * running instances.
 */
public class AudioService extends Service {
    /**
     * Copy-on-write, so onPlaylistLoaded can iterate over the set while instances are added or
     * removed on another thread.
     */
    private static final Set<AudioService> instances = new CopyOnWriteArraySet<>();

    volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        for (AudioService service : instances) {
            service.playlist = playlist;
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        instances.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
