/*
 * Checks the settings screen's hospital, kiosk mode and system rows on a launched MainActivity,
 * and tests KioskMode and the boot broadcast on their own. openSettings reaches the menu,
 * optionally performs the hidden gesture on the settings button, then opens settings and populates
 * its ListView so that the rows exist as children. row locates a row by the text of the header
 * above it, select sets the kiosk spinner, and lockState reads the lock-task state the activity
 * manager reports. restart destroys the current activity and launches a new one, so saved values
 * must come back from storage.
 */
package io.qualetor.otgcamera;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.qualetor.otgcamera.fragments.IntubateFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 11: the hospital, kiosk mode and system settings rows, and the kiosk rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The menu's settings button, with the hidden gesture first when asked; returns the main list. */
    private ListView openSettings(MainActivity activity, boolean gesture) throws Exception {
        // A fresh launch shows the camera screen, so a double tap is needed first; a menu that is
        // already open is used as it is.
        if (AppHost.shown(activity) instanceof IntubateFragment)
            AppHost.doubleTapCameraScreen(activity);
        View settings = AppHost.shown(activity).getView().findViewById(R.id.main_menu_settings);
        // The gesture must come before the click, on the menu's settings button, for the kiosk
        // choice to be unlocked.
        if (gesture)
            AppHost.hiddenGesture(settings);
        settings.performClick();
        AppHost.settle(activity);
        ListView list = AppHost.shown(activity).getView().findViewById(R.id.settings_main_list);
        // Without populateItems the ListView has no child views under Robolectric, and getChildAt
        // below would return null.
        shadowOf(list).populateItems();
        return list;
    }

    /** The k-th row under the header with the given string. */
    private int row(ListView list, int headerId, int k) {
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(headerId).equals(list.getItemAtPosition(i))) {
                // Rows follow their header directly: a header at position 3 puts row k = 0 at 4
                // and k = 2 at 6.
                return i + 1 + k;
            }
        }
        // A header missing from the list fails the test here rather than through a null row later.
        throw new AssertionError("no header");
    }

    private Spinner kioskSpinner(ListView list) {
        return list.getChildAt(row(list, R.string.settings_kiosk_mode_header, 0)).findViewById(R.id.settings_kiosk_mode_spinner);
    }

    private void select(MainActivity activity, Spinner spinner, KioskMode.KioskLevel level) throws Exception {
        // Spinner positions run one behind the level ordinals: a level with ordinal 2 sits at
        // position 1.
        spinner.setSelection(level.ordinal() - 1);
        // Settled twice, so that work posted during the first settle has also run before the
        // caller checks the result.
        AppHost.settle(activity);
        AppHost.settle(activity);
    }

    private int lockState() {
        return ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    private MainActivity restart(ActivityController<MainActivity> controller) throws Exception {
        // The old activity is fully destroyed first, so the new one can only show what was saved.
        controller.pause().stop().destroy();
        return AppHost.launch().get();
    }

    @Test
    public void hospitalAndUnitAreKeptForTheNextRecording() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        ListView list = openSettings(controller.get(), false);
        // Row 0 under the hospital header holds both the hospital field and the unit field.
        View row = list.getChildAt(row(list, R.string.settings_hospital_header, 0));
        ((EditText) row.findViewById(R.id.settings_hospital_name)).setText("St. Anne");
        ((EditText) row.findViewById(R.id.settings_hospital_unit_name)).setText("ICU 2");

        // The restart shows the typed text was stored, not just kept in the views, and
        // GlobalSettings holds the same values.
        list = openSettings(restart(controller), false);
        row = list.getChildAt(row(list, R.string.settings_hospital_header, 0));
        assertEquals("St. Anne", ((EditText) row.findViewById(R.id.settings_hospital_name)).getText().toString());
        assertEquals("ICU 2", ((EditText) row.findViewById(R.id.settings_hospital_unit_name)).getText().toString());
        assertEquals("St. Anne", GlobalSettings.getString(app, GlobalSettings.Name.Hospital, ""));
        assertEquals("ICU 2", GlobalSettings.getString(app, GlobalSettings.Name.HospitalUnit, ""));
    }

    @Test
    public void kioskLevelChangesOnlyAfterTheGestureAndPinsTheActivity() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        ListView list = openSettings(activity, false);
        Spinner spinner = kioskSpinner(list);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // autostart is the level in force at the start.
        assertEquals(KioskMode.KioskLevel.autostart.ordinal() - 1, spinner.getSelectedItemPosition());
        select(activity, spinner, KioskMode.KioskLevel.lockTask);
        // Without the gesture the selection snaps back to autostart, and no lock task begins.
        assertEquals(KioskMode.KioskLevel.autostart.ordinal() - 1, spinner.getSelectedItemPosition());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState());

        // Back to the menu, where the gesture is made before settings opens again.
        activity.onBackPressed();
        AppHost.settle(activity);
        list = openSettings(activity, true);
        spinner = kioskSpinner(list);
        select(activity, spinner, KioskMode.KioskLevel.lockTask);
        // Choosing lockTask pins the activity at once; going back to autostart releases it.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState());
        select(activity, spinner, KioskMode.KioskLevel.autostart);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState());
        select(activity, spinner, KioskMode.KioskLevel.lockTask);
        select(activity, spinner, KioskMode.KioskLevel.deviceAdmin);
        // deviceAdmin is refused here, with no device owner set, and the spinner returns to the
        // level in force, lockTask.
        assertEquals(KioskMode.KioskLevel.lockTask.ordinal() - 1, spinner.getSelectedItemPosition());

        // The lock state is cleared by hand, so the LOCKED state after restart can only come from
        // the new activity applying the saved level.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        activity = restart(controller);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState());
        spinner = kioskSpinner(openSettings(activity, false));
        // The saved level also shows in the spinner after the restart.
        assertEquals(KioskMode.KioskLevel.lockTask.ordinal() - 1, spinner.getSelectedItemPosition());
    }

    @Test
    public void eachSystemSettingsRowOpensItsScreen() throws Exception {
        ListView list = openSettings(AppHost.launch().get(), false);
        String[] items = app.getResources().getStringArray(R.array.settings_system_items);
        for (int k = 0; k < items.length; k++) {
            int position = row(list, R.string.settings_system_header, k);
            // Each system row, when clicked, starts one activity, which is taken from the queue of
            // started intents.
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            Intent started = shadowOf(app).getNextStartedActivity();
            // Each item is split on ':', and its second part names a class in the
            // com.android.settings package that the started intent must target.
            assertEquals(new ComponentName("com.android.settings", items[k].split(":")[1]), started.getComponent());
        }
    }

    @Test
    public void deviceAdminNeedsDeviceOwnershipAndWhitelistsTheApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // KioskMode is built on a plain Activity here, outside MainActivity, and the static unlock
        // flag is set by hand in place of the gesture.
        KioskMode kioskMode = new KioskMode(activity);
        KioskMode.mIsChoiceUnlocked = true;
        // With no device owner, deviceAdmin is refused and the level stays at autostart.
        assertFalse(kioskMode.setKioskLevel(KioskMode.KioskLevel.deviceAdmin));
        assertEquals(KioskMode.KioskLevel.autostart, kioskMode.getKioskLevel());

        ComponentName admin = new ComponentName(activity, KioskMode.AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the app's admin receiver is the device owner, the same call succeeds.
        shadowOf(dpm).setDeviceOwner(admin);
        assertTrue(kioskMode.setKioskLevel(KioskMode.KioskLevel.deviceAdmin));
        kioskMode.setActivityLock(activity);
        // setActivityLock whitelists exactly this package for lock task and pins the activity.
        assertArrayEquals(new String[]{activity.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState());
    }

    @Test
    public void aLockedChoiceRefusesChangesUnlessTheLevelIsNone() {
        KioskMode kioskMode = new KioskMode(app);
        KioskMode.mIsChoiceUnlocked = false;
        // While the choice is locked, even a change to none is refused.
        assertFalse(kioskMode.setKioskLevel(KioskMode.KioskLevel.none));
        GlobalSettings.putEnum(app, GlobalSettings.Name.KioskLevel, KioskMode.KioskLevel.none);
        // Once the stored level is none, a change goes through despite the lock, and the new level
        // is kept.
        assertTrue(kioskMode.setKioskLevel(KioskMode.KioskLevel.lockTask));
        assertEquals(KioskMode.KioskLevel.lockTask, kioskMode.getKioskLevel());
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostart() {
        GlobalSettings.putEnum(app, GlobalSettings.Name.KioskLevel, KioskMode.KioskLevel.lockTask);
        // With lockTask stored, the boot broadcast starts no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        GlobalSettings.putEnum(app, GlobalSettings.Name.KioskLevel, KioskMode.KioskLevel.autostart);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        // With autostart stored, boot starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
