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
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules recording and playback rest on: the metadata file, and the decoder's pause and seek. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The rest of the round trip goes through each recording (RecordPhotoPlaybackTest). */
    @Test
    public void metadataReadsBackItsDateAndAnUnreadableFileChangesNothing() throws Exception {
        VideoMetadata saved = new VideoMetadata();
        saved.mDateTimeTaken = new Date(1234567890000L);
        saved.mHospital = "St. Mary";
        String path = new File(folder.getRoot(), "Record_1.metadata").getPath();
        assertTrue(saved.saveToFile(path));
        VideoMetadata read = new VideoMetadata();
        assertTrue(read.readFromFile(path));
        assertEquals(saved.mDateTimeTaken, read.mDateTimeTaken);

        File garbage = folder.newFile("Record_2.metadata");
        Files.write(garbage.toPath(), "not json".getBytes());
        assertFalse(read.readFromFile(garbage.getPath()));
        assertFalse(read.readFromFile(new File(folder.getRoot(), "missing.metadata").getPath()));
        assertEquals("St. Mary", read.mHospital);
    }

    private volatile float mPosition = -1;

    private void awaitPosition(float at) throws InterruptedException {
        for (int i = 0; i < 300 && Math.abs(mPosition - at) > 0.04f; i++) {
            Thread.sleep(10);
        }
        assertEquals(at, mPosition, 0.04f);
    }

    /** One second at 30 fps, a key frame every 10, through the host's muxer: a seek while paused shows its target and stays paused. */
    @Test
    public void aSeekWhilePausedShowsTheTargetAndStaysPausedUntilPlay() throws Exception {
        File file = new File(folder.getRoot(), "Record_1.mp4");
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 30; i++) {
            info.set(0, 1, 5000000L + i * 33333L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, ByteBuffer.wrap(new byte[]{(byte) i}), info);
        }
        muxer.stop();
        muxer.release();

        VideoDecoder.USBCameraOutput output = new VideoDecoder.USBCameraOutput();
        output.outputSurface = new USBCameraEGLSurface();
        VideoDecoder decoder = new VideoDecoder(file, new VideoDecoder.USBCameraOutput[]{output}, 33333);
        assertTrue(decoder.isInitialized());
        CountDownLatch end = new CountDownLatch(1);
        decoder.startPlayback(new VideoDecoder.VideoNotification() {
            public void onPositionChanged(float position) {
                mPosition = position;
            }

            public void onEndReached() {
                end.countDown();
            }

            public void onError() {
            }
        });
        awaitPosition(0.2f);
        decoder.setPaused(true);
        decoder.seekTo(0.75f);
        awaitPosition(0.75f);
        Thread.sleep(200);
        assertEquals(0.75f, mPosition, 0.04f);
        assertEquals(1, end.getCount());

        decoder.setPaused(false);
        assertTrue(end.await(3, TimeUnit.SECONDS));
        decoder.release();
    }
}
