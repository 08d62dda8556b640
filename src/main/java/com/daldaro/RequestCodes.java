/*
 * A process-wide atomic counter that starts at 1000, so the first call returns 1001. Concurrent
 * callers never get the same value until the int wraps past Integer.MAX_VALUE.
 */
package com.daldaro;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
