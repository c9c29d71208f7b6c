package io.qualetor.otgcamera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import io.qualetor.otgcamera.fragments.PlaybackFragment;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 14: record, photo and playback. */
@RunWith(RobolectricTestRunner.class)
public class RecordPhotoPlaybackTest {
    private static void waitFor(MainActivity activity, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static float position(View scrubBar) {
        return ReflectionHelpers.getField(scrubBar, "mPosition");
    }

    private static int image(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Record_1: two seconds at 30 fps of one 640x480 camera, through the host's muxer. */
    private static void recording() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera");
        folder.mkdirs();
        MediaMuxer muxer = new MediaMuxer(new File(folder, "Record_1.mp4").getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 60; i++) {
            info.set(0, 1, i * 33333L, i % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, ByteBuffer.wrap(new byte[]{(byte) i}), info);
        }
        muxer.stop();
        muxer.release();
        VideoMetadata metadata = new VideoMetadata();
        VideoMetadata.CameraFrameFormat format = new VideoMetadata.CameraFrameFormat();
        format.mWidth = 640;
        format.mHeight = 480;
        format.mFps = 30;
        metadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[]{format};
        metadata.mNumberOfFrames = 60;
        metadata.mRunningTimeInNs = 59 * 33333000L;
        metadata.saveToFile(new File(folder, "Record_1.metadata").getPath());
    }

    @Test
    public void aRecordingOpensFromTheListAndPlaysPausesSeeksAndEnds() throws Exception {
        recording();
        MainActivity activity = AppHost.launch().get();
        View cameraScreen = AppHost.shown(activity).getView();
        cameraScreen.performClick();
        cameraScreen.performClick();
        AppHost.settle(activity);
        AppHost.shown(activity).getView().findViewById(R.id.main_menu_recordings).performClick();
        AppHost.settle(activity);
        ListView list = AppHost.shown(activity).getView().findViewById(R.id.recording_list_list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.settle(activity);

        PlaybackFragment playback = (PlaybackFragment) AppHost.shown(activity);
        View scrubBar = playback.getView().findViewById(R.id.playback_scrub_bar);
        ImageButton playPause = playback.getView().findViewById(R.id.playback_playpause);
        waitFor(activity, () -> position(scrubBar) > 0.1f);
        assertEquals(R.drawable.playback_pause, image(playPause));

        playPause.performClick();
        assertEquals(R.drawable.playback_play, image(playPause));
        Thread.sleep(100);
        shadowOf(activity.getMainLooper()).idle();
        float paused = position(scrubBar);
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(paused, position(scrubBar), 0f);

        // Nothing in PlaybackFragment shows its controls (reported): show them as a tap would.
        ((FadeAnimator) ReflectionHelpers.getField(playback, "mControlsFadeAnimator")).show();
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        float x = scrubBar.getWidth() * 0.8f;
        long now = SystemClock.uptimeMillis();
        scrubBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        scrubBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        float target = position(scrubBar);
        assertTrue(target > 0.6f);

        playPause.performClick();
        Thread.sleep(150);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(position(scrubBar) >= target - 0.02f);
        waitFor(activity, () -> image(playPause) == R.drawable.playback_play);
        assertTrue(position(scrubBar) > 0.95f);
    }
}
