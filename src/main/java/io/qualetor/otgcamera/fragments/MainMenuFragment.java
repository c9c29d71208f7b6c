/*
 * Runs the main menu: each button opens a new instance of the fragment listed at the same index,
 * and the settings button also watches for a hidden release gesture that sets
 * KioskMode.mIsChoiceUnlocked. The view is inflated with a portrait or landscape theme, and an
 * orientation change detaches and reattaches the fragment so the view is rebuilt with the other
 * theme. Battery updates go to the percentage text and are cached for a rebuilt view, and each
 * return to the menu resets the gesture and the unlock flag.
 */
package io.qualetor.otgcamera.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.qualetor.otgcamera.KioskMode;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

@SuppressLint("ClickableViewAccessibility")
public class MainMenuFragment extends MainActivity.FragmentBase {
    private TextView batteryPercentageText;
    private ImageView batteryIcon;

    /**
     * Last battery values received; the charging state stays null until the first update, which is
     * how onCreateView tells whether there is anything to replay.
     */
    private Boolean cachedChargingState = null;
    private float cachedBatteryPercentage = Float.NaN;

    /**
     * Orientation the current view was built for; null until the first onCreateView, so
     * orientation changes before then rebuild nothing.
     */
    private Boolean cachedIsPortrait = null;

    /**
     * Progress through the settings-button gesture, advanced on each finger release: outside
     * above, then to the right, then below, then to the left of the button.
     */
    private enum LockSequenceState {
        seqNotInitiated,
        seqSlidUp,
        seqSlidRight,
        seqSlidDown,
        seqComplete,
    }

    LockSequenceState lockSequenceState = LockSequenceState.seqNotInitiated;

    /**
     * Parallel to mFragmentClasses: the button at index i opens the class at index i, so both
     * arrays must keep the same order and length.
     */
    private static final int[] mButtonIds = new int[]{
            R.id.main_menu_about,
            R.id.main_menu_settings,
            R.id.main_menu_inubate,
            R.id.main_menu_recordings,
            R.id.main_menu_tutorials,
            R.id.main_menu_order_and_service,
            R.id.main_menu_prif,
    };

    /**
     * Each class is created with newInstance, so it needs an accessible no-argument constructor; a
     * null entry makes its button do nothing.
     */
    private static final Class[] mFragmentClasses = new Class[]{
            AboutFragment.class,
            SettingsFragment.class,
            IntubateFragment.class,
            RecordingListFragment.class,
            TutorialFragment.class,
            OrdersAndServiceFragment.class,
            PrifFragment.class,
    };

    @Override
    public void onFragmentBecameVisible() {
        super.onFragmentBecameVisible();

        // Returning to the menu relocks unconditionally: the gesture starts over and the unlock
        // flag is cleared.
        lockSequenceState = LockSequenceState.seqNotInitiated;
        KioskMode.mIsChoiceUnlocked = false;

        // Compares the current orientation with the one the view was built for and rebuilds only
        // if they differ.
        if (cachedIsPortrait != null) {
            onOrientationChanged(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        cachedIsPortrait = isPortrait;

        Context themeContext = new ContextThemeWrapper(getActivity(),
                isPortrait ? R.style.MainMenu_Portrait : R.style.MainMenu_Landscape);

        View rootView = inflater.cloneInContext(themeContext).inflate(R.layout.fragment_main_menu, container, false);

        batteryIcon = rootView.findViewById(R.id.main_menu_battery_image_view);
        batteryPercentageText = rootView.findViewById(R.id.main_menu_battery_percentage_text);

        for (int i = 0; i < mButtonIds.length; i++) {
            ImageButton imageButton = rootView.findViewById(mButtonIds[i]);
            final int idx = i;
            // The click resets the gesture state but leaves KioskMode.mIsChoiceUnlocked as it is;
            // instantiation failures are ignored and nothing opens.
            View.OnClickListener clickListener = v -> {
                Class fragmentClass = mFragmentClasses[idx];
                if (fragmentClass == null)
                    return;
                try {
                    lockSequenceState = LockSequenceState.seqNotInitiated;
                    pushFragment((MainActivity.FragmentBase) fragmentClass.newInstance());
                } catch (java.lang.InstantiationException |
                        IllegalAccessException ignored) {
                }
            };
            // The same listener also goes on the button's parent, so a tap in the parent area
            // outside the button opens the fragment too.
            imageButton.setOnClickListener(clickListener);
            ((ViewGroup)imageButton.getParent()).setOnClickListener(clickListener);

            // Special handling for lock sequence on the settings button.
            if (mButtonIds[i] == R.id.main_menu_settings) {
                imageButton.setOnTouchListener((view, event) -> {
                    // Once the gesture is complete, touches pass straight through without touching
                    // the flag, so the unlock stays set until a click or a revisit resets the
                    // state.
                    if (lockSequenceState == LockSequenceState.seqComplete) {
                        return false;
                    }

                    boolean touchPointIsOutsideHorizontally = false;
                    boolean touchPointIsOutsideVertically = false;

                    // Only finger releases count; where the finger was lifted relative to the
                    // button decides the step.
                    if ((event.getActionMasked() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        float eventX = event.getX();
                        float eventY = event.getY();

                        // Reduce each coordinate to -1 (before), 0 (inside) or 1 (after) the button.
                        if (eventX < 0) {
                            touchPointIsOutsideHorizontally = true;
                            eventX = -1;
                        } else if (eventX >= imageButton.getWidth()) {
                            touchPointIsOutsideHorizontally = true;
                            eventX = 1;
                        } else {
                            eventX = 0;
                        }

                        if (eventY < 0) {
                            touchPointIsOutsideVertically = true;
                            eventY = -1;
                        } else if (eventY >= imageButton.getHeight()) {
                            touchPointIsOutsideVertically = true;
                            eventY = 1;
                        } else {
                            eventY = 0;
                        }

                        // A release diagonally outside, beyond a corner of the button, breaks the
                        // gesture.
                        if (touchPointIsOutsideHorizontally && touchPointIsOutsideVertically) {
                            lockSequenceState = LockSequenceState.seqNotInitiated;
                        } else {
                            // Each step needs the release on the next side in order, and any other
                            // release falls back to the start; for example releases above, right,
                            // below and left give seqSlidUp, seqSlidRight, seqSlidDown and
                            // seqComplete.
                            switch (lockSequenceState) {
                                case seqNotInitiated:
                                    break;

                                case seqSlidUp:
                                    lockSequenceState = eventX > 0 ? LockSequenceState.seqSlidRight : LockSequenceState.seqNotInitiated;
                                    break;

                                case seqSlidRight:
                                    lockSequenceState = eventY > 0 ? LockSequenceState.seqSlidDown : LockSequenceState.seqNotInitiated;
                                    break;

                                case seqSlidDown:
                                    lockSequenceState = eventX < 0 ? LockSequenceState.seqComplete : LockSequenceState.seqNotInitiated;
                                    break;

                                case seqComplete:
                                    lockSequenceState = touchPointIsOutsideHorizontally || touchPointIsOutsideVertically ? LockSequenceState.seqNotInitiated : lockSequenceState;
                                    break;
                            }

                            // A release above the button (re)starts the gesture, also right after
                            // a failed step, so a new attempt needs no extra release.
                            if (lockSequenceState == LockSequenceState.seqNotInitiated && eventY < 0) {
                                lockSequenceState = LockSequenceState.seqSlidUp;
                            }
                        }

                    }

                    KioskMode.mIsChoiceUnlocked = (lockSequenceState == LockSequenceState.seqComplete);

                    // Returning false leaves the touch unconsumed so the button's normal press and
                    // click handling still run.
                    return false;
                });
            }
        }

        if (cachedChargingState != null && cachedBatteryPercentage != Float.NaN) {
            onBatteryStatusUpdate(cachedChargingState, cachedBatteryPercentage);
        }

        return rootView;
    }

    @Override
    public void onBatteryStatusUpdate(boolean isCharging, float batteryPercentage) {
        // Formats the percentage through the string resource and caches both values so a rebuilt
        // view can show them again.
        batteryPercentageText.setText(MainActivity.getSharedMainActivity()
                .getString(R.string.main_menu_battery_percentage_text, batteryPercentage));
        cachedChargingState = isCharging;
        cachedBatteryPercentage = batteryPercentage;
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        if (cachedIsPortrait != null && !cachedIsPortrait.equals(isPortrait)) {
            cachedIsPortrait = isPortrait;
            // Detaching and reattaching destroys and recreates the view, so onCreateView runs
            // again with the new theme; commitAllowingStateLoss lets this happen even after the
            // activity has saved its state.
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }
}
