/*
 * Records frames into an H.264 MP4 file. composeFrame draws the input textures side by side into
 * an EGL window surface on the encoder's input Surface, stamps and swaps it, then posts a drain to
 * the encoder thread, which writes encoded samples through MediaMuxer. The muxer starts when the
 * codec first reports its output format. The order is constructor, startRecording, composeFrame
 * calls, then stopRecording, which drains with end of stream and releases the codec and muxer; a
 * file with no frames is deleted.
 */
package io.qualetor.otgcamera.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.util.PostableThread;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private Surface mInputSurface;

    private int mTrackIndex;
    private int mWidth;
    private int mHeight;
    private boolean mMuxerStarted;

    /**
     * Written on the encoder thread and read by the thread calling composeFrame.
     */
    private volatile boolean mIsEncoding;
    private PostableThread mEncoderThread;

    private USBCameraEGLSurface mRecordingSurface;

    private File mVideoFile;
    /**
     * Counters and timestamps are updated on the encoder thread; stopRecording treats the
     * timestamps as nanoseconds.
     */
    private long mFrameCount;
    private long mFirstFrameTimestamp;
    private long mLastFrameTimestamp;
    private long mLastTimestamp;

    public VideoEncoder(int width, int height, int bitRate, int frameRate, File videoFile) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every 5 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        mEncoderThread = new PostableThread();

        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // No output surface is given; frames arrive through the input Surface created next, which
        // matches the surface color format.
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();

        mMuxerStarted = false;

        mMuxer = new MediaMuxer(videoFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mWidth = width;
        mHeight = height;

        mIsEncoding = false;

        mVideoFile = videoFile;

        mLastFrameTimestamp = 0;
        mFirstFrameTimestamp = 0;
    }

    /**
     * Must run on the thread that later calls composeFrame, since the window surface is made
     * current there.
     */
    public void initializeRenderObjects() {
        mRecordingSurface = new USBCameraEGLSurface();
        mRecordingSurface.createWindowSurface(mInputSurface);
    }

    public void composeFrame(USBCameraTexture[] inputTextures, long timestamp) {
        if (inputTextures.length == 0) {
            return;
        }
        // A timestamp of 0, or one older than the last accepted frame, is dropped, so submitted
        // timestamps never decrease.
        if (timestamp == 0 || timestamp < mLastTimestamp) {
            return;
        }
        if (!mIsEncoding) {
            return;
        }

        if (mRecordingSurface == null) {
            initializeRenderObjects();
        }

        mRecordingSurface.makeCurrent();
        USBCameraTexture.clear();
        // With width 1280 and 3 inputs, each slice is 426 px and the last 2 px stay cleared.
        int sliceWidth = mWidth / inputTextures.length;
        for (int i = 0; i < inputTextures.length; ++i) {
            inputTextures[i].setViewport(sliceWidth * i, 0, sliceWidth, mHeight);
            inputTextures[i].bindTexture();
            inputTextures[i].draw();
        }
        mRecordingSurface.setTimestamp(timestamp);
        mRecordingSurface.swapBuffers();

        mLastTimestamp = timestamp;

        // Frame counting and draining happen on the encoder thread, and only while encoding is on.
        mEncoderThread.post(() -> {
            if (mIsEncoding) {
                if (mFrameCount++ == 0) {
                    mFirstFrameTimestamp = timestamp;
                }
                mLastFrameTimestamp = timestamp;
                drainEncoderSynchronous(false);
            }
        });
    }

    public void releaseRenderObjects() {
        if (mRecordingSurface != null) {
            mRecordingSurface.release();
        }
        mRecordingSurface = null;
        // The encoder's input surface goes after the window surface made from it.
        mInputSurface.release();
    }

    /**
     * The muxer is stopped only if it started and at least one frame was counted; the file is
     * deleted when no frame was counted.
     */
    public void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            if (mFrameCount > 0 && mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
        }

        if (mVideoFile != null && mFrameCount == 0) {
            mVideoFile.delete();
        }
    }

    /**
     * Without end of stream, it drains until the codec has nothing ready. With it, polling
     * continues through timeouts until a buffer carries the end-of-stream flag.
     */
    private void drainEncoderSynchronous(boolean isEndOfStream) {
        if (isEndOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        while (true) {
            final long kTimeOutUs = 10000;
            int outputBufferId = mEncoder.dequeueOutputBuffer(mBufferInfo, kTimeOutUs);
            if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER && !isEndOfStream) {
                break;
            }

            // The first format change adds the single track and starts the muxer; samples are
            // written only after this.
            if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !mMuxerStarted) {
                MediaFormat newFormat = mEncoder.getOutputFormat();
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (outputBufferId >= 0) {
                ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputBufferId);
                if (outputBuffer != null) {
                    // Codec config data is not written as a sample; zeroing the size skips it.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mBufferInfo.size = 0;
                    }
                    if (mBufferInfo.size != 0 && mMuxerStarted) {
                        outputBuffer.position(mBufferInfo.offset);
                        outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                        mMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                    }
                }

                mEncoder.releaseOutputBuffer(outputBufferId, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * mIsEncoding is set through the encoder thread's queue, so composeFrame drops frames until
     * that task has run.
     */
    public void startRecording() {
        mFirstFrameTimestamp = 0;
        mFrameCount = 0;
        mEncoderThread.startThread();
        mEncoder.start();
        mEncoderThread.post(() -> mIsEncoding = true);
    }

    /**
     * The final drain is queued before stopThread and release(). Example: 31 frames over
     * 1,000,000,000 ns gives an average period of 33,333,333 and (1,000,000,000 + 16,666,666) /
     * 33,333,333 = 30 fps.
     */
    public void stopRecording() {
        mEncoderThread.post(() -> {
            drainEncoderSynchronous(true);
            mIsEncoding = false;
        });
        mEncoderThread.stopThread();

        release();

        if (mFrameCount >= 2) {
            long totalNanoseconds = mLastFrameTimestamp - mFirstFrameTimestamp;
            long avgPeriod = totalNanoseconds / (mFrameCount - 1);
            if (avgPeriod > 0) {
                final long kOneSecondInNanoseconds = 1000 * 1000 * 1000;
                long realFps = (kOneSecondInNanoseconds + avgPeriod / 2) / avgPeriod;
                Log.d("VideoEncoder", String.format("Real frame rate is %d", realFps));
            }
        }
    }

    /**
     * Returns an empty string if the canonical path cannot be resolved.
     */
    public String getFileName() {
        try {
            return mVideoFile.getCanonicalPath();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Span between the first and last frames handed to the encoder thread, in the timestamp units
     * given to composeFrame.
     */
    public long getRunningTimeInNs() {
        return mLastFrameTimestamp - mFirstFrameTimestamp;
    }

    public long getNumberOfFrames() {
        return mFrameCount;
    }
}
