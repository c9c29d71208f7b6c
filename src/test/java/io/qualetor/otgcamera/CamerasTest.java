package io.qualetor.otgcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.fragments.SettingsFragment;
import io.qualetor.otgcamera.standin.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 7 (cameras, live view, camera settings) with the stand-in camera, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamerasTest {
    /**
     * Tries at most 50 times, sleeping 100 ms and settling between tries, which is about 5 s of
     * real time. The condition is then called once more, so a condition that never held fails the
     * test here.
     */
    private static void waitFor(MainActivity activity, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
            AppHost.settle(activity);
        }
        assertTrue(condition.call());
    }

    private static UVCDevice device(MainActivity activity, StandInCamera camera) {
        for (UVCDevice device : activity.mUSBCameras)
            if (device.deviceName.equals(camera.device.getDeviceName()))
                return device;
        return null;
    }

    /** Whether the pane's last frame is the colour, at its middle. */
    private static boolean shows(USBCameraPreview pane, int color) {
        // A pane that has no frame yet counts as not showing any colour.
        Bitmap frame = pane.getLastFrameBitmap();
        if (frame == null)
            return false;
        // Only the middle pixel is sampled, so a frame that is only partly drawn can still match.
        int shown = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        // Compares the low three bytes (shifts 0, 8 and 16) and ignores alpha. For example,
        // 0x102030 against a shown 0x142530 differs by 4, 5 and 0 and passes, while a shown green
        // byte of 0x28 differs by 8 and fails.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((color >> shift & 0xFF) - (shown >> shift & 0xFF)) >= 8)
                return false;
        return true;
    }

    @Test
    public void camerasAreOpenedStartedAndDroppedOnUnplugErrorOrReset() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        // Both cameras are plugged in before the wait, so waitForFrames needs a frame in each of
        // two panes.
        StandInCamera first = AppHost.plugCamera(controller, 1), second = AppHost.plugCamera(controller, 2);
        AppHost.waitForFrames(activity, 2);
        assertEquals(UVCDevice.State.stateVideoStarted, device(activity, first).state);

        // Once the first camera is gone, the second must keep streaming and stay in the started
        // state.
        first.unplug(activity);
        AppHost.settle(activity);
        assertNull(device(activity, first));
        assertTrue(second.isStreaming());
        assertEquals(UVCDevice.State.stateVideoStarted, device(activity, second).state);

        second.failWith(8);
        waitFor(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.uvcerror_8), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(activity);
        assertEquals(UVCDevice.State.stateVideoError, device(activity, second).state);
        assertNull(device(activity, second).usbCamera);
        assertFalse(second.isStreaming());

        // Error 9 at start: the device is reset, dropped, and found again 2 s later.
        StandInCamera again = StandInCamera.create(1);
        // The failure is set before plugIn, so it hits when the app first starts the camera.
        again.failWith(9);
        again.plugIn(activity);
        controller.newIntent(again.attachedIntent());
        AppHost.settle(activity);
        // Right after settling, the app has already dropped the device; it returns only after the
        // real-time wait below.
        assertNull(device(activity, again));
        // MainThreadTimer waits on a java.util.Timer, in real time.
        waitFor(activity, () -> device(activity, again) != null
                && device(activity, again).state == UVCDevice.State.stateVideoStarted);
    }

    @Test
    public void livePanesFollowThePaneSettingsAndATapShowsTheRecordBar() throws Exception {
        AppHost.prepareDevice();
        // The camera 1209:0001 with serial SIM-0001 is given the second pane and saved before
        // launch, so the activity starts with that preference stored.
        USBCameraPreferences.getPreferencesForCamera(0x1209, 1, "SIM-0001", true).mPane = USBCameraPreferences.Pane.Second;
        USBCameraPreferences.saveToPreferences(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        View screen = AppHost.shown(activity).getView();
        USBCameraPreview pane1 = screen.findViewById(R.id.camera_pane1), pane2 = screen.findViewById(R.id.camera_pane2);

        StandInCamera first = AppHost.plugCamera(controller, 1);
        AppHost.waitForFrames(activity, 1);
        // With only one camera plugged in, just the first pane is laid out and it shows that
        // camera, even though its preference names the second pane.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_pane1_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.camera_pane2_layout).getVisibility());
        assertTrue(shows(pane1, first.color));
        // The app also asks, through a toast, for the phone to be turned to landscape.
        assertEquals(activity.getString(R.string.intubate_rotate_to_landscape), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.camera_pane1_disabled).getVisibility());

        // The first camera asks for the second pane: the second camera takes the first.
        StandInCamera second = AppHost.plugCamera(controller, 2);
        // Plugging in the second camera lays out the second pane. The swap itself is checked next,
        // by polling.
        AppHost.waitForFrames(activity, 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_pane2_layout).getVisibility());
        // The swap runs on the camera queue: a frame taken before it can still land on the old pane.
        waitFor(activity, () -> shows(pane1, second.color) && shows(pane2, first.color));

        // A tap on the first pane brings up the record bar.
        pane1.performClick();
        AppHost.settle(activity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_rec_bar).getVisibility());

        TextView warning = activity.findViewById(R.id.main_activity_warning_text);
        // A non-sticky battery broadcast at 20 of 100 and discharging. After settling, the warning
        // line must not read the battery_warning_test string.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        AppHost.settle(activity);
        assertFalse(activity.getString(R.string.battery_warning_test).contentEquals(warning.getText()));

        // The tap's bar is hidden when a camera leaves; with none left it shows, past the tap's 3 s.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Each unplug is settled before the next, so the app handles the cameras leaving one at a
        // time.
        second.unplug(activity);
        AppHost.settle(activity);
        first.unplug(activity);
        AppHost.settle(activity);
        // This sleep is real time, not looper time. The idle after it lets the main looper run
        // what is then due before the bar is checked.
        Thread.sleep(3500);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_rec_bar).getVisibility());
    }

    /**
     * Searches depth first, in child order, for an exact match on the whole text and returns the
     * first TextView found. Callers take its parent to reach the row.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Picks the spinner item equal to item, then idles and settles so that both the listener and
     * the camera queue act on the choice.
     */
    private static void select(MainActivity activity, View page, int spinnerId, String item) throws Exception {
        Spinner spinner = page.findViewById(spinnerId);
        // The real selection: the listener gets the selected view after a layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Every equal item is selected in turn, so the last match wins; if none matches, the
            // selection is left unchanged.
            for (int i = 0; i < spinner.getCount(); i++)
                if (spinner.getItemAtPosition(i).equals(item))
                    spinner.setSelection(i);
            // 100 ms of looper time lets the layout run, after which the listener receives the
            // selected view.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            // The property is cleared in finally, so spinners elsewhere, and other tests, get the
            // default selection even if selection throws.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        AppHost.settle(activity);
    }

    @Test
    public void cameraSettingsAreListedChangedAppliedAndKeptOverARestart() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        StandInCamera camera = AppHost.plugCamera(controller, 1);
        AppHost.waitForFrames(activity, 1);
        // The record bar's settings button switches the shown fragment to SettingsFragment.
        AppHost.shown(activity).getView().findViewById(R.id.camera_rec_bar_settings).performClick();
        AppHost.settle(activity);
        assertEquals(SettingsFragment.class, AppHost.shown(activity).getClass());
        View settings = AppHost.shown(activity).getView();
        assertNotNull(findText(settings, "Stand-in Camera 1"));
        assertNotNull(findText(settings, "1209:0001, serial number SIM-0001"));

        ListView list = settings.findViewById(R.id.settings_main_list);
        // The second row of the main settings list opens the camera page with the format, rate,
        // resolution and control rows.
        shadowOf(list).performItemClick(1);
        AppHost.settle(activity);
        select(activity, settings, R.id.settings_camera_data_format_spinner, "YUY2");
        select(activity, settings, R.id.settings_camera_fps_spinner, "5 fps");
        select(activity, settings, R.id.settings_camera_resolution_spinner, "640 x 480");
        ListView controls = settings.findViewById(R.id.settings_camera_list);
        controls.setSelection(3); // the first control, below the pane, format and header rows
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Control rows exist only once scrolled into view, so this lookup must follow the
        // setSelection and the idle.
        View brightness = (View) findText(controls, "Brightness").getParent();
        SeekBar seekBar = brightness.findViewById(R.id.settings_camera_value_editor_seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 80, true);
        AppHost.settle(activity);
        USBCamera.FrameFormat format = device(activity, camera).usbCamera.getCurrentFormat();
        // The three spinner picks must combine into the YUY2 640x480@5 entry that the descriptors
        // offer.
        assertEquals("640x480@5", format.getWidth() + "x" + format.getHeight() + "@" + format.getFps());
        assertEquals(16, camera.controlValue(2, 0x02));

        // A fresh camera (controls at their defaults) after the restart.
        camera.unplug(activity);
        // The activity is torn down fully, so the next launch starts from stored preferences
        // alone.
        controller.pause().stop().destroy();
        controller = AppHost.launch();
        camera = AppHost.plugCamera(controller, 1);
        AppHost.waitForFrames(controller.get(), 1);
        // false reads the stored entry rather than making a new one; it must hold the three
        // spinner picks.
        USBCameraPreferences preferences = USBCameraPreferences.getPreferencesForCamera(0x1209, 1, "SIM-0001", false);
        assertEquals("YUY2 640x480@5", preferences.mFormat + " " + preferences.mFrameWidth + "x"
                + preferences.mFrameHeight + "@" + preferences.mFps);
        assertEquals(16, camera.controlValue(2, 0x02));

        // Contrast and white balance's auto changed on the page, then Defaults: the camera and the
        // rows are back at the defaults (brightness 0, contrast 50, white balance auto).
        activity = controller.get();
        AppHost.shown(activity).getView().findViewById(R.id.camera_rec_bar_settings).performClick();
        AppHost.settle(activity);
        settings = AppHost.shown(activity).getView();
        shadowOf((ListView) settings.findViewById(R.id.settings_main_list)).performItemClick(1);
        AppHost.settle(activity);
        controls = settings.findViewById(R.id.settings_camera_list);
        controls.setSelection(4); // contrast, saturation and white balance
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        View contrast = (View) findText(controls, "Contrast").getParent();
        seekBar = contrast.findViewById(R.id.settings_camera_value_editor_seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 17, true);
        View whiteBalance = (View) findText(controls, "White balance temperature").getParent();
        whiteBalance.findViewById(R.id.settings_camera_value_editor_auto).performClick();
        AppHost.settle(activity);
        assertEquals("17 0", camera.controlValue(2, 0x03) + " " + camera.controlValue(2, 0x0B));
        // Defaults writes to the camera through the queue, and the idle after the settle lets the
        // list redraw its rows.
        settings.findViewById(R.id.settings_camera_defaults).performClick();
        AppHost.settle(activity);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("0 50 1", camera.controlValue(2, 0x02) + " " + camera.controlValue(2, 0x03) + " "
                + camera.controlValue(2, 0x0B));
        // The rows as the list shows them again.
        contrast = (View) findText(controls, "Contrast").getParent();
        // The row is taken from a fresh lookup after Defaults; its seek bar must be back at 50 and
        // its auto box checked.
        assertEquals(50, ((SeekBar) contrast.findViewById(R.id.settings_camera_value_editor_seekbar)).getProgress());
        whiteBalance = (View) findText(controls, "White balance temperature").getParent();
        assertTrue(((CheckBox) whiteBalance.findViewById(R.id.settings_camera_value_editor_auto)).isChecked());
    }

    @Test
    public void descriptorsAreReadAndTheFrameFormatIsPicked() throws Exception {
        StandInCamera standIn = StandInCamera.create(1);
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        standIn.plugIn(RuntimeEnvironment.getApplication());
        UsbDeviceConnection connection = usbManager.openDevice(standIn.device);
        byte[] descriptors = connection.getRawDescriptors();
        // Only the first 30 descriptor bytes are passed, and initialize must then return 1 rather
        // than the 0 it returns below.
        assertEquals(1, new USBCamera(connection.getFileDescriptor(), java.util.Arrays.copyOf(descriptors, 30)).initialize());

        USBCamera camera = new USBCamera(connection.getFileDescriptor(), descriptors);
        assertEquals(0, camera.initialize());
        assertEquals("Stand-in Camera 1 SIM-0001", camera.getDeviceInfo().getProduct() + " "
                + camera.getDeviceInfo().getSerialNumber());
        // The first streaming interface is used for the format list and for every pick.
        int intf = camera.getStreamingInterfaces()[0];
        StringBuilder formats = new StringBuilder();
        for (USBCamera.FrameDataFormat dataFormat : camera.getFrameDataFormatList(intf))
            for (USBCamera.FrameFormat f : dataFormat.frameFormats)
                formats.append(dataFormat.dataFormat).append(' ').append(f.getWidth()).append('x')
                        .append(f.getHeight()).append('@').append(f.getFps()).append(", ");
        // Formats come out grouped by data format, in descriptor order, with each frame size
        // listed at each of its rates.
        assertEquals("MJPEG 640x480@30, MJPEG 640x480@15, MJPEG 1280x720@30, MJPEG 1280x720@15, MJPEG 320x240@30, "
                + "YUY2 320x240@15, YUY2 320x240@5, YUY2 640x480@5, ", formats.toString());
        StringBuilder controls = new StringBuilder();
        for (USBCamera.VideoControl c : camera.getVideoControls())
            controls.append(c.getTextDescription(RuntimeEnvironment.getApplication()) + " " + c.getMinValue() + ".."
                    + c.getMaxValue() + "/" + c.getRes() + " " + (c.getCurrent() == Long.MAX_VALUE ? "auto" : c.getCurrent()) + ", ");
        assertEquals("Brightness -64..64/1 0, Contrast 0..100/1 50, Saturation 0..100/1 60, "
                + "White balance temperature 2800..6500/10 auto, Exposure time 3..2047/1 auto, ", controls.toString());

        // Size first, then rate; 0 takes any.
        assertFormat(f(1280, 720, 15), camera.pickSuitableFrameFormat(intf, "MJPEG", new int[]{1280, 0}, new int[]{720, 0}, new int[]{15, 0}));
        // 60 fps is not offered at 1280x720, and 30 is the rate picked instead.
        assertFormat(f(1280, 720, 30), camera.pickSuitableFrameFormat(intf, "MJPEG", new int[]{1280, 0}, new int[]{720, 0}, new int[]{60, 0}));
        // 800x600 is not offered, and the pick falls back to 640x480 at the asked 15 fps.
        assertFormat(f(640, 480, 15), camera.pickSuitableFrameFormat(intf, "MJPEG", new int[]{800, 0}, new int[]{600, 0}, new int[]{15, 0}));
        // No H264 format exists, so even an all-zero request, which takes any size and rate,
        // returns null.
        assertNull(camera.pickSuitableFrameFormat(intf, "H264", new int[]{0}, new int[]{0}, new int[]{0}));
    }

    private static String f(int width, int height, int fps) {
        return width + "x" + height + "@" + fps;
    }

    private static void assertFormat(String expected, USBCamera.FrameFormat actual) {
        assertEquals(expected, f(actual.getWidth(), actual.getHeight(), actual.getFps()));
    }

    @Test
    public void preferencesSurviveASaveAndRead() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The entry is saved with a null serial and read back below with "". The test expects both
        // to name the same entry.
        USBCameraPreferences preferences = USBCameraPreferences.getPreferencesForCamera(1, 2, null, true);
        preferences.mFormat = "YUY2";
        preferences.mFrameWidth = 640;
        preferences.mFrameHeight = 480;
        preferences.mFps = 5;
        preferences.mPane = USBCameraPreferences.Pane.First;
        // Long.MAX_VALUE is the value the descriptor test prints as auto, and it must survive the
        // round trip unchanged.
        preferences.mControlValues.put("brightness", Long.MAX_VALUE);
        USBCameraPreferences.saveToPreferences(context);
        // Reading back right after the save makes the assertion check values that have gone
        // through the stored form.
        USBCameraPreferences.readFromPreferences(context);
        USBCameraPreferences read = USBCameraPreferences.getPreferencesForCamera(1, 2, "", false);
        assertEquals("YUY2 640x480@5 First " + Long.MAX_VALUE, read.mFormat + " " + read.mFrameWidth + "x"
                + read.mFrameHeight + "@" + read.mFps + " " + read.mPane + " " + read.mControlValues.get("brightness"));
    }
}
