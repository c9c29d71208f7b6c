package io.qualetor.otgcamera.camera;

import android.graphics.RectF;

import java.nio.FloatBuffer;

// Full behaviour: the Cameras issue. Until then every method is a placeholder.
public class USBCameraTexture {
    public static void initialize() {
    }

    public static void initializeDrawContext() {
    }

    public static void clear() {
    }

    public static FloatBuffer textureBoxToFloatBuffer(RectF box) {
        return null;
    }

    public int getTextureId() {
        return 0;
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setTexRect(FloatBuffer texCoords) {
    }

    public void bindTexture() {
    }

    public void draw() {
    }

    public void release() {
    }
}
