/*
 * Exercises recording, photos and playback end to end on MainActivity with StandInCamera devices
 * plugged in through AppHost. It checks the files written to the public Movies and Pictures
 * folders, and it also drives VideoMetadata and VideoDecoder directly. Tests that plug cameras go
 * through withCameras, which keeps the controller and each camera so that the @After method can
 * unplug them and destroy the activity. The record-bar helper taps a camera pane first when the
 * bar is hidden, then presses a button and settles. Playback checks rely on polling loops that
 * sleep on the real clock and idle the main looper; they count the frames that reach each pane's
 * SurfaceTexture and read the scrub bar's private position through reflection.
 */
package io.qualetor.otgcamera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.fragments.PlaybackFragment;
import io.qualetor.otgcamera.standin.StandInCamera;
import io.qualetor.otgcamera.video.VideoDecoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 14: record, photo and playback; then the metadata file and the decoder's seek. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordPhotoPlaybackTest {
    /**
     * Recordings and photos both land in an OTGCamera folder under the public directory of the
     * given type.
     */
    private static File folder(String type) {
        return new File(Environment.getExternalStoragePublicDirectory(type), "OTGCamera");
    }

    private static int count(String type) {
        String[] files = folder(type).list();
        // list() returns null while the folder does not exist yet, which counts as zero files.
        return files == null ? 0 : files.length;
    }

    /**
     * Kept for close(): the controller to destroy and every camera plugged in, in plug order.
     */
    private ActivityController<MainActivity> mController;
    private final List<StandInCamera> mCameras = new ArrayList<>();

    /** The stand-in cameras plugged in as the start does it, until each pane shows a frame. */
    private MainActivity withCameras(ActivityController<MainActivity> controller, int cameras) throws Exception {
        mController = controller;
        // Cameras are numbered from 1, so with cameras = 2 this plugs numbers 1 and 2, then waits
        // until two panes have shown a frame.
        for (int i = 1; i <= cameras; i++) {
            mCameras.add(AppHost.plugCamera(controller, i));
        }
        AppHost.waitForFrames(controller.get(), cameras);
        return controller.get();
    }

    /** Unplugged and closed, so that nothing of a test runs on into the next. */
    @After
    public void close() {
        for (StandInCamera camera : mCameras) {
            camera.unplug(mController.get());
        }
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /** A tap on the pane shows the record bar, unless it shows (a second tap would leave); then its button. */
    private static View tap(MainActivity activity, int button) throws Exception {
        View screen = AppHost.shown(activity).getView();
        if (screen.findViewById(R.id.camera_rec_bar).getVisibility() != View.VISIBLE)
            screen.findViewById(R.id.camera_pane1).performClick();
        screen.findViewById(button).performClick();
        AppHost.settle(activity);
        return screen;
    }

    private static void record(MainActivity activity, long millis) throws Exception {
        View screen = tap(activity, R.id.camera_rec_bar_record_video);
        View dot = screen.findViewById(R.id.camera_recindicator);
        // shown[0] is set when the dot was seen hidden and shown[1] when it was seen visible; a
        // blinking dot sets both during the wait.
        boolean[] shown = new boolean[2];
        // Polls every 50 ms on the real clock and runs the main looper each time so that blink
        // toggles posted there take effect; 1500 ms gives about 30 samples.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(activity.getMainLooper()).idle();
            shown[dot.getVisibility() == View.VISIBLE ? 1 : 0] = true;
        }
        assertTrue("the red dot blinks", shown[0] && shown[1]);
        // A second press on the same button stops recording, after which the dot must stay hidden.
        tap(activity, R.id.camera_rec_bar_record_video);
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }

    /** The metadata tells what the file holds: its frames and their span, and the camera's format. */
    private static void checkRecording(MainActivity activity, int number) throws Exception {
        File movies = folder(Environment.DIRECTORY_MOVIES);
        // The latest toast names the saved file, which ties the recording number to the file name.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Record_" + number + ".mp4"));
        VideoMetadata metadata = new VideoMetadata();
        assertTrue(metadata.readFromFile(new File(movies, "Record_" + number + ".metadata").getPath()));
        USBCamera.FrameFormat format = activity.mUSBCameras.get(0).usbCamera.getCurrentFormat();
        VideoMetadata.CameraFrameFormat f = metadata.mCameraFrameFormats[0];
        // All fields are joined into one string so that a single mismatch shows the whole line;
        // the 1 is the number of frame formats, matching the one camera plugged in.
        assertEquals("St. Mary/ICU 2 1 " + format.getWidth() + "x" + format.getHeight() + "@" + format.getFps(),
                metadata.mHospital + "/" + metadata.mHospitalUnit + " " + metadata.mCameraFrameFormats.length
                        + " " + f.mWidth + "x" + f.mHeight + "@" + f.mFps);

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(new File(movies, "Record_" + number + ".mp4").getPath());
        extractor.selectTrack(0);
        // frames starts at 1 because the extractor already sits on the first sample; each
        // successful advance counts one more and moves last to that sample's time.
        long frames = 1, first = extractor.getSampleTime(), last = first;
        while (extractor.advance()) {
            frames++;
            last = extractor.getSampleTime();
        }
        assertEquals(frames, metadata.mNumberOfFrames);
        // Sample times are in microseconds while the metadata holds nanoseconds, hence the factor
        // 1000; the tolerance is 1000 ns, one microsecond.
        assertEquals((last - first) * 1000, metadata.mRunningTimeInNs, 1000);
        // The rate is the number of intervals over the span: 31 frames across 1e9 ns give 30 fps.
        double fps = (frames - 1) * 1e9 / metadata.mRunningTimeInNs;
        // The measured rate must lie between half and 105 % of the camera's fps, so dropped frames
        // are tolerated but extra ones are not.
        assertTrue(fps > format.getFps() * 0.5 && fps < format.getFps() * 1.05);
    }

    @Test
    public void recordingWritesTheVideoAndItsMetadataUnderACountingNumber() throws Exception {
        MainActivity activity = withCameras(AppHost.launch(), 1);
        GlobalSettings.putString(activity, GlobalSettings.Name.Hospital, "St. Mary");
        GlobalSettings.putString(activity, GlobalSettings.Name.HospitalUnit, "ICU 2");
        // With the counter set to 7, the first recording is Record_7 and the next is Record_8.
        GlobalSettings.putInt(activity, GlobalSettings.Name.RecordNumber, 7);

        record(activity, 1500);
        checkRecording(activity, 7);
        record(activity, 800);
        checkRecording(activity, 8);
        // Two recordings each leave an .mp4 and a .metadata file: 4 files.
        assertEquals(4, count(Environment.DIRECTORY_MOVIES));
    }

    @Test
    public void recordingWithWritePermissionRefusedDoesNotRecord() throws Exception {
        // The device is prepared and the permission denied before the activity is built, so the
        // activity starts without write access.
        AppHost.prepareDevice();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = withCameras(controller, 1);

        tap(activity, R.id.camera_rec_bar_record_video);
        // An interrupted request comes back with no results, which is a refusal too.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // A second press asks again, and this time the request comes back with explicit denials.
        tap(activity, R.id.camera_rec_bar_record_video);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppHost.settle(activity);
        // Neither attempt leaves a file, and the red dot stays hidden.
        assertEquals(0, count(Environment.DIRECTORY_MOVIES));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_recindicator).getVisibility());
    }

    @Test
    public void thePhotoButtonSavesEachCamerasPictureButNotWhileRecording() throws Exception {
        MainActivity activity = withCameras(AppHost.launch(), 2);
        // Two presses with two cameras save one JPEG per camera each time: 4 pictures.
        tap(activity, R.id.camera_rec_bar_take_photo);
        tap(activity, R.id.camera_rec_bar_take_photo);
        File[] photos = folder(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(4, photos.length);
        for (File photo : photos) {
            byte[] jpeg = Files.readAllBytes(photo.toPath());
            // A file counts as a photo only if its name ends in .jpg and BitmapFactory decodes it
            // to a bitmap of non-zero width.
            assertTrue(photo.getName().endsWith(".jpg") && BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
        }

        // Recording starts here, and a photo press during it must add nothing.
        tap(activity, R.id.camera_rec_bar_record_video);
        tap(activity, R.id.camera_rec_bar_take_photo);
        assertEquals(4, folder(Environment.DIRECTORY_PICTURES).list().length);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 300 rounds of 10 ms, about 3 s, with the main looper idled between checks; the
        // final assert fails if the condition is still false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static float position(View scrubBar) {
        // Reads the scrub bar's private mPosition by reflection; the checks below treat it as a
        // fraction of the recording, near 0 at the start and near 1 at the end.
        return ReflectionHelpers.getField(scrubBar, "mPosition");
    }

    private static int image(ImageButton button) {
        // The play/pause icon is told apart by the drawable resource it was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Each pane counts the frames that reach its SurfaceTexture, as its TextureView would show them. */
    private static int[] countFrames(View screen) {
        // The array is returned so the caller can poll counts that the listeners keep raising as
        // frames arrive.
        int[] frames = new int[2];
        int[] panes = {R.id.playback_pane1, R.id.playback_pane2};
        for (int i = 0; i < 2; i++) {
            // The lambda can only capture an effectively final variable, so each pass copies i
            // into pane.
            int pane = i;
            ((TextureView) screen.findViewById(panes[i])).getSurfaceTexture().setOnFrameAvailableListener(t -> frames[pane]++);
        }
        return frames;
    }

    private static void idleAfter(long millis) throws Exception {
        // A real sleep lets other threads run, then the main looper runs what they posted.
        Thread.sleep(millis);
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    /**
     * Waits, within 5 s, until no frame has reached the first pane for 300 ms, and returns its count:
     * a last frame can still come from the render thread after the button turns. A pane that never
     * goes quiet fails here.
     */
    private static int quietFrames(int[] frames) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        int count = frames[0];
        for (long quietSince = System.currentTimeMillis(); ; ) {
            idleAfter(20);
            long now = System.currentTimeMillis();
            // Any new frame restarts the quiet period: with a frame at t = 100 ms, the earliest
            // return is at t = 400 ms.
            if (frames[0] != count) {
                count = frames[0];
                quietSince = now;
            } else if (now - quietSince >= 300) {
                return count;
            }
            // Checked after each round, so a pane that keeps receiving frames fails once 5 s have
            // passed.
            assertTrue("frames keep coming", now < end);
        }
    }

    @Test
    public void aRecordingOpensFromTheListAndPlaysPausesSeeksAndEnds() throws Exception {
        MainActivity activity = withCameras(AppHost.launch(), 2);
        // Recording with two cameras gives playback two panes to feed, and both must receive
        // frames below.
        record(activity, 2000);
        // The double tap leaves the camera screen for the menu, from which the recordings list is
        // opened.
        AppHost.doubleTapCameraScreen(activity);
        AppHost.shown(activity).getView().findViewById(R.id.main_menu_recordings).performClick();
        AppHost.settle(activity);
        ListView list = AppHost.shown(activity).getView().findViewById(R.id.recording_list_list_view);
        // performItemClick needs a view, so the adapter builds the row for position 0 on the spot;
        // it is the only recording made in this test.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.settle(activity);

        PlaybackFragment playback = (PlaybackFragment) AppHost.shown(activity);
        View scrubBar = playback.getView().findViewById(R.id.playback_scrub_bar);
        ImageButton playPause = playback.getView().findViewById(R.id.playback_playpause);
        int[] frames = countFrames(playback.getView());
        // Playback starts by itself: the position moves past 0.1 and both panes receive frames
        // while the button shows the pause icon.
        waitFor(() -> position(scrubBar) > 0.1f && frames[0] > 0 && frames[1] > 0);
        assertEquals(R.drawable.playback_pause, image(playPause));

        playPause.performClick();
        assertEquals(R.drawable.playback_play, image(playPause));
        // quietFrames waits out any frame still under way, so the count taken here is the one that
        // must not change over the next 300 ms.
        int shown = quietFrames(frames);
        float paused = position(scrubBar);
        idleAfter(300);
        assertEquals(paused, position(scrubBar), 0f);
        assertEquals(shown, frames[0]);

        // A tap on a pane shows the controls; the scrub bar seeks while paused.
        playback.getView().findViewById(R.id.playback_pane1).performClick();
        // idleFor advances the looper's clock by 500 ms, so delayed work posted for the controls
        // runs before their visibility is checked.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, playback.getView().findViewById(R.id.playback_controls).getVisibility());
        // A touch at 80 % of the bar's width moves the position towards there, hence the check
        // that it lies above 0.6.
        float x = scrubBar.getWidth() * 0.8f;
        long now = SystemClock.uptimeMillis();
        scrubBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        scrubBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        float target = position(scrubBar);
        assertTrue(target > 0.6f);
        // A seek while paused still sends a new frame to pane 1, but the position holds at the
        // target and the icon stays on play.
        waitFor(() -> frames[0] > shown);
        idleAfter(200);
        assertEquals(target, position(scrubBar), 0.02f);
        assertEquals(R.drawable.playback_play, image(playPause));

        playPause.performClick();
        idleAfter(150);
        // Play resumes from the seek target, not from the start, so the position must not fall
        // more than 0.02 below it.
        assertTrue(position(scrubBar) >= target - 0.02f);
        // Reaching the end turns the icon back to play, with the position past 0.95.
        waitFor(() -> image(playPause) == R.drawable.playback_play);
        assertTrue(position(scrubBar) > 0.95f);

        // The end holds (the decoder pauses: no frame comes); play there restarts from 0.
        int atEnd = quietFrames(frames);
        idleAfter(300);
        assertEquals(atEnd, frames[0]);
        Thread.sleep(100);
        // Play pressed at the end restarts from 0: the position drops below 0.3 and new frames
        // arrive.
        playPause.performClick();
        waitFor(() -> position(scrubBar) < 0.3f);
        idleAfter(200);
        assertEquals(R.drawable.playback_pause, image(playPause));
        assertTrue(frames[0] > atEnd);

        // Pause and play again go on from there, not from 0 again.
        waitFor(() -> position(scrubBar) > 0.3f);
        // Pausing and playing again continue forward from the paused position.
        playPause.performClick();
        quietFrames(frames);
        float resumed = position(scrubBar);
        playPause.performClick();
        waitFor(() -> position(scrubBar) != resumed);
        assertTrue(position(scrubBar) > resumed);
    }

    /** The rest of the round trip goes through each recording above. */
    @Test
    public void metadataReadsBackItsDateAndAnUnreadableFileChangesNothing() throws Exception {
        // Round trip through saveToFile and readFromFile: the date survives the write and the
        // read.
        VideoMetadata saved = new VideoMetadata();
        saved.mDateTimeTaken = new Date(1234567890000L);
        saved.mHospital = "St. Mary";
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(saved.saveToFile(new File(dir, "1.metadata").getPath()));
        VideoMetadata read = new VideoMetadata();
        assertTrue(read.readFromFile(new File(dir, "1.metadata").getPath()));
        assertEquals(saved.mDateTimeTaken, read.mDateTimeTaken);

        Files.write(new File(dir, "2.metadata").toPath(), "not json".getBytes());
        // readFromFile returns false both for content that is not JSON and for a file that does
        // not exist.
        assertFalse(read.readFromFile(new File(dir, "2.metadata").getPath()));
        assertFalse(read.readFromFile(new File(dir, "3.metadata").getPath()));
        // The failed reads leave the fields read earlier in place.
        assertEquals("St. Mary", read.mHospital);
    }

    /**
     * Set by the decoder's notification and polled by waitFor; volatile so that the polling loop
     * sees each write.
     */
    private volatile float mPosition = -1;
    private volatile boolean mEnd;

    /** One second at 30 fps, a key frame every 10, through the host's muxer. */
    @Test
    public void aSeekWhilePausedShowsTheTargetAndStaysPausedUntilPlay() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Record_1.mp4");
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 30; i++) {
            // 30 one-byte samples 33 333 µs apart, starting at 5 s, with key frames at 0, 10 and
            // 20; the last one sits 29 × 33 333 = 966 657 µs after the first.
            info.set(0, 1, 5000000L + i * 33333L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, ByteBuffer.wrap(new byte[]{(byte) i}), info);
        }
        muxer.stop();
        muxer.release();

        VideoDecoder.USBCameraOutput output = new VideoDecoder.USBCameraOutput();
        output.outputSurface = new USBCameraEGLSurface();
        // The last argument equals the spacing of the samples written above.
        VideoDecoder decoder = new VideoDecoder(file, new VideoDecoder.USBCameraOutput[]{output}, 33333);
        VideoDecoder.VideoNotification notification = new VideoDecoder.VideoNotification() {
            public void onPositionChanged(float position) {
                mPosition = position;
            }

            public void onEndReached() {
                mEnd = true;
            }

            public void onError() {
            }
        };
        decoder.startPlayback(notification);
        waitFor(() -> mPosition > 0.2f);
        // Paused first, then the seek: the position must reach 0.75 within 0.04 and stay there for
        // 200 ms without the end being reported.
        decoder.setPaused(true);
        decoder.seekTo(0.75f);
        waitFor(() -> Math.abs(mPosition - 0.75f) < 0.04f);
        Thread.sleep(200);
        assertEquals(0.75f, mPosition, 0.04f);
        assertFalse(mEnd);

        // Unpaused, playback runs on from the seek target to the end.
        decoder.setPaused(false);
        waitFor(() -> mEnd);
        // Stopped, the same decoder plays again.
        decoder.stopPlayback();
        mPosition = -1;
        decoder.startPlayback(notification);
        waitFor(() -> mPosition >= 0);
        // release ends the decoder once the restart has been seen.
        decoder.release();
    }
}
