package io.qualetor.otgcamera;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.BatteryManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.PrintStream;

import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.standin.StandInCamera;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part as a device would before MainActivity starts: the permissions a user grants,
 * the device's log, the content providers the manifest declares (Robolectric runs none), and an install from the store
 * (HockeySDK's update check stays off the network), and the battery's
 * sticky state. Shared by the tests and the start.
 */
public class AppHost {
    public static void prepareDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's log, which the stand-in logcat (stubs/bin/logcat) prints.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.txt"), true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        PackageManager pm = app.getPackageManager();
        ProviderInfo[] providers = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class),
                        provider.authority);
            }
        }
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    public static ActivityController<MainActivity> launch() throws Exception {
        prepareDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /**
     * Plugs in stand-in camera `which` as a device would: it joins the USB device list with the
     * permission a user grants, and the app gets its attach intent.
     */
    public static StandInCamera plugCamera(ActivityController<MainActivity> controller, int which) throws Exception {
        StandInCamera camera = StandInCamera.create(which);
        camera.plugIn(controller.get());
        controller.newIntent(camera.attachedIntent());
        settle(controller.get());
        return camera;
    }

    /** Lets the camera queue and the main looper run until both are idle. */
    public static void settle(MainActivity activity) throws Exception {
        for (int i = 0; i < 3; i++) {
            activity.mCameraOperationQueue.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(activity.getMainLooper()).idle();
        }
    }

    /** Waits (real time, up to 5 s) until that many cameras stream and each pane shows a frame. */
    public static void waitForFrames(MainActivity activity, int cameras) throws Exception {
        for (int i = 0; i < 50; i++) {
            settle(activity);
            int shown = 0;
            for (UVCDevice device : new ArrayList<>(activity.mUSBCameras)) {
                if (device.previewPane != null && device.previewPane.getLastFrameBitmap() != null) {
                    shown++;
                }
            }
            if (shown >= cameras) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No frames from " + cameras + " camera(s)");
    }

    /** A tap, as touch events to the window, at the middle of the view; the click comes when the looper runs. */
    public static void touch(MainActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A double tap on the camera screen (on its first pane when a camera shows), which goes back to the main menu. */
    public static void doubleTapCameraScreen(MainActivity activity) throws Exception {
        View cameraScreen = shown(activity).getView();
        View pane = cameraScreen.findViewById(R.id.camera_pane1);
        View target = pane.isShown() ? pane : cameraScreen;
        touch(activity, target);
        touch(activity, target);
        settle(activity);
    }

    /** The menu's hidden gesture on its settings button: releases above, right of, below and left of it. */
    public static void hiddenGesture(View settings) {
        float w = settings.getWidth(), h = settings.getHeight();
        float[][] releases = {{w / 2, -10}, {w + 10, h / 2}, {w / 2, h + 10}, {-10, h / 2}};
        for (float[] at : releases) {
            settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
            settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0));
        }
    }

    public static Fragment shown(MainActivity activity) {
        return activity.mCurrentUIFragment;
    }
}
