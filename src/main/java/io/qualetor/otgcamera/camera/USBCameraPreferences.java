/*
 * Keeps a list of per-camera preference records for the whole process and moves it to and from one
 * saved JSON setting. readFromPreferences rebuilds the list from storage. getPreferencesForCamera
 * finds a camera's record in it, or adds a default one. The record's public fields are then
 * changed in place, and saveToPreferences writes the whole list back. The three static methods are
 * synchronized on the class, but a returned record's fields are read and written outside that
 * lock, and no change reaches storage until saveToPreferences runs.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.util.Log;

import io.qualetor.otgcamera.GlobalSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the user chose for one camera, found by vendor id, product id and serial number. All
 * cameras' preferences are kept together as one JSON value under
 * GlobalSettings.Name.CameraPreferences. A size or fps of 0 and a null format mean "any".
 */
public class USBCameraPreferences {
    /**
     * Log tag, used only when saving fails.
     */
    private static final String TAG = USBCameraPreferences.class.getName();

    /**
     * Saved shape: {"cameras": [{vid, pid, serialNumber, format (only when set), frameWidth,
     * frameHeight, fps, pane, controls: {name: value}}]}. Renaming a key makes values saved under
     * the old name read back as defaults.
     */
    private static final String KEY_CAMERAS = "cameras";
    private static final String KEY_VID = "vid";
    private static final String KEY_PID = "pid";
    private static final String KEY_SERIAL_NUMBER = "serialNumber";
    private static final String KEY_FORMAT = "format";
    private static final String KEY_FRAME_WIDTH = "frameWidth";
    private static final String KEY_FRAME_HEIGHT = "frameHeight";
    private static final String KEY_FPS = "fps";
    private static final String KEY_PANE = "pane";
    private static final String KEY_CONTROLS = "controls";

    /**
     * The preview pane a camera asks for when two are shown; spinner order in SettingsFragment.
     */
    public enum Pane {
        /**
         * Stored by name(), so renaming a constant makes saved values of it read back as Auto.
         */
        Auto,
        First,
        Second,
    }

    /**
     * Lookups scan in list order and return the first match, so if a saved value holds two entries
     * for one camera, the earlier one wins.
     */
    private static final ArrayList<USBCameraPreferences> sPreferences = new ArrayList<>();

    /**
     * Identity fields are private and set only when a record is created or read, so a record
     * always stays with the same camera.
     */
    private int mVid;
    private int mPid;
    /**
     * Never null: a camera without a serial number is stored with "".
     */
    private String mSerialNumber = "";

    public String mFormat;
    public int mFrameWidth;
    public int mFrameHeight;
    public int mFps;
    public Pane mPane = Pane.Auto;
    /**
     * Video control values by control name; Long.MAX_VALUE stands for automatic.
     */
    public final HashMap<String, Long> mControlValues = new HashMap<>();

    /**
     * Clears the choices but keeps vid, pid and serial number, so the record stays in the list and
     * still matches its camera. The change is stored only when saveToPreferences runs.
     */
    public void resetToDefaults() {
        mFormat = null;
        mFrameWidth = 0;
        mFrameHeight = 0;
        mFps = 0;
        mPane = Pane.Auto;
        mControlValues.clear();
    }

    /**
     * Returns the preferences kept for this camera. With none kept, create adds a default entry and
     * returns it, otherwise the result is null.
     */
    public static synchronized USBCameraPreferences getPreferencesForCamera(int vid, int pid, String serialNumber,
                                                                            boolean create) {
        // Null and "" count as the same serial number. For example, a camera reporting null finds
        // the entry saved with "".
        String sn = serialNumber != null ? serialNumber : "";
        for (USBCameraPreferences preferences : sPreferences) {
            // The serial number is compared with equals because values read from JSON are distinct
            // String objects.
            if (preferences.mVid == vid && preferences.mPid == pid && preferences.mSerialNumber.equals(sn)) {
                return preferences;
            }
        }
        if (!create) {
            return null;
        }
        USBCameraPreferences preferences = new USBCameraPreferences();
        preferences.mVid = vid;
        preferences.mPid = pid;
        preferences.mSerialNumber = sn;
        // The new entry lives only in memory until saveToPreferences runs.
        sPreferences.add(preferences);
        return preferences;
    }

    /**
     * Replaces the kept preferences with the saved ones; nothing saved, or unreadable JSON, leaves
     * none.
     */
    public static synchronized void readFromPreferences(Context context) {
        // Cleared before reading, so a missing or unparseable setting leaves an empty list rather
        // than stale entries.
        sPreferences.clear();
        JSONObject json = GlobalSettings.getJson(context, GlobalSettings.Name.CameraPreferences);
        JSONArray cameras = json != null ? json.optJSONArray(KEY_CAMERAS) : null;
        if (cameras == null) {
            return;
        }
        for (int i = 0; i < cameras.length(); i++) {
            // An array item that is not an object is skipped instead of ending the read.
            JSONObject camera = cameras.optJSONObject(i);
            if (camera == null) {
                continue;
            }
            USBCameraPreferences preferences = new USBCameraPreferences();
            // optInt gives 0 for a missing or non-numeric value, so such a field reads back as
            // "any".
            preferences.mVid = camera.optInt(KEY_VID);
            preferences.mPid = camera.optInt(KEY_PID);
            preferences.mSerialNumber = camera.optString(KEY_SERIAL_NUMBER, "");
            // The null default keeps a missing format as null, matching saveToPreferences, which
            // leaves the key out when the format is null.
            preferences.mFormat = camera.optString(KEY_FORMAT, null);
            preferences.mFrameWidth = camera.optInt(KEY_FRAME_WIDTH);
            preferences.mFrameHeight = camera.optInt(KEY_FRAME_HEIGHT);
            preferences.mFps = camera.optInt(KEY_FPS);
            try {
                // valueOf throws IllegalArgumentException for an unknown name; it is ignored, so
                // the field keeps its Auto default.
                preferences.mPane = Pane.valueOf(camera.optString(KEY_PANE, Pane.Auto.name()));
            } catch (IllegalArgumentException ignore) {
            }
            JSONObject controls = camera.optJSONObject(KEY_CONTROLS);
            if (controls != null) {
                Iterator<String> names = controls.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    // optLong gives 0 for a non-numeric value. Long.MAX_VALUE (automatic) comes
                    // back intact because it is written as a long.
                    preferences.mControlValues.put(name, controls.optLong(name));
                }
            }
            sPreferences.add(preferences);
        }
    }

    /**
     * Replaces the whole saved value with every entry in the list. On JSONException nothing is
     * written and the previous saved value stays.
     */
    public static synchronized void saveToPreferences(Context context) {
        try {
            JSONArray cameras = new JSONArray();
            for (USBCameraPreferences preferences : sPreferences) {
                JSONObject camera = new JSONObject();
                camera.put(KEY_VID, preferences.mVid);
                camera.put(KEY_PID, preferences.mPid);
                camera.put(KEY_SERIAL_NUMBER, preferences.mSerialNumber);
                // A null format is left out, and readFromPreferences turns the missing key back
                // into null.
                if (preferences.mFormat != null) {
                    camera.put(KEY_FORMAT, preferences.mFormat);
                }
                camera.put(KEY_FRAME_WIDTH, preferences.mFrameWidth);
                camera.put(KEY_FRAME_HEIGHT, preferences.mFrameHeight);
                camera.put(KEY_FPS, preferences.mFps);
                camera.put(KEY_PANE, preferences.mPane.name());
                JSONObject controls = new JSONObject();
                for (Map.Entry<String, Long> control : preferences.mControlValues.entrySet()) {
                    controls.put(control.getKey(), control.getValue().longValue());
                }
                // The controls object is written even when empty, so a read yields an empty map.
                camera.put(KEY_CONTROLS, controls);
                cameras.put(camera);
            }
            JSONObject json = new JSONObject();
            json.put(KEY_CAMERAS, cameras);
            GlobalSettings.putJson(context, GlobalSettings.Name.CameraPreferences, json);
        } catch (JSONException e) {
            Log.e(TAG, "Camera preferences not saved", e);
        }
    }
}
