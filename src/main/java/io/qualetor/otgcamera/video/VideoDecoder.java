/*
 * Plays the video track of a file and splits each decoded frame across several EGL output
 * surfaces. The constructor reads the track's size and duration, then has the render thread create
 * a GL texture, a SurfaceTexture and the Surface the codec decodes into, and waits on mBarrier
 * until that Surface exists; release() undoes this the same way. startPlayback runs run() on a new
 * PostableThread, where playLoop feeds samples to MediaCodec and paces output frames against the
 * wall clock by their presentation times. Other threads steer it through mSeekRequest and the
 * flags guarded by mStateSync. Each rendered frame triggers onFrameAvailable, which draws one
 * equal vertical strip of the texture onto each output.
 */
package io.qualetor.otgcamera.video;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.util.PostableThread;
import io.qualetor.otgcamera.util.RenderThread;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class VideoDecoder implements SurfaceTexture.OnFrameAvailableListener, Runnable {
    /**
     * One drawing target: the EGL surface to make current and the viewport size its strip is drawn
     * at.
     */
    public static class USBCameraOutput {
        public USBCameraEGLSurface outputSurface;
        public int outputWidth;
        public int outputHeight;
    }

    /**
     * Called on the decoder thread; position is a fraction of the track duration measured from the
     * first decoded frame.
     */
    public interface VideoNotification {
        void onPositionChanged(float position);
        void onEndReached();
        void onError();
    }

    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private File mVideoFile;
    private int mVideoTrackIndex;
    private long mVideoTrackDurationUs;
    /**
     * Pending seek as a microsecond offset from the first decoded frame's timestamp, or -1 when
     * none. seekTo and playLoop write it, and playLoop takes it with getAndSet(-1), so each
     * request is consumed once.
     */
    private AtomicLong mSeekRequest = new AtomicLong(-1);
    private int mWidth;
    private int mHeight;
    private boolean mIsPaused;
    private VideoNotification mVideoNotification;
    /**
     * Used as the half-frame tolerance for reaching a seek target, and times 20 as the furthest
     * forward seek that is decoded through instead of repositioning the extractor.
     */
    private long mAvgFrameDurationUs;
    private boolean mIsStopRequested;

    private USBCameraOutput[] mOutputs;
    private USBCameraTexture mDecoderTexture;
    private SurfaceTexture mDecoderSurfaceTexture;
    private Surface mDecoderSurface;
    private FloatBuffer[] mTexCoordFloatBuffers;

    /**
     * Monitor for handing mDecoderSurface between the render thread and the threads that wait for
     * it to appear or vanish.
     */
    private final Object mBarrier = new Object();
    /**
     * The decoder thread waits on this during frame pacing and pause; setPaused, seekTo and
     * stopPlayback notify it so those waits end early.
     */
    private final Object mStateSync = new Object();

    private boolean mIsInitialized = false;
    private boolean mIsDecoding = false;
    private PostableThread mDecoderThread;

    /**
     * Exceptions are swallowed here; isInitialized() reports whether a video track was found.
     */
    public VideoDecoder(File videoFile, final USBCameraOutput[] outputWrappers, long avgFrameDurationUs) {
        setOutputs(outputWrappers);
        mVideoFile = videoFile;
        mAvgFrameDurationUs = avgFrameDurationUs;
        MediaExtractor videoExtractor = null;
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(mVideoFile.getPath());

            // This extractor only reads the track format and is released at the end; run() opens
            // its own.
            mIsInitialized = retrieveVideoParameters(videoExtractor);

            RenderThread.startRenderThread();
            // run() configures the codec with mDecoderSurface, so the constructor blocks until the
            // render thread has created it.
            RenderThread.render(() -> setupOutputSurface(mWidth, mHeight));

            synchronized (mBarrier) {
                while (mDecoderSurface == null) {
                    mBarrier.wait();
                }
            }

        } catch (IOException | InterruptedException ignore) {
        } finally {
            if (videoExtractor != null) {
                videoExtractor.release();
            }
        }
    }

    /**
     * Playback stops first so the codec no longer writes into the Surface. The surface objects are
     * then released on the render thread, and the caller waits until releaseOutputSurface has set
     * mDecoderSurface to null.
     */
    public void release() {
        if (mIsDecoding) {
            stopPlayback();
        }
        RenderThread.render(this::releaseOutputSurface);
        synchronized (mBarrier) {
            while (mDecoderSurface != null) {
                try {
                    mBarrier.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Takes the first track whose MIME type starts with "video/" and records its index, duration
     * and size; returns false when no track matches.
     */
    private boolean retrieveVideoParameters(MediaExtractor videoExtractor) {
        int numTracks = videoExtractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = videoExtractor.getTrackFormat(i);

            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                mVideoTrackIndex = i;
                videoExtractor.selectTrack(mVideoTrackIndex);
                mVideoTrackDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

                return true;
            }
        }

        return false;
    }

    /**
     * Decoder-thread body for one playback: the codec decodes straight into mDecoderSurface, and
     * the codec and extractor are released on every exit from playLoop.
     */
    @Override
    public void run() {
        MediaExtractor videoExtractor = null;
        MediaCodec videoDecoder = null;
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(mVideoFile.getPath());
            videoExtractor.selectTrack(mVideoTrackIndex);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(mVideoTrackIndex);
            videoDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            videoDecoder.configure(videoFormat, mDecoderSurface, null, 0);
            videoDecoder.start();

            playLoop(videoExtractor, videoDecoder);

        } catch (IOException ignore) {
            // An IOException from opening the file or creating the codec is reported as onError.
            if (mVideoNotification != null) {
                mVideoNotification.onError();
            }
        } finally {
            if (videoDecoder != null) {
                videoDecoder.release();
            }
            if (videoExtractor != null) {
                videoExtractor.release();
            }
        }
    }

    /**
     * Each call starts a new decoder thread with a fresh extractor and codec; a stop request from
     * an earlier playback and any leftover seek request are dropped.
     */
    public void startPlayback(VideoNotification notification) {
        mVideoNotification = notification;

        mIsDecoding = true;
        mIsStopRequested = false;
        mSeekRequest.set(-1);
        mDecoderThread = new PostableThread();
        mDecoderThread.startThread();
        mDecoderThread.post(this);
    }

    /**
     * The flag is set under mStateSync with a notify, so a pacing or pause wait in playLoop wakes
     * and the loop ends before stopThread is called.
     */
    public void stopPlayback() {
        if (!mIsDecoding) {
            return;
        }
        synchronized (mStateSync) {
            mIsStopRequested = true;
            mStateSync.notify();
        }
        mDecoderThread.stopThread();
    }

    /**
     * Ignored unless playback has started; notify wakes a pause wait so playback resumes, or ends
     * a pacing wait so the loop reaches the pause.
     */
    public void setPaused(boolean value) {
        Log.d("VideoDecoder", String.format("setPaused(%s)", value ? "true" : "false"));
        if (!mIsDecoding) {
            return;
        }
        synchronized (mStateSync) {
            mIsPaused = value;
            mStateSync.notify();
        }
    }

    /**
     * The position is turned into microseconds, e.g. 0.25 of an 8,000,000 µs track gives
     * 2,000,000. That is an offset, which playLoop adds to the first frame's timestamp.
     */
    public void seekTo(float position) {
        if (!mIsDecoding) {
            return;
        }
        synchronized (mStateSync) {
            mSeekRequest.set((long)((double)position * (double)mVideoTrackDurationUs));
            mStateSync.notify();
        }
    }

    /**
     * Each pass applies any pending seek, queues at most one input sample, then dequeues one
     * output buffer and paces, renders or holds it. The loop runs until a stop is requested or the
     * codec returns an unexpected negative index.
     */
    private void playLoop(MediaExtractor videoExtractor, MediaCodec videoDecoder) {
        final long kTimeOutUs = 10000;
        final long kNanosecondsInMicroseconds = 1000;
        final long kMaxPresentationGapUs = 10000000;
        final long kClampedPresentationGapUs = 5000000;
        // With a 33,333 µs average frame this is 666,660 µs.
        final long capPositionDeltaUs = mAvgFrameDurationUs * 20;

        // decodingStartPointUs is the media time the wall-clock anchor matches and -1 after a
        // reposition. presentationTimeOfStartPointUs is the first frame's PTS and the origin for
        // seeks and positions. currentWallClockUs is when the current frame is due, and 0 means
        // re-anchor on the next frame.
        long decodingStartPointUs = -1;
        long presentationTimeOfStartPointUs = -1;
        long currentWallClockUs = 0;
        long lastPresentationTimeUs = -1;

        // While seeking, frames are decoded without pacing and are not rendered until the target
        // is reached.
        boolean isInSeekingStage = false;
        boolean isSawOutputEOS = false;
        boolean isSawInputEOS = false;
        long seekRequest = -1;
        long previousSeekTargetUs = -1;

        while (!mIsStopRequested) {
            long seekTargetUs = previousSeekTargetUs;
            // Seeks are applied only after the first frame has set the time origin; earlier
            // requests stay in mSeekRequest.
            if (presentationTimeOfStartPointUs >= 0) {
                // seekRequest may already hold a request taken when a pacing or pause wait was
                // broken.
                if (seekRequest < 0) {
                    seekRequest = mSeekRequest.getAndSet(-1);
                }

                if (seekRequest >= 0) {
                    Log.d("VideoDecoder", String.format("Seek requested to %d", seekRequest));
                    seekTargetUs = seekRequest + presentationTimeOfStartPointUs;
                    // Reposition the extractor when seeking backwards or too far ahead to simply decode up to the target
                    if (decodingStartPointUs >= seekTargetUs ||
                            (!isInSeekingStage || seekTargetUs > previousSeekTargetUs) &&
                                   (decodingStartPointUs < 0 || seekTargetUs >= decodingStartPointUs + capPositionDeltaUs)) {
                        // Example with decodingStartPointUs 1,000,000 and cap 666,660: a target of
                        // 1,400,000 is decoded through, while 2,000,000 or 900,000 repositions.
                        // SEEK_TO_PREVIOUS_SYNC lands on a key frame at or before the target,
                        // flush drops queued buffers, and the reset lets input resume after an
                        // earlier end of stream.
                        videoExtractor.seekTo(seekTargetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        videoDecoder.flush();
                        decodingStartPointUs = -1;
                        isSawInputEOS = false;
                    }
                    isInSeekingStage = true;
                    seekRequest = -1;
                    // Zero makes the next frame re-anchor the clock instead of waiting out a gap.
                    currentWallClockUs = 0;
                }
            }

            // After input end of stream, nothing more is queued, but output is still drained.
            if (!isSawInputEOS) {
                int inputBufferId = videoDecoder.dequeueInputBuffer(kTimeOutUs);
                if (inputBufferId >= 0) {
                    int sampleSize = videoExtractor.readSampleData(videoDecoder.getInputBuffer(inputBufferId), 0);
                    if (sampleSize < 0) {
                        // A negative size means the extractor is exhausted, so an empty buffer
                        // flagged END_OF_STREAM is queued.
                        videoDecoder.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isSawInputEOS = true;
                    } else {
                        videoDecoder.queueInputBuffer(inputBufferId, 0, sampleSize, videoExtractor.getSampleTime(), 0);
                        videoExtractor.advance();
                    }
                }
            }

            // Waits at most 10 ms; the three info codes simply end this pass.
            int outputBufferId = videoDecoder.dequeueOutputBuffer(mBufferInfo, kTimeOutUs);
            switch (outputBufferId) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    break;
                default:
                    // Negative codes other than the three above end playback with onError.
                    if (outputBufferId >= 0) {
                        isSawOutputEOS = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                        // Empty buffers, such as the end-of-stream one, are never rendered.
                        boolean doRender = mBufferInfo.size != 0;
                        boolean isSeekTargetReached = false;
                        if (mBufferInfo.size != 0) {
                            long presentationTimeUs = mBufferInfo.presentationTimeUs;
                            lastPresentationTimeUs = presentationTimeUs;
                            if (presentationTimeOfStartPointUs < 0) {
                                presentationTimeOfStartPointUs = presentationTimeUs;
                            }

                            // The first frame after start or a seek is due at once and sets the
                            // anchors.
                            if (currentWallClockUs == 0) {
                                currentWallClockUs = System.nanoTime() / kNanosecondsInMicroseconds;
                                decodingStartPointUs = presentationTimeUs;
                            } else {
                                // The gap since the previous frame's PTS is clamped: negative
                                // becomes 0, over 10 s becomes 5 s. Frames at 1,000,000 and
                                // 1,033,333 move the deadline 33,333 µs later.
                                long frameDelay = presentationTimeUs - decodingStartPointUs;
                                if (frameDelay < 0) {
                                    frameDelay = 0;
                                } else if (frameDelay > kMaxPresentationGapUs) {
                                    frameDelay = kClampedPresentationGapUs;
                                }
                                currentWallClockUs += frameDelay;
                                long nowUs = System.nanoTime() / kNanosecondsInMicroseconds;

                                // No pacing while seeking, so frames before the target decode as
                                // fast as the codec allows.
                                if (!isInSeekingStage) {
                                    synchronized (mStateSync) {
                                        // Waits until 100 µs before the deadline, leaving early on
                                        // stop, pause or a seek request, which is kept in
                                        // seekRequest for the next pass.
                                        while (nowUs < currentWallClockUs - 100 && !mIsStopRequested && !mIsPaused) {
                                            seekRequest = mSeekRequest.getAndSet(-1);
                                            if (seekRequest >= 0) { // If we need to cancel our current waiting for any reason
                                                break;
                                            }
                                            try {
                                                // It's not really a busy-wait, we use mStateSync for timing and for monitoring seek, pause and stop requests
                                                long diff = currentWallClockUs - nowUs;
                                                // The microsecond gap is split into ms and ns:
                                                // 16,500 µs waits (16, 500,000).
                                                mStateSync.wait(diff / 1000, (int) (diff % 1000) * 1000);
                                            } catch (InterruptedException ignore) {
                                            }
                                            nowUs = System.nanoTime() / kNanosecondsInMicroseconds;
                                        }
                                    }
                                }
                                // Now equals this frame's PTS, so the next gap is measured from
                                // it.
                                decodingStartPointUs += frameDelay;
                            }

                            if (isInSeekingStage) {
                                // Reached within half a frame: with a 33,333 µs average and target
                                // 2,000,000, a frame at 1,983,400 counts, since 1,983,400 + 16,666
                                // = 2,000,066.
                                if (presentationTimeUs + mAvgFrameDurationUs / 2 >= seekTargetUs) {
                                    isSeekTargetReached = true;
                                    isInSeekingStage = false;
                                    // Re-anchors the clock at the target frame so the following
                                    // frames are paced from it.
                                    currentWallClockUs = System.nanoTime() / kNanosecondsInMicroseconds; // Need to be after actual rendering
                                } else {
                                    doRender = false;
                                }
                            }

                            if (mVideoNotification != null) {
                                if (!isInSeekingStage) {
                                    // A frame 4,000,000 µs after the origin in an 8,000,000 µs
                                    // track reports 0.5.
                                    mVideoNotification.onPositionChanged((presentationTimeUs - presentationTimeOfStartPointUs) / (float)mVideoTrackDurationUs);
                                }
                            }
                        } else {
                            // At the empty end-of-stream buffer, the last frame's offset replaces
                            // any pending request. The next pass therefore seeks back to that
                            // frame and clears the input end-of-stream flag.
                            mSeekRequest.getAndSet(lastPresentationTimeUs - presentationTimeOfStartPointUs);
                        }

                        // When paused, the buffer is held. A frame that just reached a seek target
                        // is rendered first, so it shows during the pause.
                        if (mIsPaused && !isInSeekingStage) {
                            if (isSeekTargetReached) {
                                videoDecoder.releaseOutputBuffer(outputBufferId, doRender); // render the frame reached by seeking
                            }

                            synchronized (mStateSync) {
                                while (mIsPaused && !mIsStopRequested) {
                                    seekRequest = mSeekRequest.getAndSet(-1);
                                    if (seekRequest >= 0) { // If we need to cancel our current waiting of pause for any reason (e.g. seek)
                                        break;
                                    }
                                    try {
                                        mStateSync.wait();
                                    } catch (InterruptedException ignore) {
                                    }
                                }
                            }
                            // Re-anchors after the pause so that paused time is not made up by
                            // rushing frames.
                            currentWallClockUs = System.nanoTime() / kNanosecondsInMicroseconds;

                            if (!isSeekTargetReached) {
                                // The held frame is shown on resume, but dropped if a stop or a
                                // new seek ended the wait.
                                videoDecoder.releaseOutputBuffer(outputBufferId, doRender && !mIsStopRequested && seekRequest < 0); // render (unless we need to stop)
                            }
                        } else {
                            videoDecoder.releaseOutputBuffer(outputBufferId, doRender);
                        }

                        // Called on the decoder thread each time an output buffer carries the
                        // end-of-stream flag.
                        if (isSawOutputEOS && mVideoNotification != null) {
                            mVideoNotification.onEndReached();
                        }
                    } else {
                        if (mVideoNotification != null) {
                            mVideoNotification.onError();
                        }
                        return;
                    }
            }

            // Kept so that, during a seek, a request that is not further ahead than the current
            // target does not reposition again.
            previousSeekTargetUs = seekTargetUs;
        }
    }

    /**
     * Rebuilds one strip of texture coordinates per output; decomposeFrame reads both arrays on
     * the render thread.
     */
    public void setOutputs(final USBCameraOutput[] outputWrappers) {
        mOutputs = outputWrappers;
        initializeTexCoordFloatBuffers(mOutputs.length);
    }

    /**
     * Runs on the render thread with the new image already latched: for output i, draws strip i
     * over that output's full viewport and swaps. It then clears the strip rectangle so later
     * draws use the whole texture.
     */
    private void decomposeFrame() {
        int i = 0;
        for (USBCameraOutput wrapper : mOutputs) {
            wrapper.outputSurface.makeCurrent();
            mDecoderTexture.setViewport(0, 0, wrapper.outputWidth, wrapper.outputHeight);
            mDecoderTexture.setTexRect(mTexCoordFloatBuffers[i]);
            mDecoderTexture.draw();
            wrapper.outputSurface.swapBuffers();
            ++i;
        }
        mDecoderTexture.setTexRect(null);
    }

    /**
     * Runs on the render thread: creates the GL texture, the SurfaceTexture sized to the video,
     * and the codec's Surface. It then registers this object for frame callbacks and wakes the
     * waiting constructor.
     */
    private void setupOutputSurface(int width, int height) {
        synchronized (mBarrier) {
            USBCameraTexture.initialize();
            USBCameraTexture.initializeDrawContext();
            mDecoderTexture = new USBCameraTexture();
            mDecoderSurfaceTexture = new SurfaceTexture(mDecoderTexture.getTextureId());
            mDecoderSurface = new Surface(mDecoderSurfaceTexture);
            mDecoderSurfaceTexture.setDefaultBufferSize(width, height);
            mDecoderSurfaceTexture.setOnFrameAvailableListener(this);
            mBarrier.notify();
        }
    }

    /**
     * Releases in reverse order of creation, nulls the fields so release() and onFrameAvailable
     * can see they are gone, and wakes release().
     */
    private void releaseOutputSurface() {
        synchronized (mBarrier) {
            if (mDecoderSurface != null) {
                mDecoderSurface.release();
            }
            if (mDecoderSurfaceTexture != null) {
                mDecoderSurfaceTexture.release();
            }
            if (mDecoderTexture != null) {
                mDecoderTexture.release();
            }
            mDecoderSurface = null;
            mDecoderSurfaceTexture = null;
            mDecoderTexture = null;
            mBarrier.notify();
        }
    }

    /**
     * With 3 outputs, strip 1 spans x from 0.333 to 0.667 at full height.
     */
    private void initializeTexCoordFloatBuffers(int numberOfOutputs) {
        mTexCoordFloatBuffers = new FloatBuffer[numberOfOutputs];
        for (int i = 0; i < numberOfOutputs; ++i) {
            mTexCoordFloatBuffers[i] = USBCameraTexture.textureBoxToFloatBuffer(new RectF((float)i / (float)numberOfOutputs, 0, (float)(i + 1) / (float)numberOfOutputs, 1));
        }
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // The callback can come on any thread. updateTexImage must run where the texture's GL
        // context is current, so the work is moved to the render thread. A frame reported before
        // release() but handled after it finds the texture gone.
        RenderThread.render(() -> {
            if (mDecoderTexture == null) {
                return;
            }
            surfaceTexture.updateTexImage();
            decomposeFrame();
        });
    }
}
