package io.qualetor.otgcamera.util;

/**
 * The one thread that does all GPU work. It starts on first use, runs posted runnables in order,
 * and can be posted to from any thread.
 */
public class RenderThread {
    private static PostableThread sThread;

    public static synchronized void startRenderThread() {
        if (sThread == null) {
            sThread = new PostableThread();
            sThread.startThread();
        }
    }

    public static void render(Runnable runnable) {
        PostableThread thread;
        synchronized (RenderThread.class) {
            startRenderThread();
            thread = sThread;
        }
        thread.post(runnable);
    }

    /**
     * Runs what is already posted, then ends the thread; a later render starts a new one.
     */
    public static void stopRenderThread() {
        PostableThread thread;
        synchronized (RenderThread.class) {
            thread = sThread;
            sThread = null;
        }
        if (thread != null) {
            thread.stopThread();
        }
    }
}
