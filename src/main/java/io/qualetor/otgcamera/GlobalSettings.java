/*
 * Persists app-wide settings, such as hospital details, kiosk level, camera preferences and cloud
 * sync state, in one private SharedPreferences file. Callers choose a key through the Name enum,
 * which maps each constant to its stored key string. Enum and JSON values are stored as strings
 * and parsed on read, falling back to a default or to null. All accessors are synchronized on the
 * class, and writes go through apply().
 */
package io.qualetor.otgcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSettings {
  public enum Name {
    Hospital(SETTINGS_HOSPITAL_NAME),
    HospitalUnit(SETTINGS_HOSPITAL_UNIT_NAME),
    KioskLevel(SETTINGS_KIOSK_LEVEL),
    RecordNumber(SETTINGS_RECORD_NUMBER),
    CameraPreferences(SETTINGS_CAMERA_PREFERENCES),

    SyncToken(SETTINGS_SYNC_PROVIDER_TOKEN),
    SyncJobId(SETTINGS_SYNC_JOB_ID),
    SyncProvider(SETTINGS_SYNC_PROVIDER),
    SyncState(SETTINGS_SYNC_STATE),
    SyncError(SETTINGS_SYNC_ERROR),
    SyncEndpointBase(SETTINGS_SYNC_ENDPOINT_BASE);

    /**
     * This is the actual preference key, and it can differ from the constant name:
     * CameraPreferences is stored under "USBCameraPreferences".
     */
    private final String nameString;

    Name(String name) {
      this.nameString = name;
    }
  }
  private static final String SETTINGS_PREFS = "Settings";
  private static final String SETTINGS_HOSPITAL_NAME = "Hospital";
  private static final String SETTINGS_HOSPITAL_UNIT_NAME = "HospitalUnit";
  private static final String SETTINGS_KIOSK_LEVEL = "KioskLevel";
  private static final String SETTINGS_RECORD_NUMBER = "RecordNumber";
  private static final String SETTINGS_CAMERA_PREFERENCES = "USBCameraPreferences";
  private static final String SETTINGS_SYNC_PROVIDER_TOKEN = "SyncToken";
  private static final String SETTINGS_SYNC_PROVIDER = "SyncProvider";
  private static final String SETTINGS_SYNC_STATE = "SyncState";
  private static final String SETTINGS_SYNC_ERROR = "SyncError";
  private static final String SETTINGS_SYNC_JOB_ID = "SyncJobId";
  /**
   * When set (e.g. http://127.0.0.1:8080), the cloud providers' https://host/path endpoints are
   * reached at base/host/path instead.
   */
  private static final String SETTINGS_SYNC_ENDPOINT_BASE = "SyncEndpointBase";

  /**
   * All settings share one private preferences file.
   */
  private static SharedPreferences getPreferences(Context context) {
    // MODE_PRIVATE keeps the file readable only by this app.
    return context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
  }

  public synchronized static String getString(Context context, Name name, String defaultValue) {
    return getPreferences(context).getString(name.nameString, defaultValue);
  }

  public synchronized static int getInt(Context context, Name name, int defaultValue) {
    return getPreferences(context).getInt(name.nameString, defaultValue);
  }

  public synchronized static void putString(Context context, Name name, String value) {
    // apply() updates the in-memory values at once, so an immediate get sees them, but it writes
    // to disk in the background without reporting failure.
    getPreferences(context).edit().putString(name.nameString, value).apply();
  }

  public synchronized static void putInt(Context context, Name name, int value) {
    getPreferences(context).edit().putInt(name.nameString, value).apply();
  }

  public synchronized static void remove(Context context, Name name) {
    getPreferences(context).edit().remove(name.nameString).apply();
  }

  public static synchronized <T extends Enum<T>> void putEnum(Context context, Name name, @Nullable Enum<T> value) {
    // Null is stored as the empty string, which getEnum treats as unset and answers with the
    // default.
    putString(context, name, value != null ? value.toString() : "");
  }

  public static synchronized <T extends Enum<T>> T getEnum(Context context, Name name, Class<T> enumClass, T defaultValue) {
    final String enumString = getString(context, name, "");
    if (enumString.isEmpty()) {
      return defaultValue;
    }
    try {
      // valueOf needs the constant's exact name, which matches what putEnum wrote as long as the
      // enum keeps the default toString; a name matching no constant gives defaultValue.
      return Enum.valueOf(enumClass, enumString);
    } catch (IllegalArgumentException ignore) {
      return defaultValue;
    }
  }

  public static synchronized void putJson(Context context, Name name, JSONObject json) {
    putString(context, name, json.toString());
  }

  @Nullable
  public static synchronized JSONObject getJson(Context context, Name name) {
    final String string = getString(context, name, "");
    // Unset, empty and malformed JSON all give null, so callers must handle null.
    if (string.isEmpty()) {
      return null;
    }
    try {
      return new JSONObject(string);
    } catch (JSONException ignore) {
    }
    return null;
  }

}
