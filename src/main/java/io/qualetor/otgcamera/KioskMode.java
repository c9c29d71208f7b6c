package io.qualetor.otgcamera;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * How firmly the app holds the device. deviceAdmin and lockTask pin MainActivity, deviceAdmin
 * after whitelisting the app, which needs it to be device owner; autostart starts it after boot.
 * The level in force is the saved one. Once it is not none, it can change only while
 * mIsChoiceUnlocked is set.
 */
public class KioskMode {
    private static final String TAG = KioskMode.class.getName();

    /**
     * SettingsFragment's spinner lists every level but none, in this order.
     */
    public enum KioskLevel {
        none,
        deviceAdmin,
        lockTask,
        autostart,
    }

    /**
     * Set by the hidden gesture on MainMenuFragment's settings button.
     */
    public static boolean mIsChoiceUnlocked = false;

    private final Context mContext;

    public KioskMode(Context context) {
        mContext = context;
    }

    /**
     * Nothing saved reads as autostart.
     */
    public KioskLevel readKioskLevelFromPreferences() {
        return GlobalSettings.getEnum(mContext, GlobalSettings.Name.KioskLevel, KioskLevel.class,
                KioskLevel.autostart);
    }

    public void saveKioskLevelToPreferences() {
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.KioskLevel, getKioskLevel());
    }

    public KioskLevel getKioskLevel() {
        return readKioskLevelFromPreferences();
    }

    /**
     * Saves level as the level in force, and returns false without changing anything when it is
     * refused: deviceAdmin while the app is not device owner, or a change of a level other than
     * none while the choice is locked. Setting the level already in force counts as no change.
     * The activity lock follows with setActivityLock.
     */
    public boolean setKioskLevel(KioskLevel level) {
        if (level == KioskLevel.deviceAdmin && !isDeviceOwner()) {
            return false;
        }
        KioskLevel current = getKioskLevel();
        if (level != current && current != KioskLevel.none && !mIsChoiceUnlocked) {
            return false;
        }
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.KioskLevel, level);
        return true;
    }

    /**
     * Pins the activity for deviceAdmin and lockTask, unpins it for the other levels. Without
     * device ownership startLockTask asks the user to confirm the pinning.
     */
    public void setActivityLock(Activity activity) {
        KioskLevel level = getKioskLevel();
        if (level == KioskLevel.deviceAdmin || level == KioskLevel.lockTask) {
            if (level == KioskLevel.deviceAdmin && isDeviceOwner()) {
                try {
                    getDevicePolicyManager().setLockTaskPackages(new ComponentName(activity, AdminReceiver.class),
                            new String[]{activity.getPackageName()});
                } catch (SecurityException e) {
                    // The device owner was set with another admin component.
                    Log.w(TAG, "Lock task packages not set", e);
                }
            }
            activity.startLockTask();
        } else {
            try {
                activity.stopLockTask();
            } catch (Exception ignore) {
                // Not pinned.
            }
        }
    }

    private DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private boolean isDeviceOwner() {
        DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        return devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(mContext.getPackageName());
    }

    /**
     * The admin component for deviceAdmin; the device owner must be set to it.
     */
    public static class AdminReceiver extends DeviceAdminReceiver {
    }

    /**
     * Starts MainActivity after boot when the saved level is autostart.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                return;
            }
            if (new KioskMode(context).readKioskLevelFromPreferences() != KioskLevel.autostart) {
                return;
            }
            Intent startIntent = new Intent(context, MainActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }
}
