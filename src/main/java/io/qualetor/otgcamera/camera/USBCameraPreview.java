package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;

import io.qualetor.otgcamera.util.RenderThread;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows a camera's frames: each frame is decoded (MJPEG) or converted (YUY2) to a picture, loaded
 * into its texture and drawn into the view's surface through OpenGL ES on the render thread, and
 * the frame callback then gets the frame's timestamp. A frame that arrives while the previous one
 * is still being drawn is dropped.
 */
public class USBCameraPreview extends TextureView implements TextureView.SurfaceTextureListener {
    public interface CameraFrameCallback {
        void newFrame(long timestamp);
    }

    private USBCamera mCamera;
    private volatile CameraFrameCallback mFrameCallback;
    private final USBCameraTexture mTexture = new USBCameraTexture(GLES20.GL_TEXTURE_2D);
    private volatile SurfaceTexture mSurfaceTexture;
    private USBCameraEGLSurface mWindowSurface;
    private volatile Bitmap mLastFrame;
    private volatile boolean mExternalRenderer;
    private final AtomicBoolean mFramePending = new AtomicBoolean();

    public USBCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public synchronized void setUSBCamera(USBCamera camera) {
        if (mCamera != null && mCamera.getPreview() == this) {
            mCamera.setPreview(null);
        }
        if (camera != mCamera) {
            mLastFrame = null;
        }
        mCamera = camera;
        if (camera != null) {
            mExternalRenderer = false;
            camera.setPreview(this);
        }
    }

    /**
     * Sets camera only while previousCamera is the one shown.
     */
    public synchronized void setUSBCameraIfPreviousValuesMatches(USBCamera camera, USBCamera previousCamera) {
        if (mCamera == previousCamera) {
            setUSBCamera(camera);
        }
    }

    /**
     * A tap on the pane runs the handler and is then a tap on the nearest clickable view beneath
     * it, so that the screen's own click (the camera screen's double tap) still comes.
     */
    public void setSingleTapHandler(Runnable handler) {
        setOnClickListener(handler == null ? null : v -> {
            handler.run();
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                if (((View) parent).isClickable()) {
                    ((View) parent).performClick();
                    return;
                }
            }
        });
    }

    public void setCameraFrameCallback(CameraFrameCallback callback) {
        mFrameCallback = callback;
    }

    public USBCameraTexture getCameraTexture() {
        return mTexture;
    }

    /**
     * The picture of the last frame shown, or null when the pane shows no camera yet.
     */
    public Bitmap getLastFrameBitmap() {
        return mLastFrame;
    }

    void onFrame(USBCamera camera, byte[] frame, int length, long timestamp) {
        USBCamera.FrameFormat format = camera.getCurrentFormat();
        if (format == null || !mFramePending.compareAndSet(false, true)) {
            return;
        }
        byte[] data = Arrays.copyOf(frame, length);
        RenderThread.render(() -> {
            try {
                if (mCamera == camera) {
                    drawFrame(toBitmap(format, data), timestamp);
                }
            } finally {
                mFramePending.set(false);
            }
        });
    }

    private static Bitmap toBitmap(USBCamera.FrameFormat format, byte[] data) {
        if ("MJPEG".equals(format.getDataFormat())) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        if (!"YUY2".equals(format.getDataFormat()) || data.length < format.width * format.height * 2) {
            return null;
        }
        // YUY2: Y0 U Y1 V for each two pixels (BT.601, limited range).
        int[] pixels = new int[format.width * format.height];
        for (int i = 0; i < pixels.length; i += 2) {
            int u = (data[2 * i + 1] & 0xFF) - 128, v = (data[2 * i + 3] & 0xFF) - 128;
            for (int k = 0; k < 2; k++) {
                int y = 298 * ((data[2 * i + 2 * k] & 0xFF) - 16);
                int r = clamp((y + 409 * v + 128) >> 8);
                int g = clamp((y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((y + 516 * u + 128) >> 8);
                pixels[i + k] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, format.width, format.height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private void drawFrame(Bitmap bitmap, long timestamp) {
        if (bitmap == null) {
            return;
        }
        mLastFrame = bitmap;
        USBCameraTexture.initialize();
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (mWindowSurface == null && surfaceTexture != null && !mExternalRenderer) {
            mWindowSurface = new USBCameraEGLSurface();
            mWindowSurface.createWindowSurface(surfaceTexture);
        }
        mTexture.setImage(bitmap);
        if (mWindowSurface != null) {
            mWindowSurface.makeCurrent();
            USBCameraTexture.clear();
            mTexture.setViewport(0, 0, getWidth(), getHeight());
            mTexture.draw();
            mWindowSurface.swapBuffers();
        }
        CameraFrameCallback callback = mFrameCallback;
        if (callback != null) {
            callback.newFrame(timestamp);
        }
    }

    /**
     * Hands the view to a renderer outside it, such as playback, and returns what it draws into.
     * Call on the render thread.
     */
    public SurfaceTexture setExternalRenderer(int width, int height) {
        setUSBCamera(null);
        mExternalRenderer = true;
        releaseWindowSurface();
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(false);
            setSurfaceTexture(surfaceTexture);
        }
        surfaceTexture.setDefaultBufferSize(width, height);
        return surfaceTexture;
    }

    private void releaseWindowSurface() {
        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }
    }

    public void releaseGPUResources() {
        RenderThread.render(() -> {
            releaseWindowSurface();
            mTexture.release();
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * The EGL surface goes first, on the render thread, then the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTexture = null;
        RenderThread.render(() -> {
            releaseWindowSurface();
            surface.release();
        });
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
