package io.qualetor.otgcamera.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules recording and playback rest on: the metadata file, and the decoder's pause and seek. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void metadataReadsBackWhatWasSavedAndAnUnreadableFileChangesNothing() throws Exception {
        VideoMetadata saved = new VideoMetadata();
        saved.mDateTimeTaken = new Date(1234567890000L);
        VideoMetadata.CameraFrameFormat format = new VideoMetadata.CameraFrameFormat();
        format.mWidth = 1280;
        format.mHeight = 720;
        format.mFps = 30;
        saved.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[]{format, new VideoMetadata.CameraFrameFormat()};
        saved.mHospital = "St. Mary";
        saved.mHospitalUnit = "ICU 2";
        saved.mRunningTimeInNs = 2966666666L;
        saved.mNumberOfFrames = 90;
        String path = new File(folder.getRoot(), "Record_1.metadata").getPath();
        assertTrue(saved.saveToFile(path));

        VideoMetadata read = new VideoMetadata();
        assertTrue(read.readFromFile(path));
        assertEquals(saved.mDateTimeTaken, read.mDateTimeTaken);
        assertEquals(2, read.mCameraFrameFormats.length);
        assertEquals(1280, read.mCameraFrameFormats[0].mWidth);
        assertEquals(720, read.mCameraFrameFormats[0].mHeight);
        assertEquals(30, read.mCameraFrameFormats[0].mFps);
        assertEquals("St. Mary", read.mHospital);
        assertEquals("ICU 2", read.mHospitalUnit);
        assertEquals(2966666666L, read.mRunningTimeInNs);
        assertEquals(90, read.mNumberOfFrames);

        File garbage = folder.newFile("Record_2.metadata");
        try (FileWriter writer = new FileWriter(garbage)) {
            writer.write("not json");
        }
        assertFalse(read.readFromFile(garbage.getPath()));
        assertFalse(read.readFromFile(new File(folder.getRoot(), "missing.metadata").getPath()));
        assertEquals("St. Mary", read.mHospital);
        assertEquals(90, read.mNumberOfFrames);
    }

    /** One second at 30 fps, a key frame every 10 frames, through the host's muxer. */
    private File recording() throws Exception {
        File file = new File(folder.getRoot(), "Record_1.mp4");
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 30; i++) {
            info.set(0, 4, 5000000L + i * 33333L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, ByteBuffer.wrap(new byte[]{1, 2, 3, (byte) i}), info);
        }
        muxer.stop();
        muxer.release();
        return file;
    }

    private volatile float mPosition = -1;
    private final CountDownLatch mEnd = new CountDownLatch(1);

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theDecoderPlaysPausesSeeksWhilePausedAndReportsTheEnd() throws Exception {
        VideoDecoder.USBCameraOutput output = new VideoDecoder.USBCameraOutput();
        output.outputSurface = new USBCameraEGLSurface();
        VideoDecoder decoder = new VideoDecoder(recording(), new VideoDecoder.USBCameraOutput[]{output}, 33333);
        assertTrue(decoder.isInitialized());
        decoder.startPlayback(new VideoDecoder.VideoNotification() {
            public void onPositionChanged(float position) {
                mPosition = position;
            }

            public void onEndReached() {
                mEnd.countDown();
            }

            public void onError() {
            }
        });
        await(() -> mPosition > 0.1f);

        decoder.setPaused(true);
        Thread.sleep(100);
        float paused = mPosition;
        Thread.sleep(300);
        assertEquals(paused, mPosition, 0f);
        assertTrue(paused < 0.9f);

        decoder.seekTo(0.75f);
        await(() -> Math.abs(mPosition - 0.75f) < 0.04f);
        Thread.sleep(200);
        assertEquals(0.75f, mPosition, 0.04f);
        assertEquals(1, mEnd.getCount());

        decoder.setPaused(false);
        assertTrue(mEnd.await(3, TimeUnit.SECONDS));
        assertTrue(mPosition > 0.9f);
        decoder.release();
    }
}
