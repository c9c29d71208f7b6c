/*
 * Wraps one GL texture and draws it as a quad filling the viewport, using one of two shader
 * programs shared by all instances. initialize makes the shared EGL context current on the calling
 * thread, and every GL call here needs that. getTextureId creates the texture on the instance's
 * target, setImage uploads a bitmap, and draw builds the programs if needed, binds the texture to
 * unit 0 and draws four vertices. The target chosen at construction picks the program:
 * GL_TEXTURE_2D uses the sampler2D one, any other target the external-image one.
 */
package io.qualetor.otgcamera.camera;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GL texture and the quad that draws it into the current viewport. The default one is an
 * external (SurfaceTexture) texture; a camera preview's holds the frames as a 2D texture. The GL
 * name is made on first use; all GL work runs on the render thread.
 */
public class USBCameraTexture {
    /**
     * Passes each position straight to clip space and forwards the texture coordinate.
     * buildProgram binds attribute locations 0 and 1 to these names, and draw relies on them.
     */
    private static final String VERTEX_SHADER = "attribute vec2 aPosition; attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() { gl_Position = vec4(aPosition, 0.0, 1.0); vTexCoord = aTexCoord; }\n";
    private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }\n";
    /**
     * Same shader with the sampler type swapped and the extension line put first in the source.
     */
    private static final String EXTERNAL_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + FRAGMENT_SHADER.replace("sampler2D", "samplerExternalOES");
    /**
     * Four corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * spanning clip space -1..1.
     */
    private static final FloatBuffer QUAD = toFloatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * Box (0,0,1,1) puts t=1 on the bottom corners and t=0 on the top ones, so the bitmap's first
     * row shows at the top of the viewport.
     */
    private static final FloatBuffer FULL_TEXTURE = textureBoxToFloatBuffer(new RectF(0, 0, 1, 1));

    /**
     * Zero means not built. Both programs are built together, so checking sProgram alone is
     * enough; they belong to the context that was current at build time.
     */
    private static int sProgram, sExternalProgram;

    private final int mTarget;
    private int mTextureId;
    /**
     * Texture coordinates draw uses; setTexRect(null) restores this full-texture default.
     */
    private FloatBuffer mTexRect = FULL_TEXTURE;

    public USBCameraTexture() {
        this(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    USBCameraTexture(int target) {
        mTarget = target;
    }

    /**
     * Makes the shared EGL context current on this thread.
     */
    public static void initialize() {
        USBCameraEGLSurface.makeContextCurrent();
    }

    /**
     * Builds the shader programs once.
     */
    public static void initializeDrawContext() {
        if (sProgram == 0) {
            sProgram = buildProgram(FRAGMENT_SHADER);
            sExternalProgram = buildProgram(EXTERNAL_FRAGMENT_SHADER);
        }
    }

    private static int buildProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        // Locations must be bound before glLinkProgram to take effect; draw feeds indices 0 and 1
        // directly.
        GLES20.glBindAttribLocation(program, 0, "aPosition");
        GLES20.glBindAttribLocation(program, 1, "aTexCoord");
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public static void clear() {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    private static FloatBuffer toFloatBuffer(float... values) {
        // Direct buffer in native byte order, as glVertexAttribPointer needs for client arrays; at
        // 4 bytes per float, the eight quad values take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Position is reset to 0 so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Texture coordinates of a box of the texture (0..1, top 0), in the quad's vertex order.
     */
    public static FloatBuffer textureBoxToFloatBuffer(RectF box) {
        // Example: box (0.25, 0, 0.75, 1) gives (0.25,1), (0.75,1), (0.25,0), (0.75,0), so draw
        // shows the middle half of the texture's width.
        return toFloatBuffer(box.left, box.bottom, box.right, box.bottom, box.left, box.top, box.right, box.top);
    }

    public int getTextureId() {
        // Created in whichever context is current at first use. release sets the id back to 0, so
        // the next use makes a new texture.
        if (mTextureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            mTextureId = ids[0];
            GLES20.glBindTexture(mTarget, mTextureId);
            // Linear filtering with edge clamping and no mipmaps, which GLES 2.0 requires for
            // textures whose sides are not powers of two.
            GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        return mTextureId;
    }

    public void setViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    /**
     * The part of the texture draw shows; null for all of it.
     */
    public void setTexRect(FloatBuffer texCoords) {
        mTexRect = texCoords != null ? texCoords : FULL_TEXTURE;
    }

    public void bindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTarget, getTextureId());
    }

    /**
     * Loads a picture into a 2D texture.
     */
    void setImage(Bitmap bitmap) {
        bindTexture();
        // The upload replaces the texture's contents and its size with the bitmap's.
        GLUtils.texImage2D(mTarget, 0, bitmap, 0);
    }

    public void draw() {
        initializeDrawContext();
        // GL_TEXTURE_2D picks the sampler2D program; any other target gets the external one.
        int program = mTarget == GLES20.GL_TEXTURE_2D ? sProgram : sExternalProgram;
        GLES20.glUseProgram(program);
        bindTexture();
        // The sampler reads texture unit 0, which bindTexture made active.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, mTexRect);
        // Four vertices as a triangle strip form two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Does nothing when no texture was created, so calling it twice is harmless.
     */
    public void release() {
        if (mTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = 0;
        }
    }
}
