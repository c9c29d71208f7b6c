package io.qualetor.otgcamera.camera;

// Full behaviour: the Cameras issue. Until then every method is a placeholder.
public class USBCameraEGLSurface {
    /**
     * Takes what EGL can make a window surface of, a Surface or a SurfaceTexture.
     */
    public void createWindowSurface(Object surface) {
    }

    public void makeCurrent() {
    }

    public void setTimestamp(long timestamp) {
    }

    public void swapBuffers() {
    }

    public void release() {
    }
}
