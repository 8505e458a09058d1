package com.mivorio.dev626263.app618122;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound from the app's own process: it hands the service itself to the client.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
