package io.qualetor.otgcamera.standin;

import android.media.MediaFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/): the container the stand-in muxer writes and the stand-in extractor reads.
 * It is this stand-in's own simple format, not MP4: a header, each track's mime, width, height and
 * duration, then each sample's track, time (us, from the first sample), flags and bytes.
 */
public class StandInMediaFile {
    static final int MAGIC = 0x53494d46; // "SIMF"

    public static class Track {
        public String mime;
        public int width, height;
        public long durationUs;

        MediaFormat toFormat() {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            return format;
        }
    }

    public static class Sample {
        public int track, flags;
        public long timeUs;
        public byte[] data;
    }

    public final List<Track> tracks = new ArrayList<>();
    public final List<Sample> samples = new ArrayList<>();

    /** A track lasts from its first sample to its last, plus the last one's own length (the gap before it). */
    void write(OutputStream stream) throws IOException {
        long firstUs = samples.isEmpty() ? 0 : samples.get(0).timeUs;
        for (int t = 0; t < tracks.size(); t++) {
            long first = -1, previous = -1, last = -1;
            for (Sample s : samples) {
                if (s.track != t) continue;
                if (first < 0) first = s.timeUs;
                previous = last;
                last = s.timeUs;
            }
            tracks.get(t).durationUs = first < 0 ? 0 : last - first + (previous < 0 ? 0 : last - previous);
        }
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(MAGIC);
        out.writeInt(tracks.size());
        for (Track t : tracks) {
            out.writeUTF(t.mime);
            out.writeInt(t.width);
            out.writeInt(t.height);
            out.writeLong(t.durationUs);
        }
        out.writeInt(samples.size());
        for (Sample s : samples) {
            out.writeInt(s.track);
            out.writeLong(s.timeUs - firstUs);
            out.writeInt(s.flags);
            out.writeInt(s.data.length);
            out.write(s.data);
        }
        out.flush();
    }

    static StandInMediaFile read(String path) throws IOException {
        StandInMediaFile file = new StandInMediaFile();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readInt() != MAGIC) throw new IOException("not a stand-in media file: " + path);
            for (int n = in.readInt(); n > 0; n--) {
                Track t = new Track();
                t.mime = in.readUTF();
                t.width = in.readInt();
                t.height = in.readInt();
                t.durationUs = in.readLong();
                file.tracks.add(t);
            }
            for (int n = in.readInt(); n > 0; n--) {
                Sample s = new Sample();
                s.track = in.readInt();
                s.timeUs = in.readLong();
                s.flags = in.readInt();
                s.data = new byte[in.readInt()];
                in.readFully(s.data);
                file.samples.add(s);
            }
        }
        return file;
    }
}
