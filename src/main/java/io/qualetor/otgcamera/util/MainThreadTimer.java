/*
 * Runs a Runnable on the main thread after a delay, optionally repeating, with at most one pending
 * task per instance. Each schedule and cancel raises a generation counter. A task runs its
 * Runnable only if the counter still equals the value it was created with, so a tick already
 * posted to the handler before a cancel or a new schedule is skipped.
 */
package io.qualetor.otgcamera.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class MainThreadTimer
{
    int mTimerCounter = 0;
    private Timer mTimer;
    Handler mHandler = new Handler(Looper.getMainLooper());

    private TimerTask getTimerTask(Runnable runnable, int counterValue)
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                // runs only if no cancel or reschedule happened in between
                mHandler.post(() ->
                {
                    if (mTimerCounter == counterValue)
                        runnable.run();
                });
            }
        };
    }

    public void schedule(Runnable runnable, long delay)
    {
        cancel();
        mTimer = new Timer();
        // Pre-increment gives the task the new generation, the one that this cancel-and-schedule
        // leaves current.
        mTimer.schedule(getTimerTask(runnable, ++mTimerCounter), delay);
    }

    public void schedule(Runnable runnable, long delay, long period)
    {
        cancel();
        mTimer = new Timer();
        // Every repeated tick checks the same generation, so the whole series stops after the next
        // cancel.
        mTimer.schedule(getTimerTask(runnable, ++mTimerCounter), delay, period);
    }

    public void cancel()
    {
        ++mTimerCounter;
        if (mTimer != null)
        {
            mTimer.cancel();
            // purge drops the cancelled tasks from the old timer's queue before the reference is
            // released.
            mTimer.purge();
            mTimer = null;
        }
    }
}
