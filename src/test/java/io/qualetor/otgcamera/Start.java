package io.qualetor.otgcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.CloudStandIn;
import io.qualetor.otgcamera.camera.USBCameraPreview;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs MainActivity in its host, Robolectric, prints the screen on show and saves
 * it as target/screen.png. Not a test; the default test run leaves it out.
 * Options: --menu (double tap the camera screen to go back to the main menu first), --cameras N
 * (plug in N stand-in cameras, 1 or 2, after the launch), --cloud (start the cloud providers'
 * stand-in, stubs/cloud, storing into target/cloud, and point cloud sync at it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-hdpi")
public class Start {
    static List<String> options = Arrays.asList(System.getProperty("start.args", "").split("\\s+"));

    public static void main(String[] args) {
        if (args.length > 0)
            options = Arrays.asList(String.join(" ", args).trim().split("\\s+"));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        if (options.contains("--cloud")) {
            CloudStandIn cloud = new CloudStandIn(new File("target/cloud"));
            GlobalSettings.putString(RuntimeEnvironment.getApplication(), GlobalSettings.Name.SyncEndpointBase,
                    cloud.baseUrl());
            System.out.println("Cloud stand-in at " + cloud.baseUrl() + ", storing in " + cloud.folder.getAbsolutePath());
        }
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        int cameras = options.contains("--cameras") ? Integer.parseInt(options.get(options.indexOf("--cameras") + 1)) : 0;
        for (int i = 1; i <= cameras; i++) {
            AppHost.plugCamera(controller, i);
        }
        if (cameras > 0) {
            AppHost.waitForFrames(activity, cameras);
        }
        if (options.contains("--menu")) {
            AppHost.doubleTapCameraScreen(activity);
        }
        System.out.println("Screen: " + AppHost.shown(activity).getClass().getSimpleName());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // A view animation starts at the first frame drawn, and reads the frame's time from the
        // window (a device's renderer sets it): draw, let the fades run their course as a person
        // looking at the screen would wait, and draw again.
        drawFrame(root, bitmap);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawFrame(root, bitmap);
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    private static void drawFrame(View root, Bitmap bitmap) throws Exception {
        Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
        attachInfoField.setAccessible(true);
        Object attachInfo = attachInfoField.get(root);
        Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
        // A camera pane is a TextureView, whose picture a device's compositor draws and the host's
        // software drawing leaves out (it clears the pane): for this frame the picture stands in the
        // pane's place, under its overlays.
        List<View> panes = new ArrayList<>();
        collectPanes(root, panes);
        List<Drawable> backgrounds = new ArrayList<>();
        for (View pane : panes) {
            View parent = (View) pane.getParent();
            backgrounds.add(parent.getBackground());
            parent.setBackground(new BitmapDrawable(root.getResources(), ((USBCameraPreview) pane).getLastFrameBitmap()));
            pane.setVisibility(View.INVISIBLE);
        }
        root.draw(new Canvas(bitmap));
        for (int i = 0; i < panes.size(); i++) {
            ((View) panes.get(i).getParent()).setBackground(backgrounds.get(i));
            panes.get(i).setVisibility(View.VISIBLE);
        }
    }

    private static void collectPanes(View view, List<View> panes) {
        if (view instanceof USBCameraPreview && view.isShown() && ((USBCameraPreview) view).getLastFrameBitmap() != null) {
            panes.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPanes(((ViewGroup) view).getChildAt(i), panes);
            }
        }
    }
}
