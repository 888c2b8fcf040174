/*
 * Keeps only a weak reference to its service, so a client's serviceRef.get() returns null once
 * nothing else holds the service and it has been collected.
 */
package quavonix.arabic.ws;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients. */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
