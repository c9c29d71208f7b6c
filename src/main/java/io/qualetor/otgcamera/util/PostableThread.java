package io.qualetor.otgcamera.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread that runs posted runnables one at a time, in posting order. Runnables posted
 * before startThread wait in the queue until the thread starts.
 */
public class PostableThread {
    /**
     * Queued by stopThread behind everything already posted; the loop ends when it reaches it.
     */
    private static final Runnable STOP = () -> { };

    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();
    private Thread mThread;

    public synchronized void startThread() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(this::loop, "PostableThread");
        mThread.start();
    }

    public void post(Runnable runnable) {
        mQueue.add(runnable);
    }

    /**
     * Runs everything already posted, then ends the thread and waits for it. Called on the thread
     * itself, it returns without waiting.
     */
    public void stopThread() {
        Thread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        if (thread == null) {
            return;
        }
        mQueue.add(STOP);
        if (thread == Thread.currentThread()) {
            return;
        }
        boolean interrupted = false;
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        while (true) {
            Runnable runnable;
            try {
                runnable = mQueue.take();
            } catch (InterruptedException e) {
                continue;
            }
            if (runnable == STOP) {
                return;
            }
            runnable.run();
        }
    }
}
