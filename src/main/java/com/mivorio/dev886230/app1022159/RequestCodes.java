/*
 * The counter starts at 1000, so the first code is 1001, and incrementAndGet gives concurrent
 * callers distinct values.
 */
package com.mivorio.dev886230.app1022159;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents that differ only
 * in their extras are not merged.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
