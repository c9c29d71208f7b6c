/*
 * Plays a recorded video in up to two panes, one per camera stream in its metadata. onCreateView
 * creates one output surface per stream on the render thread while the UI thread waits on
 * mBarrier, then builds the decoder, which the first onStart starts and whose progress and end
 * callbacks are handed to the UI thread. The scrub bar and the play/pause button share flags so
 * the decoder's pause state, the button icon and the bar position stay consistent during drags.
 * onDestroyView stops the decoder and frees the surfaces with the same wait.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.util.RenderThread;
import io.qualetor.otgcamera.video.VideoDecoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;

public class PlaybackFragment extends MainActivity.FragmentBase implements VideoDecoder.VideoNotification {
    LinearLayout mVideoPaneLayout;
    FadeAnimator mControlsFadeAnimator;
    USBCameraPreview[] mPlaybackPanes;
    ImageButton mPlayPauseButton;
    ScrubBar mScrubBar;
    String mVideoFileName;
    VideoMetadata mMetadata;

    VideoDecoder.USBCameraOutput[] mOutputs;
    VideoDecoder mDecoder;

    private static final long playbackControlsDisplayInterval = 3000; // 3 seconds.
    private static final long playbackControlsAnimationInterval = 200; // In ms.

    /**
     * mBarrier and mOperationCompleted form a handshake with the render thread: the flag is
     * cleared before posting work, set under the lock when the work ends, and waited on in a loop,
     * so a notify that comes before the wait, or a spurious wakeup, is handled.
     */
    final Object mBarrier = new Object();
    boolean mOperationCompleted;
    boolean mIsScrubbing;
    /**
     * The play/pause state the user chose; the temporary pause while scrubbing does not change it,
     * so the earlier state can be restored.
     */
    boolean mDecoderIsPaused;
    /**
     * Set when the decoder reported the end and no seek has happened since; a play press then
     * starts again from the beginning.
     */
    boolean mEndIsReached;
    /**
     * Set per view so only the first onStart after onCreateView starts playback.
     */
    boolean mStartDecoderForTheFirstTime;

    /**
     * Must be called before the view is created, because onCreateView reads both the file name and
     * the metadata.
     */
    public void setVideoSource(String videoFileName, VideoMetadata metadata) {
        mVideoFileName = videoFileName;
        mMetadata = metadata;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback, container, false);

        mEndIsReached = false;
        mIsScrubbing = false;
        mDecoderIsPaused = false;

        mStartDecoderForTheFirstTime = true;

        /* Find UI elements. */
        mVideoPaneLayout = view.findViewById(R.id.playback_layout);
        mPlaybackPanes = new USBCameraPreview[]{
                view.findViewById(R.id.playback_pane1),
                view.findViewById(R.id.playback_pane2)
        };

        mPlayPauseButton = view.findViewById(R.id.playback_playpause);
        mScrubBar = view.findViewById(R.id.playback_scrub_bar);

        /* Set up orientation of the panels. */
        int screenOrientation = getResources().getConfiguration().orientation;

        mVideoPaneLayout.setOrientation(screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // A recording with more than two streams shows only the first two.
        final int videoNumber = Math.min(mMetadata.mCameraFrameFormats.length, 2); // Only two panes atm.
        RenderThread.startRenderThread();

        mOperationCompleted = false;

        // Each output takes its size from the stream's frame format and gets an EGL window surface
        // on the pane's external renderer; this runs on the render thread.
        RenderThread.render(() -> {
            mOutputs = new VideoDecoder.USBCameraOutput[videoNumber];

            for (int i = 0; i < videoNumber; ++i) {
                VideoDecoder.USBCameraOutput output = new VideoDecoder.USBCameraOutput();

                output.outputWidth = mMetadata.mCameraFrameFormats[i].mWidth;
                output.outputHeight = mMetadata.mCameraFrameFormats[i].mHeight;

                output.outputSurface = new USBCameraEGLSurface();
                output.outputSurface.createWindowSurface(
                        mPlaybackPanes[i].setExternalRenderer(output.outputWidth, output.outputHeight));

                mOutputs[i] = output;
            }

            synchronized (mBarrier) {
                mOperationCompleted = true;
                mBarrier.notify();
            }
        });

        synchronized (mBarrier) {
            try {
                while (!mOperationCompleted)
                    mBarrier.wait();
            } catch (InterruptedException ignored) {
            }
        }

        // A single-stream recording hides the second pane with GONE so it takes no space.
        mPlaybackPanes[0].setVisibility(videoNumber >= 1 ? View.VISIBLE : View.GONE);
        mPlaybackPanes[1].setVisibility(videoNumber >= 2 ? View.VISIBLE : View.GONE);

        // Average frame spacing: running time divided by the gaps between frames, from ns to µs;
        // for example 10,000,000,000 ns over 301 frames gives 33,333,333 ns per gap, or 33,333 µs,
        // and with fewer than two frames the fixed 33,333 µs is used.
        long frameIntervalInUs = mMetadata.mNumberOfFrames >= 2 ?
                mMetadata.mRunningTimeInNs / (mMetadata.mNumberOfFrames - 1) / 1000 :
                33333L;

        mDecoder = new VideoDecoder(new File(mVideoFileName), mOutputs, frameIntervalInUs);

        /* Set up callbacks and event handlers */
        mScrubBar.setOnPositionChanged(new ScrubBar.PositionChanged() {
            // Dragging pauses the decoder without touching mDecoderIsPaused.
            @Override
            public void onBeginScrubbing() {
                if (mDecoder != null) {
                    mDecoder.setPaused(true);
                }

                mIsScrubbing = true;
            }

            @Override
            public void onEndScrubbing() {
                // Resumes only if the user had been playing and the video is not at its end.
                if (mDecoder != null && !mDecoderIsPaused && !mEndIsReached) {
                    mDecoder.setPaused(false);
                }

                mIsScrubbing = false;

                // The end flag can still be set here only if the end came before the drag and no
                // seek followed, so the button shows play.
                if (mEndIsReached) {
                    mDecoderIsPaused = true;
                }

                setPlayState(!mDecoderIsPaused);
            }

            @Override
            public void onSeek(float position) {
                // Clearing the end flag lets a later play press resume from the sought position
                // instead of rewinding.
                if (mDecoder != null) {
                    mEndIsReached = false;
                    mDecoder.seekTo(position);
                }
            }
        });

        mPlayPauseButton.setOnClickListener(v -> {
            // Presses during a drag are ignored so they cannot fight the scrub bar over the pause
            // state.
            if (mIsScrubbing)
                return;

            if (mDecoderIsPaused) {
                // After the end, play rewinds to the start before resuming.
                if (mEndIsReached) {
                    mDecoder.seekTo(0f);
                    mEndIsReached = false;
                }

                mDecoder.setPaused(false);
            } else {
                mDecoder.setPaused(true);
            }

            mDecoderIsPaused = !mDecoderIsPaused;
            setPlayState(!mDecoderIsPaused);
        });

        mControlsFadeAnimator = new FadeAnimator(view.findViewById(R.id.playback_controls), playbackControlsAnimationInterval);
        // A single tap on either pane shows the controls for three seconds, using the 200 ms
        // animation interval.
        for (USBCameraPreview pane : mPlaybackPanes)
            pane.setSingleTapHandler(() -> mControlsFadeAnimator.show(playbackControlsDisplayInterval));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Later starts, after onStop paused playback, leave the decoder paused until the user
        // presses play.
        if (mStartDecoderForTheFirstTime) {
            mDecoder.startPlayback(this);

            mDecoderIsPaused = false;

            mEndIsReached = false;

            setPlayState(true);

            mStartDecoderForTheFirstTime = false;
        }
    }

    @Override
    public void onStop() {
        // Stopping pauses both the decoder and the user state, so the button shows play on return.
        mDecoder.setPaused(true);
        mDecoderIsPaused = true;
        setPlayState(false);

        super.onStop();
    }

    @Override
    public void onError() {
    }

    @Override
    public void onPositionChanged(float position) {
        // Decoder callbacks are moved to the UI thread; while the user drags, progress is not
        // applied so the grip stays under the finger.
        runOnUiThread(() -> {
            if (!mIsScrubbing) {
                mScrubBar.setPosition(position);
            }
        });
    }

    @Override
    public void onEndReached() {
        runOnUiThread(() -> {
            // An end reported during a drag is dropped and the decoder keeps the pause the drag
            // set.
            if (!mIsScrubbing) {
                mEndIsReached = true;
                mDecoderIsPaused = true;
                mDecoder.setPaused(true);
                setPlayState(false);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The decoder is stopped and released before its output surfaces are released on the
        // render thread, and the UI thread waits for that work with the same handshake as in
        // onCreateView.
        mDecoder.stopPlayback();
        mDecoder.release();

        mOperationCompleted = false;

        RenderThread.render(() -> {
            for (VideoDecoder.USBCameraOutput output : mOutputs) {
                output.outputSurface.release();
            }

            mPlaybackPanes[0].releaseGPUResources();
            mPlaybackPanes[1].releaseGPUResources();

            mOutputs = null;

            synchronized (mBarrier) {
                mOperationCompleted = true;
                mBarrier.notify();
            }
        });

        synchronized (mBarrier) {
            try {
                while (!mOperationCompleted)
                    mBarrier.wait();
            } catch (InterruptedException ignored) {
            }
        }

        super.onDestroyView();
    }

    private void setPlayState(boolean isPlaying) {
        // The icon shows the action the next press performs: pause while playing, play while
        // paused.
        int imageId = isPlaying ? R.drawable.playback_pause : R.drawable.playback_play;
        mPlayPauseButton.setImageResource(imageId);
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        mVideoPaneLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    /**
     * Draws a horizontal track with a grip circle at a normalized position 0..1 and turns drags on
     * it into begin, seek and end callbacks; the grip centre moves between mGripRadius and width
     * minus mGripRadius, so the grip stays inside the view.
     */
    public static class ScrubBar extends View {
        public interface PositionChanged {
            void onBeginScrubbing();

            void onEndScrubbing();

            void onSeek(float position);
        }

        public ScrubBar(Context context) {
            super(context);
            init(context);
        }

        public ScrubBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        void init(Context context) {
            Resources res = context.getResources();

            mScrubBarLeft = res.getDrawable(R.drawable.playback_scrub_bar_left);
            mScrubBarRight = res.getDrawable(R.drawable.playback_scrub_bar_right);
            mGrip = res.getDrawable(R.drawable.playback_grip);
            mGripPressed = res.getDrawable(R.drawable.playback_grip_pressed);

            mBarHeight = res.getDimension(R.dimen.playback_scrub_bar_visible_height);
            mBarCornerRadius = res.getDimension(R.dimen.playback_scrub_bar_corner_radius);
            mGripRadius = res.getDimension(R.dimen.playback_scrub_bar_grip_circle_radius);

            mPosition = 0;
            mIsGripped = false;
            mIsTrackingMovement = false;
            mOnPositionChanged = null;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            super.draw(canvas);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // A view no wider than one grip diameter has no track to draw.
            if (mGripRadius >= (width - mGripRadius))
                return;

            // Maps position to the grip centre; for width 200, radius 10 and position 0.5: 180 *
            // 0.5 + 10 = 100.
            float positionInPixel = (width - mGripRadius - mGripRadius) * mPosition + mGripRadius;

            float barCorner = mBarCornerRadius;
            float barTop = height / 2f - mBarHeight / 2f;
            float barBottom = barTop + mBarHeight;

            // Both track drawables get the same bounds, reaching one corner radius past each end
            // of the grip range; clipping decides which part of each is seen.
            mScrubBarLeft.setBounds((int) (mGripRadius - barCorner),
                    (int) barTop,
                    (int) (width - mGripRadius + barCorner),
                    (int) barBottom);

            // REPLACE clips replace rather than intersect, so the left drawable shows only up to
            // the grip and the right one only from it; the last clip restores the full view for
            // the grip.
            canvas.clipRect(new RectF(0,
                            0,
                            positionInPixel,
                            height),
                    Region.Op.REPLACE);

            mScrubBarLeft.draw(canvas);

            mScrubBarRight.setBounds((int) (mGripRadius - barCorner),
                    (int) barTop,
                    (int) (width - mGripRadius + barCorner),
                    (int) barBottom);

            canvas.clipRect(new RectF(positionInPixel,
                            0,
                            width,
                            height),
                    Region.Op.REPLACE);

            mScrubBarRight.draw(canvas);

            Drawable drawable = mIsGripped ? mGripPressed : mGrip;

            drawable.setBounds((int) (positionInPixel - mGripRadius),
                    (int) (height / 2f - mGripRadius),
                    (int) (positionInPixel + mGripRadius),
                    (int) (height / 2f + mGripRadius));

            canvas.clipRect(new RectF(0, 0, width, height), Region.Op.REPLACE);

            drawable.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            boolean needsToInvalidate = false;
            boolean needsToSeek = false;

            int width = getWidth();

            if (mGripRadius >= (width - mGripRadius))
                return false;

            float position;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    needsToInvalidate = true;

                    if (mIsGripped)
                        break;

                    mIsTrackingMovement = true;
                    mIsGripped = true;

                    if (mOnPositionChanged != null)
                        mOnPositionChanged.onBeginScrubbing();

                    position = mPosition * (width - mGripRadius - mGripRadius) + mGripRadius;

                    // A press on the grip grabs it in place; a press elsewhere on the track also
                    // jumps the grip to the finger.
                    if (event.getX() < position - mGripRadius || event.getX() > position + mGripRadius) {
                        needsToSeek = true;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    needsToInvalidate = true;

                    if (mIsGripped && mOnPositionChanged != null)
                        mOnPositionChanged.onEndScrubbing();

                    mIsGripped = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Ignore move events with more than one pointer.
                    if (mIsTrackingMovement && event.getPointerCount() <= 1) {
                        needsToInvalidate = true;
                        needsToSeek = true;
                    }

                    break;

                default:
                    break;
            }

            if (needsToSeek) {
                // Inverse of the mapping in draw, clamped to 0..1; for width 200 and radius 10, x
                // 55 gives 45 / 180 = 0.25 and x 5 gives 0.
                position = Math.max(Math.min((event.getX() - mGripRadius) / (width - mGripRadius - mGripRadius), 1), 0);

                if (position != mPosition) {
                    mPosition = position;

                    if (mOnPositionChanged != null) {
                        mOnPositionChanged.onSeek(mPosition);
                    }
                }
            }

            if (needsToInvalidate) {
                invalidate();
            }

            // Once past the width check the event is consumed, so the view keeps receiving the
            // rest of the gesture.
            return true;
        }


        public void setOnPositionChanged(PositionChanged onPositionChanged) {
            mOnPositionChanged = onPositionChanged;
        }

        /**
         * Clamps to 0..1 and redraws without calling the listener, so decoder progress does not
         * trigger a seek.
         */
        public void setPosition(float position) {
            mPosition = Math.max(Math.min(position, 1), 0);
            invalidate();
        }

        private Drawable mScrubBarLeft;
        private Drawable mScrubBarRight;
        private Drawable mGrip;
        private Drawable mGripPressed;
        private float mBarHeight;
        private float mBarCornerRadius;
        private float mGripRadius;
        private float mPosition; // normalized
        private boolean mIsGripped;
        private boolean mIsTrackingMovement;

        private PositionChanged mOnPositionChanged;
    }
}
