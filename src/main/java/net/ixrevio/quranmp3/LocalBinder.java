/*
 * Wraps a service in a Binder for binding within one process. A client casts the IBinder it
 * receives and calls serviceRef.get(), which gives null once the service has been collected.
 */
package net.ixrevio.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a service running in the same process: they reach the service
 * through serviceRef. The reference is weak so a bound client does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
