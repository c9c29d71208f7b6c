package io.qualetor.otgcamera.standin;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (stubs/) for the device's EGL_ANDROID_presentation_time: the time is kept with the
 * surface (StandInEGL14) and stamps the next frame swapped into it.
 */
@Implements(EGLExt.class)
public class StandInEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        StandInEGL14.setPresentationTime(surface, timeNs);
        return true;
    }
}
