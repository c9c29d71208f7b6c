/*
 * Stores one recording's details as a single JSON object in a file and fills the same fields back
 * from it. saveToFile writes the date as epoch milliseconds, each camera format as an object with
 * width, height and fps inside an array, then the two hospital strings, running time and frame
 * count. readFromFile parses the whole file first and only then assigns fields, using a default
 * for each missing key. mName is neither written nor read. Both methods report failure by
 * returning false instead of throwing.
 */
package io.qualetor.otgcamera.video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * What is known about one recording, kept as JSON in a ".metadata" file next to its ".mp4". The
 * name is not stored: it is the file name, set by whoever lists the files.
 */
public class VideoMetadata {
    private static final String KEY_DATE_TIME_TAKEN = "dateTimeTaken";
    private static final String KEY_CAMERA_FRAME_FORMATS = "cameraFrameFormats";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_FPS = "fps";
    private static final String KEY_HOSPITAL = "hospital";
    private static final String KEY_HOSPITAL_UNIT = "hospitalUnit";
    private static final String KEY_RUNNING_TIME_IN_NS = "runningTimeInNs";
    private static final String KEY_NUMBER_OF_FRAMES = "numberOfFrames";

    /**
     * The format of one camera in the recording, in the order the cameras were composed.
     */
    public static class CameraFrameFormat {
        public int mWidth;
        public int mHeight;
        public int mFps;
    }

    public String mName;
    public Date mDateTimeTaken;
    public CameraFrameFormat[] mCameraFrameFormats = new CameraFrameFormat[0];
    public String mHospital;
    public String mHospitalUnit;
    public long mRunningTimeInNs;
    public long mNumberOfFrames;

    public boolean saveToFile(String path) {
        try {
            JSONObject json = new JSONObject();
            if (mDateTimeTaken != null) {
                // A null date leaves the key out, so it reads back as the epoch.
                json.put(KEY_DATE_TIME_TAKEN, mDateTimeTaken.getTime());
            }
            JSONArray formats = new JSONArray();
            // A null array is written as an empty one, the same as no cameras.
            if (mCameraFrameFormats != null) {
                for (CameraFrameFormat format : mCameraFrameFormats) {
                    JSONObject formatJson = new JSONObject();
                    formatJson.put(KEY_WIDTH, format.mWidth);
                    formatJson.put(KEY_HEIGHT, format.mHeight);
                    formatJson.put(KEY_FPS, format.mFps);
                    formats.put(formatJson);
                }
            }
            json.put(KEY_CAMERA_FRAME_FORMATS, formats);
            // With org.json, putting a null value removes the key, so a null hospital or unit
            // reads back as an empty string.
            json.put(KEY_HOSPITAL, mHospital);
            json.put(KEY_HOSPITAL_UNIT, mHospitalUnit);
            json.put(KEY_RUNNING_TIME_IN_NS, mRunningTimeInNs);
            json.put(KEY_NUMBER_OF_FRAMES, mNumberOfFrames);

            // The stream is closed by try-with-resources even when the write fails; the file is
            // replaced, not appended to.
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (JSONException | IOException e) {
            return false;
        }
    }

    /**
     * Returns false, changing nothing, when the file cannot be read or is not a JSON object.
     * Missing values read as empty: no cameras, zero running time, the date 0 (1970).
     */
    public boolean readFromFile(String path) {
        JSONObject json;
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Stops at end of stream, when read returns -1; with a non-empty buffer read never
            // returns 0.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            // Parsing happens before any field is touched, so an unreadable or malformed file
            // leaves the object unchanged.
            json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            return false;
        }

        mDateTimeTaken = new Date(json.optLong(KEY_DATE_TIME_TAKEN, 0));
        JSONArray formats = json.optJSONArray(KEY_CAMERA_FRAME_FORMATS);
        // optJSONArray gives null when the key is missing or not an array, which yields zero
        // cameras.
        int formatCount = formats != null ? formats.length() : 0;
        mCameraFrameFormats = new CameraFrameFormat[formatCount];
        for (int i = 0; i < formatCount; i++) {
            // An element that is not an object still takes its slot, with width, height and fps
            // all 0, so indices keep their camera order.
            JSONObject formatJson = formats.optJSONObject(i);
            CameraFrameFormat format = new CameraFrameFormat();
            if (formatJson != null) {
                format.mWidth = formatJson.optInt(KEY_WIDTH);
                format.mHeight = formatJson.optInt(KEY_HEIGHT);
                format.mFps = formatJson.optInt(KEY_FPS);
            }
            mCameraFrameFormats[i] = format;
        }
        mHospital = json.optString(KEY_HOSPITAL, "");
        mHospitalUnit = json.optString(KEY_HOSPITAL_UNIT, "");
        mRunningTimeInNs = json.optLong(KEY_RUNNING_TIME_IN_NS);
        mNumberOfFrames = json.optLong(KEY_NUMBER_OF_FRAMES);
        return true;
    }
}
