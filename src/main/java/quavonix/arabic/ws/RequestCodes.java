/*
 * Hands out request codes from one process-wide atomic counter that starts at 1000, giving each
 * call the next value.
 */
package quavonix.arabic.ws;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique PendingIntent request codes. */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
