/*
 * Holds the service only weakly, so ref.get() returns null once the service has been collected.
 */
package com.mivorio.dev886230.app1022159;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a bound client reaches the service through ref.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> ref;

    ServiceBinder(T service) {
        ref = new WeakReference<>(service);
    }
}
