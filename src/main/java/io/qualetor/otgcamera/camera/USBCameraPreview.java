package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

// Full behaviour: the Cameras issue. Until then every method is a placeholder.
public class USBCameraPreview extends TextureView {
    public interface CameraFrameCallback {
        void newFrame(long timestamp);
    }

    public USBCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUSBCamera(USBCamera camera) {
    }

    /**
     * Sets camera only while previousCamera is the one shown.
     */
    public void setUSBCameraIfPreviousValuesMatches(USBCamera camera, USBCamera previousCamera) {
    }

    public void setSingleTapHandler(Runnable handler) {
    }

    public void setCameraFrameCallback(CameraFrameCallback callback) {
    }

    public USBCameraTexture getCameraTexture() {
        return null;
    }

    /**
     * Hands the view to a renderer outside it, such as playback, and returns what it draws into.
     */
    public SurfaceTexture setExternalRenderer(int width, int height) {
        return null;
    }

    public void releaseGPUResources() {
    }
}
