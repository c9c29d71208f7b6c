package io.qualetor.otgcamera.standin;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in (stubs/) for the device's EGL window surfaces, on top of Robolectric's EGL14 shadow:
 * each window surface gets its own handle and remembers its window and the presentation time
 * StandInEGLExt sets; a swap into a stand-in encoder's input surface (StandInMediaCodec) hands it
 * the frame, as the device's encoder receives what is swapped into its surface, and a swap into a
 * SurfaceTexture (a pane's) tells the texture a frame is available, as its queue does on a device.
 */
@Implements(EGL14.class)
public class StandInEGL14 extends ShadowEGL14 {
    private static final AtomicLong sNextHandle = new AtomicLong(1000);
    private static final Map<EGLSurface, Object> sWindows = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Long> sPresentationTimes = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
            int[] attributes, int offset) {
        EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                ClassParameter.from(long.class, sNextHandle.incrementAndGet()));
        sWindows.put(surface, window);
        return surface;
    }

    static void setPresentationTime(EGLSurface surface, long timeNs) {
        if (surface != null) sPresentationTimes.put(surface, timeNs);
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = surface == null ? null : sWindows.get(surface);
        if (window instanceof SurfaceTexture) StandInMediaCodec.frameQueued((SurfaceTexture) window);
        StandInMediaCodec encoder = StandInMediaCodec.forInputSurface(window);
        if (encoder != null) {
            Long timeNs = sPresentationTimes.get(surface);
            encoder.frameSwapped(timeNs != null ? timeNs : System.nanoTime());
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        if (surface == null) return false;
        sWindows.remove(surface);
        sPresentationTimes.remove(surface);
        return true;
    }
}
