package io.qualetor.otgcamera.standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in (stubs/) for the device's MP4 muxer, replacing Robolectric's MediaMuxer shadow: the
 * constructor creates the file, the samples and their times are kept, and stop() writes them in
 * StandInMediaFile's own format (not MP4), which StandInMediaExtractor reads back.
 */
@Implements(MediaMuxer.class)
public class StandInMediaMuxer {
    private FileOutputStream mOut;
    private final StandInMediaFile mFile = new StandInMediaFile();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        mOut = new FileOutputStream(path);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        StandInMediaFile.Track track = new StandInMediaFile.Track();
        track.mime = format.getString(MediaFormat.KEY_MIME);
        track.width = format.getInteger(MediaFormat.KEY_WIDTH);
        track.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        mFile.tracks.add(track);
        return mFile.tracks.size() - 1;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        StandInMediaFile.Sample sample = new StandInMediaFile.Sample();
        sample.track = trackIndex;
        sample.timeUs = info.presentationTimeUs;
        sample.flags = info.flags;
        sample.data = new byte[info.size];
        data.duplicate().get(sample.data);
        mFile.samples.add(sample);
    }

    @Implementation
    protected void stop() throws IOException {
        mFile.write(mOut);
    }

    @Implementation
    protected void release() throws IOException {
        mOut.close();
    }
}
