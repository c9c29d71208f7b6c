/*
 * One cursor indexes the file's sample list, which mixes all tracks. next() skips unselected
 * tracks, selectTrack restarts the cursor and seekTo parks it on a key-frame sample. At -1, every
 * sample getter answers -1.
 */
package io.qualetor.otgcamera.standin;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in (stubs/) for the device's media extractor, replacing Robolectric's MediaExtractor shadow:
 * reads a file written by StandInMediaMuxer (StandInMediaFile), gives its tracks, and walks the
 * samples of the selected tracks in order, with seeking to sync samples.
 */
@Implements(MediaExtractor.class)
public class StandInMediaExtractor {
    private StandInMediaFile mFile;
    private final Set<Integer> mSelected = new HashSet<>();
    private int mCursor = -1;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        mFile = StandInMediaFile.read(path);
    }

    @Implementation
    protected int getTrackCount() {
        return mFile.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mFile.tracks.get(index).toFormat();
    }

    @Implementation
    protected void selectTrack(int index) {
        mSelected.add(index);
        mCursor = next(-1);
    }

    @Implementation
    protected void unselectTrack(int index) {
        mSelected.remove(index);
    }

    private int next(int from) {
        for (int i = from + 1; i < mFile.samples.size(); i++) {
            if (mSelected.contains(mFile.samples.get(i).track)) return i;
        }
        return -1;
    }

    private StandInMediaFile.Sample current() {
        return mCursor < 0 ? null : mFile.samples.get(mCursor);
    }

    @Implementation
    protected boolean advance() {
        if (mCursor >= 0) mCursor = next(mCursor);
        return mCursor >= 0;
    }

    /** PREVIOUS_SYNC: the last sync sample at or before the time (else the first); NEXT_SYNC: the first at or after; CLOSEST_SYNC: the nearer. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int before = -1, after = -1;
        for (int i = next(-1); i >= 0; i = next(i)) {
            StandInMediaFile.Sample s = mFile.samples.get(i);
            if ((s.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) continue;
            if (s.timeUs <= timeUs) before = i;
            else if (after < 0) after = i;
        }
        if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) mCursor = after;
        else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && before >= 0 && after >= 0)
            mCursor = timeUs - mFile.samples.get(before).timeUs <= mFile.samples.get(after).timeUs - timeUs ? before : after;
        else mCursor = before >= 0 ? before : next(-1);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        StandInMediaFile.Sample s = current();
        if (s == null) return -1;
        buffer.clear();
        buffer.position(offset);
        buffer.put(s.data);
        buffer.limit(offset + s.data.length);
        buffer.position(offset);
        return s.data.length;
    }

    @Implementation
    protected long getSampleTime() {
        StandInMediaFile.Sample s = current();
        return s == null ? -1 : s.timeUs;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        StandInMediaFile.Sample s = current();
        return s == null ? -1 : s.track;
    }

    /**
     * Only SAMPLE_FLAG_SYNC can be reported, whereas the platform can also report others such as
     * SAMPLE_FLAG_ENCRYPTED.
     */
    @Implementation
    protected int getSampleFlags() {
        StandInMediaFile.Sample s = current();
        return s == null ? -1 : (s.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        StandInMediaFile.Sample s = current();
        return s == null ? -1 : s.data.length;
    }

    @Implementation
    protected void release() {
        mFile = null;
    }
}
