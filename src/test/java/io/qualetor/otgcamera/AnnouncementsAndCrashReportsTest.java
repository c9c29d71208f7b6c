/*
 * Runs the app under Robolectric to check that pushed announcements reach the main screen's
 * warning text and that crashes are saved as report files. Before each test a recording default
 * uncaught-exception handler is installed, and the host's is put back afterwards. deliverPush
 * sends the push broadcast, starts AnnouncementService from the intent it queues and waits for the
 * service to stop itself. The crash test waits for HockeySDK's handler to become the default, then
 * crashes a thread and reads the saved stacktrace and description files.
 */
package io.qualetor.otgcamera;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.qualetor.otgcamera.camera.USBCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 20: announcements pushed through Firebase, crash reports through HockeySDK. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsAndCrashReportsTest {
    /**
     * Copy-on-write because the handler adds from the crashing thread while the test thread reads.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler hostHandler;

    @Before
    public void catchUncaught() {
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The crash test expects exactly one entry here, so the handler installed later must hand
        // the crash on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    /** As FCM delivers a high-priority message: FirebaseInstanceIdReceiver queues it and starts the service. */
    private static void deliverPush(String key, String value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "/topics/announcements").putExtra(key, value));
        // Runs the receiver, which queues the service start read back below.
        shadowOf(Looper.getMainLooper()).idle();
        Service service = Robolectric.buildService(AnnouncementService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Polls for up to 500 × 10 ms, about 5 seconds, because the service stops itself only
        // after its work ends.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Lets anything the service posted to the main thread, such as the warning update, run
        // before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAnnouncementShowsAsTheWarningOnlyWithAMessageAndARunningApp() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        TextView warning = controller.get().findViewById(R.id.main_activity_warning_text);

        // A push without a "message" key must leave the warning hidden.
        deliverPush("title", "No message here");
        assertNotEquals(View.VISIBLE, warning.getVisibility());

        deliverPush("message", "Service visit at 5 pm");
        assertEquals("Service visit at 5 pm", warning.getText().toString());
        assertEquals(View.VISIBLE, warning.getVisibility());

        controller.pause().stop().destroy();
        // With the activity destroyed there is no shared instance, and a push must then end
        // without any uncaught exception on any thread.
        assertNull(MainActivity.getSharedMainActivityOrNull());
        deliverPush("message", "Nobody is listening");
        assertTrue(uncaught.isEmpty());
    }

    @Test
    public void aCrashIsSavedWithTheDescriptionTheAppGives() throws Exception {
        ActivityController<MainActivity> first = AppHost.launch();
        first.pause().stop().restart().start().resume();
        AppHost.settle(first.get());
        first.pause().stop().destroy();
        MainActivity activity = AppHost.launch().get();
        // CrashManager installs its handler once its background look for old reports ends.
        for (int i = 0; i < 500 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler); i++) {
            // Each wait also idles the main looper so work posted there can run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Thread crashing = new Thread(() -> { throw new IllegalStateException("camera thread died"); });
        crashing.start();
        crashing.join();

        // The crash reached the recorder exactly once, after the report handler ran.
        assertEquals(1, uncaught.size());
        // Exactly one report is expected, with the exception's class and message in it.
        File[] saved = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("IllegalStateException: camera thread died"));
        // The description is "logcat -d" plus the camera's extended log.
        String description = new String(Files.readAllBytes(new File(saved[0].getPath().replace(".stacktrace", ".description")).toPath()));
        // The log part must contain lines tagged with the activity's tag.
        assertTrue(description.contains(MainActivity.TAG));
        // The description ends with a line of twelve dashes followed by the camera's extended log,
        // exactly.
        assertTrue(description.endsWith("\n------------\n" + USBCamera.getExtendedLog()));
    }
}
