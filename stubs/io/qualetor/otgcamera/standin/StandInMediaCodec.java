/*
 * Encoder and decoder share one pending queue: output() fills it and wakes waiters,
 * dequeueOutputBuffer hands each entry an id and moves it into mHeld until releaseOutputBuffer.
 * The static sInputSurfaces map lets StandInEGL14 find the codec behind a swapped surface.
 */
package io.qualetor.otgcamera.standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (stubs/) for the device's video codecs, replacing Robolectric's MediaCodec shadow. It
 * compresses nothing: a "coded" frame is just the frame's number and time.
 * Encoder (surface input): each frame swapped into its input surface (StandInEGL14) gives one
 * output buffer stamped with the time eglPresentationTimeANDROID set, a key frame every
 * KEY_I_FRAME_INTERVAL seconds; INFO_OUTPUT_FORMAT_CHANGED comes first, the end of stream when
 * signalEndOfInputStream asks for it.
 * Decoder: each queued input comes out as one output buffer with its time and flags;
 * releaseOutputBuffer(id, true) renders it into the configured Surface, whose SurfaceTexture then
 * reports a frame available, as on a device.
 */
@Implements(MediaCodec.class)
public class StandInMediaCodec {
    private static final int INPUT_BUFFERS = 4;
    private static final Map<Surface, StandInMediaCodec> sInputSurfaces = new ConcurrentHashMap<>();

    private boolean mEncoder, mStarted, mFormatReported, mEndSignalled;
    private MediaFormat mFormat;
    private Surface mOutputSurface, mInputSurface;
    private long mFrameCount, mKeyFrameIntervalUs, mLastKeyFrameUs;
    private final ArrayDeque<Object[]> mPending = new ArrayDeque<>(); // {ByteBuffer, BufferInfo}
    private final Map<Integer, Object[]> mHeld = new HashMap<>();
    private final ByteBuffer[] mInputs = new ByteBuffer[INPUT_BUFFERS];
    private final boolean[] mInputFree = new boolean[INPUT_BUFFERS];
    private int mNextOutputId;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        mEncoder = encoder;
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mFormat = format;
        mOutputSurface = surface;
        mEncoder |= (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0;
        mKeyFrameIntervalUs = format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ?
                format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * 1000000L : 0;
    }

    @Implementation
    protected Surface createInputSurface() {
        mInputSurface = new Surface();
        sInputSurfaces.put(mInputSurface, this);
        return mInputSurface;
    }

    static StandInMediaCodec forInputSurface(Object window) {
        return window instanceof Surface ? sInputSurfaces.get(window) : null;
    }

    @Implementation
    protected synchronized void start() {
        mStarted = true;
        for (int i = 0; i < INPUT_BUFFERS; i++) {
            mInputs[i] = ByteBuffer.allocate(1 << 16);
            mInputFree[i] = true;
        }
    }

    private void output(byte[] data, long timeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, timeUs, flags);
        mPending.add(new Object[]{ByteBuffer.wrap(data), info});
        notifyAll();
    }

    /** Called by StandInEGL14 when a frame is swapped into this encoder's input surface. */
    synchronized void frameSwapped(long presentationTimeNs) {
        if (!mStarted || mEndSignalled) return;
        long timeUs = presentationTimeNs / 1000;
        int flags = 0;
        if (mFrameCount == 0 || timeUs - mLastKeyFrameUs >= mKeyFrameIntervalUs) {
            flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            mLastKeyFrameUs = timeUs;
        }
        output(ByteBuffer.allocate(16).putLong(mFrameCount++).putLong(presentationTimeNs).array(), timeUs, flags);
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
        mEndSignalled = true;
        output(new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * The timeout is ignored. With no free slot this answers INFO_TRY_AGAIN_LATER at once, while
     * the platform waits up to timeoutUs, or without limit when it is negative. A slot is also
     * withheld while pending and held outputs together reach four.
     */
    @Implementation
    protected synchronized int dequeueInputBuffer(long timeoutUs) {
        for (int i = 0; i < INPUT_BUFFERS; i++) {
            if (mInputFree[i] && mPending.size() + mHeld.size() < INPUT_BUFFERS) {
                mInputFree[i] = false;
                mInputs[i].clear();
                return i;
            }
        }
        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    @Implementation
    protected ByteBuffer getInputBuffer(int index) {
        return mInputs[index];
    }

    @Implementation
    protected synchronized void queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
        byte[] data = new byte[size];
        ByteBuffer input = mInputs[index].duplicate();
        input.clear();
        input.position(offset);
        input.get(data);
        mInputFree[index] = true;
        output(data, timeUs, flags);
    }

    /**
     * A negative timeoutUs puts the deadline in the past, so an empty queue answers
     * INFO_TRY_AGAIN_LATER at once. The platform waits indefinitely on a negative timeout.
     */
    @Implementation
    protected synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        long deadline = System.nanoTime() + timeoutUs * 1000;
        while (mPending.isEmpty() && mStarted) {
            long leftNs = deadline - System.nanoTime();
            if (leftNs <= 0) return MediaCodec.INFO_TRY_AGAIN_LATER;
            try {
                wait(leftNs / 1000000, (int) (leftNs % 1000000));
            } catch (InterruptedException e) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
        }
        if (mPending.isEmpty()) return MediaCodec.INFO_TRY_AGAIN_LATER;
        if (!mFormatReported) {
            mFormatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        Object[] buffer = mPending.poll();
        MediaCodec.BufferInfo held = (MediaCodec.BufferInfo) buffer[1];
        info.set(held.offset, held.size, held.presentationTimeUs, held.flags);
        int id = mNextOutputId++;
        mHeld.put(id, buffer);
        return id;
    }

    /**
     * Only mime, width and height of the configured format come back. Keys the platform adds to an
     * output format, such as an encoder's csd-0, are absent here.
     */
    @Implementation
    protected MediaFormat getOutputFormat() {
        return MediaFormat.createVideoFormat(mFormat.getString(MediaFormat.KEY_MIME),
                mFormat.getInteger(MediaFormat.KEY_WIDTH), mFormat.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Implementation
    protected synchronized ByteBuffer getOutputBuffer(int index) {
        Object[] buffer = mHeld.get(index);
        return buffer == null ? null : ((ByteBuffer) buffer[0]).duplicate();
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        Object[] buffer;
        synchronized (this) {
            buffer = mHeld.remove(index);
        }
        if (buffer != null && render && mOutputSurface != null && ((MediaCodec.BufferInfo) buffer[1]).size > 0) {
            frameQueued(StandInSurface.textureOf(mOutputSurface));
        }
    }

    /** What the device's native side does when a frame reaches a SurfaceTexture's queue. */
    static void frameQueued(SurfaceTexture texture) {
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    @Implementation
    protected synchronized void flush() {
        mPending.clear();
        mHeld.clear();
        for (int i = 0; i < INPUT_BUFFERS; i++) mInputFree[i] = true;
    }

    @Implementation
    protected synchronized void stop() {
        mStarted = false;
        flush();
        notifyAll();
    }

    @Implementation
    protected void release() {
        stop();
        if (mInputSurface != null) sInputSurfaces.remove(mInputSurface);
    }
}
