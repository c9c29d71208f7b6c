package io.qualetor.otgcamera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values kept between screens in the app's default SharedPreferences.
 */
public class Session {
    private static final String PRIF_DURATION = "PRIFDuration";

    private final SharedPreferences mPreferences;

    public Session(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The minimum recording duration in seconds shown in the lists; 0 when never set, which shows
     * every recording.
     */
    public float getPRIFDuration() {
        return mPreferences.getFloat(PRIF_DURATION, 0);
    }

    public void setPRIFDuration(float duration) {
        mPreferences.edit().putFloat(PRIF_DURATION, duration).apply();
    }
}
