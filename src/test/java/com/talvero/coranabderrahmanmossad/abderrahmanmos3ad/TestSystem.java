package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the services that the app starts: each started intent of an
 * IntentService is served to onHandleIntent of a new instance, as the service's worker thread
 * would, and that of another service to its one running instance.
 */
final class TestSystem {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> running = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();

    TestSystem() {
        // LocalBroadcastManager is one per process: a new one keeps the services of earlier tests,
        // which are never destroyed, from hearing this test's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "SAVED",
            "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad.AudioCache.broadcast." + action);
        }
        for (String manager : new String[] {"Audioplayer_1600853467_319147a024", "Audioplayer_1600711242_34fbdd46fd"}) {
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.talvero.coranabderrahmanmossad.abderrahmanmos3ad." + manager + ".PlaylistManager.broadcast." + action);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves the started intents, and those that they start in turn, with the broadcasts between.
     */
    void serve() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type, intent).create().get();
                handle(service, intent);
                service.onDestroy();
            } else if (intent.getAction() != null) {
                // Robolectric lists bindService's intent, which has no action, among the started ones.
                service(type).onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Serves an intent to an IntentService's onHandleIntent, on this thread.
     */
    static void handle(Service service, Intent intent) throws Exception {
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /**
     * The action names, past their last dot, of the broadcasts so far.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Waits for work done on other threads, delivering what they post to the main thread.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
