/*
 * Repeats a task on the main looper every 500 ms from start until stop. The first run comes half a
 * second after start, and each run schedules the next.
 */
package com.quatalor.musicanova;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start and stop. */
public class BlinkTimer
{
    private static final long PERIOD = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                handler.postDelayed(this, PERIOD);
            }
        };
    }

    public void start()
    {
        // Removing before posting keeps a second start from stacking another loop on the running
        // one.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
