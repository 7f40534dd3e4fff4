/*
 * Hands out unique int ids from an atomic counter, the first being 2^28 + 1.
 */
package de.priritor.yf_androie;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
    private static final int START_VALUE = 1<<28;
    
    private static final AtomicInteger nextId = new AtomicInteger(START_VALUE);

    public static int generate() {
        return nextId.incrementAndGet();
    }
}
