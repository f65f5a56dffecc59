/*
 * Hands out PendingIntent request codes. incrementAndGet gives each caller a distinct number,
 * starting from 1, even when threads call at once.
 */
package net.ixrevio.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so that no PendingIntent stands in
 * for another one with other extras.
 */
final class RequestId {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestId() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
