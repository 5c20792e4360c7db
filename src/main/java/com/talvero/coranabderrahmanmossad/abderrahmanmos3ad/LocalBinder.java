package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.os.Binder;

/**
 * Binder of a service bound inside this process: it hands the service itself to its clients.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
