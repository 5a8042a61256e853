/*
 * Returns 1, 2, 3 and so on from one atomic counter, so no two calls in a process get the same
 * value, even from different threads. The count starts again with each process.
 */
package com.quatalor.musicanova;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ within a run of the app. */
public final class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        return last.incrementAndGet();
    }
}
