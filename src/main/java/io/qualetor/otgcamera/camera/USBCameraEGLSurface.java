package io.qualetor.otgcamera.camera;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL window surface drawn by the one shared OpenGL ES 2 context. Used on the render thread
 * only (util.RenderThread). While no window surface is current, a 1x1 pbuffer keeps the context
 * current.
 */
public class USBCameraEGLSurface {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static EGLDisplay sDisplay;
    private static EGLConfig sConfig;
    private static EGLContext sContext;
    private static EGLSurface sPbuffer;
    private static EGLSurface sCurrent;

    private EGLSurface mSurface;

    static void initializeContext() {
        if (sContext != null) {
            return;
        }
        sDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(sDisplay, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(sDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("No EGL config: " + EGL14.eglGetError());
        }
        sConfig = configs[0];
        sContext = EGL14.eglCreateContext(sDisplay, sConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        sPbuffer = EGL14.eglCreatePbufferSurface(sDisplay, sConfig,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
    }

    /**
     * Makes the context current with the pbuffer unless a window surface is current.
     */
    static void makeContextCurrent() {
        initializeContext();
        if (sCurrent == null) {
            EGL14.eglMakeCurrent(sDisplay, sPbuffer, sPbuffer, sContext);
            sCurrent = sPbuffer;
        }
    }

    /**
     * Takes what EGL can make a window surface of, a Surface or a SurfaceTexture.
     */
    public void createWindowSurface(Object surface) {
        initializeContext();
        mSurface = EGL14.eglCreateWindowSurface(sDisplay, sConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (mSurface == null || mSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
        }
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(sDisplay, mSurface, mSurface, sContext);
        sCurrent = mSurface;
    }

    /**
     * The presentation time of the next swapped frame, in ns.
     */
    public void setTimestamp(long timestamp) {
        EGLExt.eglPresentationTimeANDROID(sDisplay, mSurface, timestamp);
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(sDisplay, mSurface);
    }

    public void release() {
        if (mSurface == null) {
            return;
        }
        if (sCurrent == mSurface) {
            EGL14.eglMakeCurrent(sDisplay, sPbuffer, sPbuffer, sContext);
            sCurrent = sPbuffer;
        }
        EGL14.eglDestroySurface(sDisplay, mSurface);
        mSurface = null;
    }
}
