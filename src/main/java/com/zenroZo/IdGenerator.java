/*
 * Counts up from 1 on one shared atomic counter, so concurrent callers get distinct numbers until
 * it wraps.
 */
package com.zenroZo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
