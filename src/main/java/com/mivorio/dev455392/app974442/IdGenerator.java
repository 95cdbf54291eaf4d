package com.mivorio.dev455392.app974442;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Seeded from the clock, so a restarted process does not hand
 * out the codes of the last one again.
 */
public final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    public static int nextId() {
        return next.incrementAndGet();
    }
}
