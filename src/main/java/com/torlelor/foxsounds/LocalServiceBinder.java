package com.torlelor.foxsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to clients in this process; it refers weakly to the service. */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
