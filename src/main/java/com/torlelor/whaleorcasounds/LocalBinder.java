package com.torlelor.whaleorcasounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service itself.
 *
 * @param <T> Type of the service.
 */
public class LocalBinder<T> extends Binder {

    /**
     * The bound service.
     */
    public final WeakReference<T> serviceRef;

    /**
     * @param service The service that clients reach through this binder.
     */
    public LocalBinder(final T service) {
        // A weak reference, so a client holding the binder does not keep the service from being
        // collected.
        serviceRef = new WeakReference<>(service);
    }
}
