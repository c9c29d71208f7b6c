/*
 * Drives MainActivity under Robolectric through the AppHost helpers. Each test launches the
 * activity and reaches the main menu with a double tap on the camera screen. It then presses menu
 * buttons and checks which fragment AppHost.shown reports, what its views hold, or how the
 * activity reacts to a battery broadcast. launchToMenu and openFromMenu hold the shared steps, and
 * each click is followed by AppHost.settle before anything is checked. checkWebPage serves both
 * web-page tests, and sendBattery feeds crafted ACTION_BATTERY_CHANGED intents to the running
 * activity.
 */
package io.qualetor.otgcamera;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import io.qualetor.otgcamera.fragments.AboutFragment;
import io.qualetor.otgcamera.fragments.IntubateFragment;
import io.qualetor.otgcamera.fragments.MainMenuFragment;
import io.qualetor.otgcamera.fragments.OrdersAndServiceFragment;
import io.qualetor.otgcamera.fragments.PrifFragment;
import io.qualetor.otgcamera.fragments.RecordingListFragment;
import io.qualetor.otgcamera.fragments.SettingsFragment;
import io.qualetor.otgcamera.fragments.TutorialFragment;
import io.qualetor.otgcamera.standin.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 15, 16, 17 and 18: launch, the main menu, About, the web pages and the battery. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * Launch opens on IntubateFragment, as the first test checks, and the double tap is what
     * brings up MainMenuFragment, so every test built on this starts at the menu.
     */
    private MainActivity launchToMenu() throws Exception {
        MainActivity activity = AppHost.launch().get();
        AppHost.doubleTapCameraScreen(activity);
        return activity;
    }

    private void openFromMenu(MainActivity activity, int buttonId) throws Exception {
        // The button is looked up in whatever fragment is shown, so this only works while the menu
        // is on screen; settle lets the fragment change finish before the caller checks it.
        AppHost.shown(activity).getView().findViewById(buttonId).performClick();
        AppHost.settle(activity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launchShowsTheCameraScreenOverTheMenuAndADoubleTapOnACameraGoesBack() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        assertEquals(IntubateFragment.class, AppHost.shown(activity).getClass());
        assertTrue(AppHost.shown(activity).isVisible());
        // Plugging camera 1 and waiting for one frame gives pane 1 a live picture, so the tap
        // below reaches a working camera pane.
        StandInCamera camera = AppHost.plugCamera(controller, 1);
        AppHost.waitForFrames(activity, 1);

        View cameraScreen = AppHost.shown(activity).getView();
        AppHost.touch(activity, cameraScreen.findViewById(R.id.camera_pane1));
        AppHost.settle(activity);
        // A single tap only shows the record bar and keeps the camera screen; it does not leave
        // it.
        assertEquals(View.VISIBLE, cameraScreen.findViewById(R.id.camera_rec_bar).getVisibility());
        assertEquals(IntubateFragment.class, AppHost.shown(activity).getClass());
        Thread.sleep(250); // so that only the next two taps make the double tap
        AppHost.doubleTapCameraScreen(activity);
        assertEquals(MainMenuFragment.class, AppHost.shown(activity).getClass());
        // The camera is unplugged before the activity is torn down, so nothing of this test runs
        // on into the next.
        camera.unplug(activity);
        controller.pause().stop().destroy();
    }

    @Test
    public void eachMenuButtonOpensItsScreen() throws Exception {
        MainActivity activity = launchToMenu();
        // Buttons and screens are parallel arrays: the button at index i must open the screen at
        // index i, so an entry added to one needs its match at the same index in the other.
        int[] buttons = {R.id.main_menu_about, R.id.main_menu_settings, R.id.main_menu_inubate,
                R.id.main_menu_recordings, R.id.main_menu_tutorials, R.id.main_menu_order_and_service,
                R.id.main_menu_prif};
        Class<?>[] screens = {AboutFragment.class, SettingsFragment.class, IntubateFragment.class,
                RecordingListFragment.class, TutorialFragment.class, OrdersAndServiceFragment.class,
                PrifFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            openFromMenu(activity, buttons[i]);
            assertEquals(screens[i], AppHost.shown(activity).getClass());
            // Back from each screen must return to the menu, because the next pass looks its
            // button up in the menu's view.
            activity.onBackPressed();
            AppHost.settle(activity);
            assertEquals(MainMenuFragment.class, AppHost.shown(activity).getClass());
        }
    }

    @Test
    public void theHiddenGestureOnSettingsUnlocksTheKioskChoiceUntilTheMenuShowsAgain() throws Exception {
        MainActivity activity = launchToMenu();
        // KioskMode.mIsChoiceUnlocked is a static flag, so its state is shared with every other
        // test run in the same process.
        AppHost.hiddenGesture(AppHost.shown(activity).getView().findViewById(R.id.main_menu_settings));
        assertTrue(KioskMode.mIsChoiceUnlocked);

        openFromMenu(activity, R.id.main_menu_about);
        activity.onBackPressed();
        AppHost.settle(activity);
        // Coming back to the menu locks the choice again, even though the gesture was made on the
        // menu itself.
        assertFalse(KioskMode.mIsChoiceUnlocked);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainActivity activity = launchToMenu();
        openFromMenu(activity, R.id.main_menu_about);
        TextView version = AppHost.shown(activity).getView().findViewById(R.id.about_version);
        assertTrue(version.getText().toString().contains("1.0.6"));
    }

    private void checkWebPage(int buttonId, int urlId) throws Exception {
        MainActivity activity = launchToMenu();
        openFromMenu(activity, buttonId);
        // Both web screens use the same view id, R.id.web_browser, inside their own fragments.
        WebView web = AppHost.shown(activity).getView().findViewById(R.id.web_browser);
        String url = activity.getString(urlId);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A false result from shouldOverrideUrlLoading lets the WebView load the URL itself, so a
        // path under the page's own address stays in the view, while true for a foreign host keeps
        // it out.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "/more"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
    }

    @Test
    public void tutorialsLoadsItsPageAndItsFilterBlocksAnother() throws Exception {
        checkWebPage(R.id.main_menu_tutorials, R.string.tutorials_url);
    }

    @Test
    public void ordersAndServiceLoadsItsPageAndItsFilterBlocksAnother() throws Exception {
        checkWebPage(R.id.main_menu_order_and_service, R.string.orders_and_service_url);
    }

    private void sendBattery(MainActivity activity, int level, int status) throws Exception {
        // With EXTRA_SCALE fixed at 100, the level passed in is the percentage itself: level 60
        // reads as 60 %.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        AppHost.settle(activity);
    }

    @Test
    public void aLowBatteryWarnsAndTheMenuShowsThePercentage() throws Exception {
        MainActivity activity = launchToMenu();
        TextView warning = activity.findViewById(R.id.main_activity_warning_text);
        // At 60 % and discharging, the menu shows the percentage and no warning.
        sendBattery(activity, 60, BatteryManager.BATTERY_STATUS_DISCHARGING);
        TextView percentage = AppHost.shown(activity).getView().findViewById(R.id.main_menu_battery_percentage_text);
        assertTrue(percentage.getText().toString().contains("60"));
        assertFalse(activity.getString(R.string.battery_warning_test).contentEquals(warning.getText()));

        // 20 % while charging still gives no warning; only a low level together with discharging
        // does, as the next step checks.
        sendBattery(activity, 20, BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(activity.getString(R.string.battery_warning_test).contentEquals(warning.getText()));

        sendBattery(activity, 20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(activity.getString(R.string.battery_warning_test), warning.getText().toString());
        assertEquals(View.VISIBLE, warning.getVisibility());
    }
}
