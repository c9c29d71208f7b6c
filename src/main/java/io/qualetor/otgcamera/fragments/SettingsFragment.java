/*
 * Builds the settings screen: a fragment whose toolbar sits above a stack of child fragments, with
 * a main list and a per-camera panel. The main list holds camera rows, hospital name fields, kiosk
 * level, cloud sync provider and system shortcuts. The camera panel holds a preview, pane choice,
 * frame format and video controls. SettingsSubfragment inflates a layout and hands the view to
 * onSubfragmentCreateView, which fills a SettingsListAdapter whose rows are header strings or
 * CustomItem wrappers that pass view setup and clicks to CustomItemHandler objects. Camera list
 * updates are merged only between onStart and onStop. Camera hardware work goes on the camera
 * operation queue and UI changes return through runOnUiThread.
 */
package io.qualetor.otgcamera.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.KioskMode;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.cloudsync.CloudSync;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Overrides the FragmentBase hooks for camera list updates, back presses, orientation and
 * visibility. The camera panel fields are declared further down, next to popCameraSubfragment, and
 * are shared by the listeners, resetCamera and onCameraListUpdated; a non-null mCameraSubfragment
 * is what marks the panel as open.
 */
public class SettingsFragment extends MainActivity.FragmentBase {
    // Main foreground activity
    private MainActivity mMainActivity;
    /**
     * Created anew in each onCreateView from the shared main activity; the kiosk row reads its
     * level on every bind and changes it from the spinner.
     */
    private KioskMode mKioskMode;

    // Set to true between onStart() and onStop()
    // We don't want to process camera updates while we're not in foreground
    private boolean mIsActive;

    // Main settings list
    private SettingsListAdapter mMainSettingsAdapter;
    /**
     * Adapter row just below the camera header. Camera rows are inserted at this index plus their
     * position in mCameras, so it holds only while nothing above the camera rows is added or
     * removed. With the build order in onSubfragmentCreateView the header is row 0, so this is 1.
     */
    private int mCameraListStartIndex;

    // Cloud settings state
    CloudSync.Provider mCurrentProvider = null;
    /**
     * Set back to null whenever creating a provider instance fails, so a failed provider shows as
     * spinner position 0 and is stored as null.
     */
    CloudSync.ProviderType mCurrentProviderType = null;
    // This number is incremented every time authorization flow starts
    // When auth flow completes, this number is compared to the number on the stack
    // If the numbers are different, we ignore completion
    int mAuthCallbackCounter = 0;

    // List of cameras
    private ArrayList<UVCDevice> mCameras;

    // Toolbar
    private Toolbar mToolbar;

    // Subfragment stack
    private FragmentManager mNestedFragmentManager;

    // Callback to populate list of selectable Kiosk Modes
    SettingsListAdapter.CustomItemHandler<Object> mKioskModeLevelHandler =
            new SettingsListAdapter.CustomItemHandler<Object>() {

                // Rebuilds the spinner adapter on every bind. Its three entries stand for the
                // kiosk levels after 'none', so spinner position p is KioskLevel ordinal p + 1;
                // level 'none' has no entry and shows a text view in place of the spinner.
                @Override
                public void setupItemView(View itemView, Object item) {
                    String[] stringArray = {
                            getString(R.string.kiosk_mode_level_device_admin),
                            getString(R.string.kiosk_mode_level_lock_task),
                            getString(R.string.kiosk_mode_level_autostart),
                    };
                    Spinner spinner = itemView.findViewById(R.id.settings_kiosk_mode_spinner);
                    // Create an ArrayAdapter using the string array and a default spinner layout
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(itemView.getContext(),
                            R.layout.settings_spinner_item, R.id.settings_spinner_text,
                            stringArray);
                    // Apply the adapter to the spinner
                    spinner.setAdapter(adapter);

                    // In the 'none' case no listener is attached, so the level can't be changed
                    // from this row.
                    TextView textView = itemView.findViewById(R.id.settings_kiosk_mode_none_text);
                    KioskMode.KioskLevel level = mKioskMode.getKioskLevel();
                    if (level == KioskMode.KioskLevel.none) {
                        spinner.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        spinner.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                        // Position is ordinal minus one because the list has no entry for 'none';
                        // a level with ordinal 2 selects the second entry, position 1.
                        int position = level.ordinal() - 1;
                        spinner.setSelection(position);

                        // The selection is set above before this listener is attached. If the
                        // spinner later reports that same selection, the equality check below
                        // makes it a no-op.
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                KioskMode.KioskLevel oldLevel = mKioskMode.getKioskLevel();
                                // Inverse of the mapping above: position 0 gives the level with
                                // ordinal 1.
                                KioskMode.KioskLevel newLevel = KioskMode.KioskLevel.values()[position + 1]; // skip 'none'
                                if (newLevel == oldLevel) {
                                    return;
                                }
                                // Only a level that setKioskLevel accepts is saved and applied; on
                                // false the spinner is moved back to the old level's position.
                                // That nested selection event then sees newLevel equal to the
                                // current level and returns early.
                                if (mKioskMode.setKioskLevel(newLevel)) {
                                    // TODO: only save level if it was initiated by the user
                                    mKioskMode.saveKioskLevelToPreferences();
                                    // Saved first, then the activity lock is reapplied to the main
                                    // activity with the new level.
                                    mKioskMode.setActivityLock(mMainActivity);
                                } else {
                                    spinner.setSelection(oldLevel.ordinal() - 1);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                }
            };

    // Callback to populate item View for entering hospital (or company) name and department
    SettingsListAdapter.CustomItemHandler<Object> mHospitalNameHandler =
            new SettingsListAdapter.CustomItemHandler<Object>() {

                @Override
                public void setupItemView(View itemView, Object item) {
                    // Both fields are filled from GlobalSettings on every bind. Text watchers are
                    // attached only once per item view, using a tag keyed by the hospital name
                    // view id as the marker.
                    EditText hospitalNameTextView = itemView.findViewById(R.id.settings_hospital_name);
                    EditText hospitalUnitNameTextView = itemView.findViewById(R.id.settings_hospital_unit_name);

                    // On a fresh view setText runs before any watcher exists, so the initial fill
                    // writes nothing back. On a reused view the attached watchers fire and store
                    // the same text again.
                    hospitalNameTextView.setText(
                            GlobalSettings.getString(getContext(), GlobalSettings.Name.Hospital, ""));
                    hospitalUnitNameTextView.setText(
                            GlobalSettings.getString(getContext(), GlobalSettings.Name.HospitalUnit, ""));

                    // Text watchers are already attached to a reused item view
                    if (itemView.getTag(R.id.settings_hospital_name) != null) {
                        return;
                    }

                    hospitalNameTextView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Each edit writes the full current text straight to GlobalSettings;
                            // clearing the field stores an empty string.
                            GlobalSettings.putString(getContext(),
                                    GlobalSettings.Name.Hospital, s.toString());
                        }
                    });

                    hospitalUnitNameTextView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            GlobalSettings.putString(getContext(),
                                    GlobalSettings.Name.HospitalUnit, s.toString());
                        }
                    });

                    // Any non-null tag marks the watchers as attached; its value is never read.
                    itemView.setTag(R.id.settings_hospital_name, new Object());
                }
            };

    // Callback to populate "cloud sync credentials" item View
    SettingsListAdapter.CustomItemHandler<Object> mCloudSyncHandler =
            new SettingsListAdapter.CustomItemHandler<Object>() {

                // Sets up visibility of controls based on provider selected
                final void updateControls(View itemView, @Nullable CloudSync.CloudSyncError error) {
                    // Maps a credentials state to the button, progress bar and tooltip. null means
                    // no provider is chosen, so all three are hidden. success shows an enabled
                    // Sign out button. asyncOperationStarted shows a disabled Sign in button with
                    // the progress bar. Any other error shows an enabled Sign in button and the
                    // tooltip.
                    Button signInOut = itemView.findViewById(R.id.settings_sync_sign_in_out);
                    ProgressBar signInProgress = itemView.findViewById(R.id.settings_sync_sign_in_progress);
                    TextView signInDescription = itemView.findViewById(R.id.settings_sync_sign_in_tooltip);
                    if (error == null) {
                        signInOut.setVisibility(View.GONE);
                        signInProgress.setVisibility(View.GONE);
                        signInDescription.setVisibility(View.GONE);
                    } else {
                        switch (error) {
                            case success:
                                signInOut.setVisibility(View.VISIBLE);
                                signInOut.setEnabled(true);
                                signInOut.setText(R.string.settings_cloud_sync_sign_out);
                                signInProgress.setVisibility(View.GONE);
                                signInDescription.setVisibility(View.GONE);
                                break;
                            case asyncOperationStarted:
                                signInOut.setVisibility(View.VISIBLE);
                                signInOut.setEnabled(false);
                                signInOut.setText(R.string.settings_cloud_sync_sign_in);
                                signInProgress.setVisibility(View.VISIBLE);
                                signInDescription.setVisibility(View.GONE);
                                break;
                            default:
                                signInOut.setVisibility(View.VISIBLE);
                                signInOut.setEnabled(true);
                                signInOut.setText(R.string.settings_cloud_sync_sign_in);
                                signInProgress.setVisibility(View.GONE);
                                signInDescription.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }

                @Override
                public void setupItemView(View itemView, Object item) {
                    // Create list of cloud providers
                    String[] service_descriptions = CloudSync.getProviderDescriptions(getContext());
                    // Entries are 'none' followed by the provider descriptions, so entry i + 1
                    // stands for ProviderType.values()[i]. The descriptions have to come in
                    // ProviderType ordinal order for the selection mapping below to hold.
                    ArrayList<String> providers = new ArrayList<>();
                    providers.add(getString(R.string.settings_cloud_sync_none));
                    providers.addAll(Arrays.asList(service_descriptions));

                    Spinner serviceSpinner = itemView.findViewById(R.id.settings_sync_provider);
                    Button signInOut = itemView.findViewById(R.id.settings_sync_sign_in_out);

                    // Listen for changes in provider selection
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(itemView.getContext(),
                            R.layout.settings_spinner_item, R.id.settings_spinner_text,
                            providers);

                    // Apply the adapter to the spinner
                    serviceSpinner.setAdapter(adapter);

                    // Reread from preferences on every bind so the spinner shows the saved choice;
                    // a missing preference gives null, meaning none.
                    mCurrentProviderType = GlobalSettings.getEnum(getContext(), GlobalSettings.Name.SyncProvider,
                            CloudSync.ProviderType.class, null);

                    // The provider instance is created here only while the field is still null.
                    // Later binds keep the existing instance and only re-read the type.
                    if (mCurrentProvider == null && mCurrentProviderType != null) {
                        // Reclaim credentials on startup
                        mCurrentProvider = CloudSync.createProviderInstance(getContext(), mCurrentProviderType);

                        // If credentials configuration failed for some reason, forget about provider type
                        if (mCurrentProvider == null) {
                            mCurrentProviderType = null;
                        }
                    }

                    // For example, the type with ordinal 0 sits at spinner position 1, and null
                    // maps to position 0.
                    int selectedPosition = (mCurrentProviderType == null) ? 0 : mCurrentProviderType.ordinal() + 1;
                    serviceSpinner.setSelection(selectedPosition);

                    // The provider's saved-credentials check sets the starting button state; with
                    // no provider the null result hides the sign-in controls.
                    CloudSync.CloudSyncError error = (mCurrentProvider != null) ?
                            mCurrentProvider.checkSavedCredentials() : null;
                    updateControls(itemView, error);

                    // Every selection event, including one for the position set just above, calls
                    // createProviderInstance again for the chosen type. The comparisons below
                    // decide whether anything is saved or passed on.
                    serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Update list of cloud accounts based on provider selected
                            Object oldProviderType = mCurrentProviderType;
                            CloudSync.Provider oldProvider = mCurrentProvider;
                            // Position 0 means none and passes a null type to
                            // createProviderInstance; position p means ProviderType.values()[p -
                            // 1].
                            mCurrentProviderType = (position == 0) ? null : CloudSync.ProviderType.values()[position - 1];
                            mCurrentProvider = CloudSync.createProviderInstance(getContext(), mCurrentProviderType);

                            // If provider configuration failed for some reason, don't allow it to be selectable
                            if (mCurrentProvider == null) {
                                mCurrentProviderType = null;
                            }

                            // Enum constants compare by identity. Only a real type change
                            // refreshes the controls and stores the choice, and a failed creation
                            // is stored as null.
                            if (oldProviderType != mCurrentProviderType) {
                                updateControls(itemView, (mCurrentProvider != null) ?
                                        mCurrentProvider.checkSavedCredentials() : null);
                                // Save provider selection in preferences
                                GlobalSettings.putEnum(getContext(), GlobalSettings.Name.SyncProvider,
                                        mCurrentProviderType);
                            }

                            // Compared by object identity, so any new provider object, or null
                            // when none is chosen, is handed to the main activity's
                            // enableCloudSync.
                            if (oldProvider != mCurrentProvider) {
                                MainActivity.enableCloudSync(mMainActivity, mCurrentProvider);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // One button serves both actions. It signs out when saved credentials check as
                    // success and starts sign-in when they report userAuthorizationRequired; any
                    // other state ignores the click, as does having no provider.
                    signInOut.setOnClickListener(v -> {
                        if (mCurrentProvider == null) {
                            return;
                        }

                        CloudSync.CloudSyncError credentialsError = mCurrentProvider.checkSavedCredentials();
                        switch (credentialsError) {
                            case success:
                                mCurrentProvider.signOut();
                                // After sign-out the controls are set straight to the
                                // needs-authorization state instead of asking the provider again.
                                updateControls(itemView, CloudSync.CloudSyncError.userAuthorizationRequired);
                                break;
                            case userAuthorizationRequired:
                                // Each sign-in attempt takes the next counter value, and its
                                // callbacks capture it. The success and error callbacks compare it
                                // with the field, so only the latest attempt touches the UI. For
                                // example, if a second attempt takes 2, late callbacks from
                                // attempt 1 return early.
                                int counter = ++mAuthCallbackCounter;
                                mCurrentProvider.signIn(new CloudSync.AuthCallback() {
                                    @Override
                                    public void startOAuth2(String url, String state) {
                                        // Launch OAuth2Fragment. Its callback will execute onAuthResult()
                                        OAuth2Fragment oauth2fragment = new OAuth2Fragment();
                                        // The fragment title includes the provider name. The url
                                        // and state come from the provider, and the result bundle
                                        // comes back through IAuth.
                                        oauth2fragment.setAuthParameters(
                                                getString(R.string.settings_cloud_sync_sign_in_fragment_title,
                                                        mCurrentProvider.getProviderName()),
                                                url, state, new OAuth2Fragment.IAuth() {
                                                    @Override
                                                    public void onAuthResult(Bundle results) {
                                                        // Only when runThisAuthCallback returns true is the
                                                        // bundle passed to the main activity to authorize
                                                        // the provider current at that moment.
                                                        if (runThisAuthCallback()) {
                                                            MainActivity.authorizeCloudApp(mMainActivity, mCurrentProvider, results);
                                                        }
                                                    }
                                                }
                                        );
                                        // Push Fragment
                                        pushFragment(oauth2fragment);
                                    }

                                    @Override
                                    public void onAuthSuccess() {
                                        // View updates and the counter check are posted with
                                        // runOnUiThread, so they run on the UI thread whatever
                                        // thread delivers the callback.
                                        runOnUiThread(() -> {
                                            if (counter != mAuthCallbackCounter) {
                                                // Another auth flow has been started
                                                return;
                                            }
                                            updateControls(itemView, CloudSync.CloudSyncError.success);
                                        });
                                    }

                                    @Override
                                    public void onAuthError(CloudSync.CloudSyncError e) {
                                        // On a current attempt the controls return to the Sign in
                                        // state and a one-button error dialog is shown.
                                        runOnUiThread(() -> {
                                            // Ignore errors if auth callback has already been superseded
                                            if (counter != mAuthCallbackCounter) {
                                                return;
                                            }
                                            updateControls(itemView, CloudSync.CloudSyncError.userAuthorizationRequired);
                                            // TODO: show a more user-friendly error alert
                                            new AlertDialog.Builder(getContext())
                                                    .setMessage(R.string.settings_cloud_sync_error)
                                                    // Add action buttons
                                                    .setPositiveButton(R.string.general_ok, (dialog, id) -> {
                                                        dialog.cancel();
                                                    })
                                                    .show();
                                        });
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    });
                }
            };

    // Returns human-readable name for a camera
    // Tries to get product name first, then manufacturer, and finally falls back to VIDPID string
    private static String getCameraHumanReadableName(Context context, UVCDevice camera) {
        // An empty string counts as missing, so a camera with product name "" falls through to the
        // manufacturer name.
        if (camera.productName != null && !camera.productName.isEmpty()) {
            return camera.productName;
        }
        if (camera.manufacturerName != null && !camera.manufacturerName.isEmpty()) {
            return camera.manufacturerName;
        }
        // The last fallback formats settings_camera_vidpid with the vid and pid as arguments.
        return context.getString(R.string.settings_camera_vidpid, camera.vid, camera.pid);
    }

    // Callback to populate item controls with the descriptive text
    SettingsListAdapter.CustomItemHandler<UVCDevice> mCameraItemHandler =
            new SettingsListAdapter.CustomItemHandler<UVCDevice>() {

                @Override
                public void setupItemView(View itemView, UVCDevice item) {
                    // The subtitle is built in two steps: first the VID/PID string, then
                    // settings_camera_subtitle combining it with the serial number. The
                    // settings_camera_na string stands in when the serial is null or empty.
                    String subtitle = getContext().getString(R.string.settings_camera_vidpid, item.vid, item.pid);
                    String name = getCameraHumanReadableName(getContext(), item);
                    String serialNumber = item.serialNumber;
                    if (serialNumber == null || serialNumber.isEmpty()) {
                        serialNumber = getContext().getString(R.string.settings_camera_na);
                    }
                    subtitle = getContext().getString(R.string.settings_camera_subtitle,
                            subtitle, serialNumber);

                    TextView textView = itemView.findViewById(R.id.settings_main_list_item_camera_name);
                    textView.setText(name);

                    textView = itemView.findViewById(R.id.settings_main_list_item_camera_subtitle);
                    textView.setText(subtitle);
                }

                @Override
                public void onClicked(UVCDevice item) {
                    // Opens this camera's settings panel. launchCameraSubfragment ignores the tap
                    // while a panel is already open or when the device has no usbCamera.
                    launchCameraSubfragment(item);
                }
            };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The extra back button is shown only in landscape; the toolbar navigation icon, set in
        // onCreateView, does the same job in both orientations. Orientations other than these two
        // leave it unchanged, and it is null until onCreateView has run.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rightBackBtn != null) {
                rightBackBtn.setVisibility(View.VISIBLE);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rightBackBtn != null) {
                rightBackBtn.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The activity comes from MainActivity's static accessor. The active flag starts false
        // until onStart, so camera updates are ignored before then.
        mMainActivity = MainActivity.getSharedMainActivity();
        mIsActive = false;
        mKioskMode = new KioskMode(mMainActivity);
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        // The main list panel is added with no back-stack entry, so popBackStack never removes it.
        // Camera panels are added on top under the "camera" entry.
        SettingsSubfragment mainSettingsFragment = new SettingsSubfragment();
        mainSettingsFragment.initializeSubfragment(this, R.layout.fragment_settings_main);
        mNestedFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = mNestedFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.settings_frame, mainSettingsFragment);
        fragmentTransaction.commit();

        // Starts empty to match the fresh adapter built when the main panel inflates;
        // onCameraListUpdated fills both together.
        mCameras = new ArrayList<>();
        mToolbar = root.findViewById(R.id.settings_toolbar);
        mToolbar.setTitle(R.string.settings_toolbar_title);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.settings_text_foreground));

        mToolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        rightBackBtn = root.findViewById(R.id.rightBackBtn);
        SettingsFragment self = this;
        // Both back controls act alike: close the camera panel if one is open, otherwise pop this
        // whole fragment through popFragment.
        rightBackBtn.setOnClickListener((View v) -> {
            if (self.mCameraSubfragment != null) {
                self.popCameraSubfragment();
            } else {
                self.popFragment();
            }
        });
        mToolbar.setNavigationOnClickListener((View v) -> {
            if (self.mCameraSubfragment != null) {
                self.popCameraSubfragment();
            } else {
                self.popFragment();
            }
        });

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Forces every visible row to rebind. Each handler rereads its state on bind, including
        // the kiosk level, the GlobalSettings strings and the sync provider. The adapter is null
        // until the main panel's view has been created.
        if (mMainSettingsAdapter != null) {
            mMainSettingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds one camera video control to a row with an Auto checkbox and a seekbar. The seekbar
     * counts steps of getRes up from getMinValue, so progress p means min + p * res, and a current
     * value of Long.MAX_VALUE marks auto mode. Changes are applied on the camera operation queue
     * and saved into the camera's preferences, then the callback runs on the UI thread.
     */
    static class ControlHandler extends SettingsListAdapter.CustomItemHandler<USBCamera.VideoControl> {
        USBCameraPreferences mPreferences;
        Runnable mOnPreferencesUpdated;

        public ControlHandler(USBCameraPreferences preferences, Runnable runnable) {
            mPreferences = preferences;
            mOnPreferencesUpdated = runnable;
        }

        private void updateValue(USBCamera.VideoControl item, CheckBox checkBox, SeekBar seekBar) {
            // In auto mode the seekbar is disabled and parked at the default value; otherwise it
            // is enabled and shows the current value. Example: min 0, res 10, current 250 gives
            // progress 25, with the division truncating any remainder.
            long currentValue = item.getCurrent();
            if (currentValue == Long.MAX_VALUE) {
                // Auto is selected
                checkBox.setChecked(true);
                seekBar.setEnabled(false);
                currentValue = item.getDefault();
                seekBar.setProgress((int) ((currentValue - item.getMinValue()) / item.getRes()));
            } else {
                checkBox.setChecked(false);
                seekBar.setEnabled(true);
                seekBar.setProgress((int) ((currentValue - item.getMinValue()) / item.getRes()));
            }
        }

        @Override
        public void setupItemView(View itemView, USBCamera.VideoControl item) {
            TextView nameView = itemView.findViewById(R.id.settings_camera_value_editor_title);
            nameView.setText(item.getTextDescription(itemView.getContext()));
            CheckBox checkBox = itemView.findViewById(R.id.settings_camera_value_editor_auto);
            SeekBar seekBar = itemView.findViewById(R.id.settings_camera_value_editor_seekbar);
            // The number of steps is (max - min) / res; for example, min -64, max 64, res 1 gives
            // a maximum of 128.
            seekBar.setMax((int) ((item.getMaxValue() - item.getMinValue()) / item.getRes()));
            // updateValue runs before this bind's listeners are set, so its setChecked and
            // setProgress do not reach this item's new listeners.
            updateValue(item, checkBox, seekBar);
            ControlHandler self = this;

            checkBox.setOnCheckedChangeListener((CompoundButton v, boolean isChecked) -> {
                        postOnCameraOperationQueue(() -> {
                            // The wanted auto state is compared with the control's live state on
                            // the queue, so a check event that already matches the camera changes
                            // nothing.
                            if (isChecked != (item.getCurrent() == Long.MAX_VALUE)) {
                                item.setAutoMode(isChecked);
                                // The UI refresh and the callback are posted back only after the
                                // camera and preferences have been updated.
                                item.saveToPreferences(self.mPreferences);
                                runOnUiThread(() -> {
                                    updateValue(item, checkBox, seekBar);
                                    self.mOnPreferencesUpdated.run();
                                });
                            }
                        });
                    });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags write to the camera; setProgress from updateValue reports
                    // fromUser false and is ignored.
                    if (!fromUser) {
                        return;
                    }
                    postOnCameraOperationQueue(() -> {
                        // Progress is turned back into a control value; for example, min 0, res
                        // 10, progress 25 sets 250. Every drag step queues its own write.
                        item.setCurrent(item.getMinValue() + progress * item.getRes());
                        item.saveToPreferences(self.mPreferences);
                        runOnUiThread(self.mOnPreferencesUpdated);
                    } );
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    // Initializes view for selecting the video pane
    private static class VideoPaneHandler extends SettingsListAdapter.CustomItemHandler<UVCDevice> {
        USBCameraPreferences mPreferences;
        Runnable mOnPreferencesUpdated;

        public VideoPaneHandler(USBCameraPreferences preferences, Runnable runnable) {
            mPreferences = preferences;
            mOnPreferencesUpdated = runnable;
        }

        @Override
        public void setupItemView(View itemView, UVCDevice item) {
            // Spinner positions map directly to USBCameraPreferences.Pane ordinals, so these three
            // strings must stay in Pane declaration order.
            Spinner spinner = itemView.findViewById(R.id.settings_camera_pane_spinner);
            String[] stringArray = new String[] {
                    itemView.getContext().getString(R.string.settings_pane_auto),
                    itemView.getContext().getString(R.string.settings_pane_first),
                    itemView.getContext().getString(R.string.settings_pane_second),
            };

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<String> adapter = new ArrayAdapter<>(itemView.getContext(),
                    R.layout.settings_spinner_item, R.id.settings_spinner_text,
                    stringArray);

            // Apply the adapter to the spinner
            spinner.setAdapter(adapter);

            spinner.setSelection(mPreferences.mPane.ordinal());

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    USBCameraPreferences.Pane oldPane = mPreferences.mPane;
                    // The pane is written only into the shared preferences object. The callback,
                    // which persists it, runs only on a real change, which also filters out the
                    // event for the initial selection.
                    mPreferences.mPane = USBCameraPreferences.Pane.values()[position];
                    if (mPreferences.mPane != oldPane) {
                        mOnPreferencesUpdated.run();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private static class CameraFrameFormat {
        /**
         * Pairs a camera with its preferences and with the frame data formats read once, when the
         * object is built, from the camera's streaming interface. initialized stays false until
         * the first bind of the format row has run the update callback.
         */
        CameraFrameFormat(UVCDevice camera, USBCameraPreferences preferences) {
            this.camera = camera;
            this.preferences = preferences;
            this.frameDataFormats = camera.usbCamera.getFrameDataFormatList(camera.streamingInterface);
            this.initialized = false;
        }

        UVCDevice camera;
        USBCameraPreferences preferences;
        USBCamera.FrameDataFormat[] frameDataFormats;
        boolean initialized;
    }

    /**
     * Drives three linked spinners: data format, then resolution within that format, then frame
     * rate within that resolution. initialize folds the camera's formats into per-format size
     * lists and brings the preferences in line with what the camera offers. Each spinner change
     * narrows the next spinner, writes the choice into the preferences and runs the callback,
     * which onSubfragmentCreateView sets to resetCamera.
     */
    private static class CameraFrameFormatHandler extends SettingsListAdapter.CustomItemHandler<CameraFrameFormat> {
        // Class to abstract frame format information
        private static class CompactFrameFormat {
            /**
             * One resolution together with every frame rate listed for it, in the camera's order.
             */
            public int width;
            public int height;
            public ArrayList<Integer> fpsList;
        }

        private static class CompactFrameDataFormat {
            /**
             * Data format name and its resolutions, in the order the camera lists them.
             */
            public String frameDataFormat;
            public ArrayList<CompactFrameFormat> frameFormats;
        }

        // List of encapsulated unique data formats
        private ArrayList<CompactFrameDataFormat> mCompactFrameDataFormats;

        // Selected format
        private CompactFrameDataFormat mCurrentFrameDataFormatSelection = null;
        /**
         * Both selections point into mCompactFrameDataFormats, so the identity comparisons and
         * indexOf lookups below find them.
         */
        private CompactFrameFormat mCurrentFrameFormatSelection = null;

        // Camera preferences
        USBCameraPreferences mPreferences;

        // Listener callback for when data is updated
        Runnable mOnPreferencesUpdated;

        // Spinners associated with the line items
        private Spinner mDataFormatSpinner;
        /**
         * Fetched again from the item view on each bind; the listeners use whichever spinners were
         * bound last.
         */
        private Spinner mFrameSizeSpinner;
        private Spinner mFPSSpinner;

        public CameraFrameFormatHandler(Runnable runnable) {
            // Preferences are not passed here; each bind takes them from the CameraFrameFormat
            // item.
            mOnPreferencesUpdated = runnable;
        }

        private void initialize(CameraFrameFormat item) {
            // Each call rebuilds every list and selection from the item and the current
            // preferences.
            mPreferences = item.preferences;
            USBCamera.FrameDataFormat[] formatList = item.frameDataFormats;

            // Clear out previous selections
            mCurrentFrameDataFormatSelection = null;
            mCurrentFrameFormatSelection = null;

            // Select frame data format (either by existing selection, or use MJPEG if available, or if
            // not use first available)
            USBCamera.FrameDataFormat defaultFrameDataFormat = null;
            USBCamera.FrameDataFormat mjpegFrameDataFormat = null;

            for (USBCamera.FrameDataFormat format : formatList) {
                if (format.dataFormat.equals(mPreferences.mFormat)) {
                    defaultFrameDataFormat = format;
                } else if (format.dataFormat.equals("MJPEG")) {
                    mjpegFrameDataFormat = format;
                }
            }

            if (defaultFrameDataFormat == null) {
                if (mjpegFrameDataFormat != null) {
                    defaultFrameDataFormat = mjpegFrameDataFormat;
                } else {
                    defaultFrameDataFormat = formatList[0];
                }
            }

            mCompactFrameDataFormats = new ArrayList<>();

            // Generate compact format list
            for (USBCamera.FrameDataFormat format : formatList) {
                CompactFrameDataFormat compactFrameDataFormat = new CompactFrameDataFormat();
                compactFrameDataFormat.frameDataFormat = format.dataFormat;
                compactFrameDataFormat.frameFormats = new ArrayList<>();
                CompactFrameFormat lastFrameFormat = null;
                // Consecutive frame formats with the same width and height merge into one size
                // entry whose fps list collects their rates. Only neighbours merge, so a size that
                // appears again later becomes a second entry. Example: 640x480@30, 640x480@15,
                // 1280x720@30 gives 640x480 [30, 15] and 1280x720 [30].
                for (USBCamera.FrameFormat frameFormat : format.frameFormats) {
                    if (lastFrameFormat == null ||
                            frameFormat.getWidth() != lastFrameFormat.width ||
                            frameFormat.getHeight() != lastFrameFormat.height) {
                        // Got a new size
                        lastFrameFormat = new CompactFrameFormat();
                        lastFrameFormat.width = frameFormat.getWidth();
                        lastFrameFormat.height = frameFormat.getHeight();
                        lastFrameFormat.fpsList = new ArrayList<>();
                        compactFrameDataFormat.frameFormats.add(lastFrameFormat);
                    }
                    lastFrameFormat.fpsList.add(frameFormat.getFps());
                }

                // If this data format has at least one resolution, add this to the list
                if (compactFrameDataFormat.frameFormats.size() > 0) {
                    // Formats with no size are left out of the spinner, and the chosen default
                    // becomes the selection only if it passes this filter.
                    if (defaultFrameDataFormat.dataFormat.equals(compactFrameDataFormat.frameDataFormat)) {
                        mCurrentFrameDataFormatSelection = compactFrameDataFormat;
                    }
                    mCompactFrameDataFormats.add(compactFrameDataFormat);
                }
            }

            // Update preferences to match the selection above
            boolean dataFormatUpdated = false;
            // The chosen name is written back when none was stored or it differs; for example, a
            // stored format the camera no longer lists is replaced by MJPEG when that is offered.
            if (mPreferences.mFormat == null || !defaultFrameDataFormat.dataFormat.equals(mPreferences.mFormat)) {
                // Replace format with currently selected one
                mPreferences.mFormat = defaultFrameDataFormat.dataFormat;
                dataFormatUpdated = true;
            }

            // The size and fps check and the format change feed one callback, so initialize runs
            // it at most once.
            boolean updated = updateFrameFormatSelection();
            if (updated || dataFormatUpdated) {
                mOnPreferencesUpdated.run();
            }
        }

        /**
         * Keeps the stored width and height if the selected data format offers them, and changes
         * only the fps to the first listed rate when the stored one is absent. Otherwise it falls
         * back to the first size and its first rate. Returns true when any preference changed.
         * Example: stored 1280x720 at 60 with sizes 640x480 [30] and 1280x720 [30, 15] keeps the
         * size and sets fps to 30.
         */
        private boolean updateFrameFormatSelection() {
            boolean updated = false;
            boolean formatFound = false;
            for (CompactFrameFormat foundFrameFormat : mCurrentFrameDataFormatSelection.frameFormats) {
                if (mPreferences.mFrameWidth == foundFrameFormat.width &&
                        mPreferences.mFrameHeight == foundFrameFormat.height) {
                    mCurrentFrameFormatSelection = foundFrameFormat;
                    // Update FPS value
                    if (mCurrentFrameFormatSelection.fpsList.indexOf(mPreferences.mFps) < 0) {
                        updated = true;
                        mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);
                    }
                    formatFound = true;
                    break;
                }
            }

            if (!formatFound) {
                updated = true;
                // Decide which default frame format to use
                mCurrentFrameFormatSelection = mCurrentFrameDataFormatSelection.frameFormats.get(0);

                // Update preferences
                mPreferences.mFrameWidth = mCurrentFrameFormatSelection.width;
                mPreferences.mFrameHeight = mCurrentFrameFormatSelection.height;
                mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);

            }
            return updated;
        }

        /**
         * Rebuilds the size spinner for the current data format and selects the current size by
         * its position in the list.
         */
        private void updateSizeSpinner(View itemView) {
            ArrayList<String> frameSizes = new ArrayList<>(); // TODO: static for performance?
            for (CompactFrameFormat foundFrameFormat : mCurrentFrameDataFormatSelection.frameFormats) {
                frameSizes.add(itemView.getContext().getString(R.string.settings_resolution,
                        foundFrameFormat.width, foundFrameFormat.height));
            }

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<String> frameFormatAdapter = new ArrayAdapter<>(itemView.getContext(),
                    R.layout.settings_spinner_item, R.id.settings_spinner_text,
                    frameSizes);
            frameFormatAdapter.setDropDownViewResource(R.layout.settings_spinner_item);
            mFrameSizeSpinner.setAdapter(frameFormatAdapter);
            // CompactFrameFormat does not override equals, so indexOf finds the selected entry by
            // identity.
            mFrameSizeSpinner.setSelection(mCurrentFrameDataFormatSelection.frameFormats.indexOf(mCurrentFrameFormatSelection));
        }

        /**
         * Lists the rates of the current size and selects the stored one. If it is absent, the
         * first rate is selected and written to the preferences; this method does not run the
         * callback itself.
         */
        private void updateFpsSpinner(View itemView) {
            int defaultFpsIndex = -1;
            // Populate FPS values
            ArrayList<String> fpsStrings = new ArrayList<>(); // TODO: static for performance?
            for (int i = 0; i < mCurrentFrameFormatSelection.fpsList.size(); i++) {
                int fps = mCurrentFrameFormatSelection.fpsList.get(i);
                fpsStrings.add(itemView.getContext().getString(R.string.settings_fps, fps));

                if (fps == mPreferences.mFps) {
                    defaultFpsIndex = i;
                }
            }

            // For example, stored 60 against rates [30, 15] leaves the index at -1, so position 0
            // is selected and mFps becomes 30.
            if (defaultFpsIndex < 0) {
                defaultFpsIndex = 0;
                // Update preferences
                mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);
            }

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<String> fpsAdapter = new ArrayAdapter<String>(itemView.getContext(),
                    R.layout.settings_spinner_item, R.id.settings_spinner_text,
                    fpsStrings);
            mFPSSpinner.setAdapter(fpsAdapter);
            mFPSSpinner.setSelection(defaultFpsIndex);
        }

        @Override
        public void setupItemView(View itemView, CameraFrameFormat item) {
            // initialize runs on every bind, so scrolling the row back into view recomputes the
            // selections from the preferences. It can run the callback, and so reset the camera,
            // when a correction was needed.
            initialize(item);

            // Populate data format values
            mDataFormatSpinner = itemView.findViewById(R.id.settings_camera_data_format_spinner);

            // Find current selection(s)
            mFrameSizeSpinner = itemView.findViewById(R.id.settings_camera_resolution_spinner);
            mFPSSpinner = itemView.findViewById(R.id.settings_camera_fps_spinner);

            // Proceed to populate data format values
            ArrayList<String> dataFormats = new ArrayList<>(); // TODO: static for performance?
            for (CompactFrameDataFormat dataFormat : mCompactFrameDataFormats) {
                dataFormats.add(dataFormat.frameDataFormat);
            }

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<String> dataFormatAdapter = new ArrayAdapter<String>(itemView.getContext(),
                    R.layout.settings_spinner_item, R.id.settings_spinner_text,
                    dataFormats);
            dataFormatAdapter.setDropDownViewResource(R.layout.settings_spinner_item);
            mDataFormatSpinner.setAdapter(dataFormatAdapter);
            // Selected by name; the selected format is always one that survived the size filter,
            // so it is in this list.
            mDataFormatSpinner.setSelection(dataFormats.indexOf(mCurrentFrameDataFormatSelection.frameDataFormat));

            updateSizeSpinner(itemView);
            updateFpsSpinner(itemView);

            // Setup change listeners
            mDataFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A data format change points the size and fps spinners at the new format's
                    // lists while keeping the stored size if that format has it, then runs the
                    // callback. Reselecting the current format does nothing, which absorbs the
                    // event for the initial selection.
                    CompactFrameDataFormat newDataFormat = mCompactFrameDataFormats.get(position);
                    if (newDataFormat != mCurrentFrameDataFormatSelection) {
                        mCurrentFrameDataFormatSelection = newDataFormat;
                        mPreferences.mFormat = mCurrentFrameDataFormatSelection.frameDataFormat;
                        updateFrameFormatSelection(); // try to keep current frame format selection
                        // The view passed here is the selected spinner item and is used only for
                        // its context when formatting labels.
                        updateSizeSpinner(view);
                        updateFpsSpinner(view);
                        mOnPreferencesUpdated.run();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mFrameSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Old values are captured so the callback runs only if width, height or fps
                    // changed; updateFpsSpinner can itself change mFps when the new size lacks the
                    // old rate.
                    int oldWidth = mPreferences.mFrameWidth;
                    int oldHeight = mPreferences.mFrameHeight;
                    int oldFps = mPreferences.mFps;

                    mCurrentFrameFormatSelection = mCurrentFrameDataFormatSelection.frameFormats.get(position);
                    mPreferences.mFrameWidth = mCurrentFrameFormatSelection.width;
                    mPreferences.mFrameHeight = mCurrentFrameFormatSelection.height;
                    updateFpsSpinner(view);

                    if (mPreferences.mFrameWidth != oldWidth || mPreferences.mFrameHeight != oldHeight ||
                            mPreferences.mFps != oldFps) {
                        mOnPreferencesUpdated.run();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mFPSSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int oldFps = mPreferences.mFps;
                    // Position indexes the fps list of the current size, which is the same list
                    // the fps spinner was filled from.
                    mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(position);
                    if (mPreferences.mFps != oldFps) {
                        mOnPreferencesUpdated.run();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Runs the callback on the first bind of this item even when nothing changed, so the
            // camera is reset with the reconciled format once the panel opens.
            if (!item.initialized) {
                item.initialized = true;
                mOnPreferencesUpdated.run();
            }
        }
    }

    private void resetCamera() {
        // Device, preferences and preview are copied into locals because the panel fields can be
        // cleared or replaced before the queued task runs. Preferences are saved on the UI thread
        // first, then the camera is stopped or its error cleared and streaming restarted on the
        // queue.
        UVCDevice camera = this.mCameraSubfragmentDevice;
        USBCameraPreferences preferences = this.mCameraPrefs;
        USBCameraPreview preview = this.mCameraPreview;
        USBCameraPreferences.saveToPreferences(mMainActivity);
        postOnCameraOperationQueue(() -> {
            // Do not render frames from now on
            preview.setUSBCamera(null);

            // If the error can't be cleared, the task stops and leaves the preview detached.
            if (camera.state == UVCDevice.State.stateVideoError) {
                // Try to reset error state
                if (!mMainActivity.cameraResetError(camera)) {
                    return;
                }
            } else if (camera.state == UVCDevice.State.stateVideoStarted) {
                // Stop the running stream
                camera.usbCamera.stopStreaming();
                // The state is set by hand after stopStreaming so the restart branch below runs.
                camera.state = UVCDevice.State.stateVideoInitialized;
            }

            // Cameras in any other state are left with no preview attached. readPreferences runs
            // after startStreaming so the stored control values are applied to the running camera.
            if (camera.state == UVCDevice.State.stateVideoInitialized) {
                // Restart camera streaming
                camera.startStreaming(preferences, null, 1);

                // Apply controls
                camera.usbCamera.readPreferences(preferences);

                // Render frames
                preview.setUSBCamera(camera.usbCamera);
            }
        });
    }

    private void onSubfragmentCreateView(int layoutId, @NonNull View view) {
        // Called from SettingsSubfragment.onCreateView, so it runs each time a child panel
        // inflates its view, and the layout id picks which list to build.
        if (layoutId == R.layout.fragment_settings_main) {
            ListView mainSettingsList = view.findViewById(R.id.settings_main_list);
            mMainSettingsAdapter = new SettingsListAdapter(getContext(), new Object[]{});

            // Row order: camera header, camera rows inserted later at mCameraListStartIndex, then
            // the hospital, kiosk, cloud sync and system sections.
            mMainSettingsAdapter.add(getString(R.string.settings_camera_header));
            // getCount is 1 after the header, so camera rows start at row 1 and push the other
            // sections down as they are added.
            mCameraListStartIndex = mMainSettingsAdapter.getCount();
            mMainSettingsAdapter.add(getString(R.string.settings_hospital_header));
            mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_hospital_item, mHospitalNameHandler, null);
            mMainSettingsAdapter.add(getString(R.string.settings_kiosk_mode_header));
            mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_kiosk_mode_item, mKioskModeLevelHandler, null);
            mMainSettingsAdapter.add(getString(R.string.settings_cloud_sync_header));
            mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_cloud_sync_item, mCloudSyncHandler, null);
            mMainSettingsAdapter.add(getString(R.string.settings_system_header));
            SystemSettingsItemHandler systemSettingsItemHandler = new SystemSettingsItemHandler();
            // Each system item string holds a display name and a settings activity class name
            // separated by a colon; SystemSettingsItemHandler splits it.
            for (String item : getResources().getStringArray(R.array.settings_system_items))
                mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_system_item, systemSettingsItemHandler, item);
            mainSettingsList.setAdapter(mMainSettingsAdapter);

            // Header rows never reach this listener because isEnabled is false for them; rows
            // whose handler keeps the default onClicked ignore the tap.
            mainSettingsList.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                        mMainSettingsAdapter.customItemClicked(position);
                    });
        } else if (layoutId == R.layout.fragment_settings_camera) {
            // The panel adapter is local to this call. Its rows are a pane selector, a frame
            // format row, a controls header and one editor for each video control the camera
            // reports.
            mCameraPreview = view.findViewById(R.id.settings_camera_preview_pane);
            mCameraSubfragmentLayout = view.findViewById(R.id.settings_camera_layout);
            ListView uvcDetailsList = view.findViewById(R.id.settings_camera_list);
            SettingsListAdapter adapter = new SettingsListAdapter(getContext(), new Object[]{});
            SettingsFragment self = this;

            // All rows share the one preferences object of the open camera, so edits from any row
            // land in the same place.
            USBCameraPreferences preferences = mCameraPrefs;
            adapter.addCustomItem(-1, R.layout.settings_camera_pane_item,
                    new VideoPaneHandler(preferences, () -> {
                        USBCameraPreferences.saveToPreferences(self.mMainActivity);
                    }),
                    mCameraSubfragmentDevice);
            // Format changes need the stream restarted, so this row's callback is resetCamera
            // instead of a plain save.
            adapter.addCustomItem(-1, R.layout.settings_camera_frame_format_item,
                    new CameraFrameFormatHandler(() -> {
                        self.resetCamera();
                    }),
                    new CameraFrameFormat(mCameraSubfragmentDevice, preferences));

            adapter.add(getString(R.string.settings_camera_controls_header));

            for (USBCamera.VideoControl item : mCameraSubfragmentDevice.usbCamera.getVideoControls()) {
                adapter.addCustomItem(-1, R.layout.settings_camera_value_editor, new ControlHandler(preferences,
                        () -> USBCameraPreferences.saveToPreferences(self.mMainActivity)),
                        item);
            }

            uvcDetailsList.setAdapter(adapter);

            // Sets the starting layout orientation; onOrientationChanged keeps it updated while
            // the panel is open.
            mCameraSubfragmentLayout.setOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE ?
                    LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

            View defaultsButton = view.findViewById(R.id.settings_camera_defaults);
            // The defaults button resets the preferences and restarts the camera. It then queues a
            // list rebind behind that work so the rows show the default values.
            defaultsButton.setOnClickListener((View v) -> {
                        self.mCameraPrefs.resetToDefaults();
                        self.resetCamera();
                        postOnCameraOperationQueue(() -> {
                            // The rebind hops from the camera queue to the UI thread because
                            // adapters must be notified there.
                            runOnUiThread(adapter::notifyDataSetChanged);
                        });
                    });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the fragment active and asks the activity to resend the camera list, since updates
        // that arrived while stopped were dropped.
        mIsActive = true;
        mMainActivity.sendCameraUpdateToFragment();
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop so no camera update is merged once stopping has begun.
        mIsActive = false;
        super.onStop();
    }

    @Override
    public void onCameraListUpdated(ArrayList<UVCDevice> cameras) {
        // Do nothing if this fragment is not in start state
        if (!mIsActive) {
            return;
        }
        // Splits the incoming cameras into those to show and those initialized and ready to
        // stream; the second list is used below to restart the open panel's camera.
        ArrayList<UVCDevice> listedCameras = new ArrayList<>();
        ArrayList<UVCDevice> initializedCameras = new ArrayList<>();

        // Select cameras for display
        for (UVCDevice camera : cameras) {
            // Cameras still at any permission stage get no row.
            switch (camera.state) {
                case statePermissionNotAsked:
                case statePermissionAsked:
                case statePermissionGranted:
                case statePermissionDenied:
                    // Do not display devices that do not have permission flags set
                    break;
                case stateVideoError:
                    // Cameras in the error state with error code 12 are hidden; other error codes
                    // are still listed.
                    if (camera.errorCode != 12) {
                        listedCameras.add(camera);
                    }
                    break;
                case stateVideoInitialized:
                    initializedCameras.add(camera);
                    listedCameras.add(camera);
                    break;
                // Every other state, including a running stream, is listed.
                default:
                    listedCameras.add(camera);
                    break;
            }
        }


        SettingsFragment self = this;
        runOnUiThread(() -> {
            if (mCameraSubfragmentDevice != null) {
                // indexOf compares by equals; if the open panel's camera is no longer listed, the
                // panel is closed before the list is merged.
                if (listedCameras.indexOf(self.mCameraSubfragmentDevice) < 0) {
                    // Camera has been disconnected or dismissed
                    // Bail from subfragment
                    self.popCameraSubfragment();
                }
            }
            // Process removed cameras
            for (int listIndex = 0; listIndex < self.mCameras.size();) {
                // The index advances only when nothing is removed, because removal shifts the next
                // camera into the current slot.
                UVCDevice existingCamera = self.mCameras.get(listIndex);
                if (listedCameras.indexOf(existingCamera) < 0) {
                    // Existing camera has been disconnected or dismissed
                    // Remove it from the list
                    self.mMainSettingsAdapter.removeCustomItem(existingCamera);
                    self.mCameras.remove(listIndex);
                } else {
                    listIndex++;
                }
            }

            // Process new cameras
            int listIndex = 0;
            // After removals, mCameras is walked in step with listedCameras, and any camera not
            // at the matching index (compared by identity) is inserted there. For example,
            // mCameras [A, C] and incoming [A, B, C] insert B at index 1, which is adapter row
            // mCameraListStartIndex + 1.
            for (UVCDevice camera : listedCameras) {
                // A camera already at the matching position is skipped, so unchanged lists leave
                // the adapter untouched.
                if (listIndex >= self.mCameras.size() || camera != self.mCameras.get(listIndex)) {
                    self.mMainSettingsAdapter.addCustomItem(
                            self.mCameraListStartIndex + listIndex,
                            R.layout.settings_camera_list_item,
                            self.mCameraItemHandler,
                            camera);
                    // Inserting at listIndex keeps mCameras in the order of listedCameras.
                    self.mCameras.add(listIndex, camera);
                }
                listIndex++;
            }

            // Restart streaming for the camera shown in the subfragment
            if (self.mCameraSubfragmentDevice != null) {
                // Streaming is restarted only when the panel's camera is among this update's
                // initialized cameras.
                int subfragmentTarget = initializedCameras.indexOf(self.mCameraSubfragmentDevice);
                if (subfragmentTarget >= 0) {
                    UVCDevice subfragmentDevice = self.mCameraSubfragmentDevice;
                    USBCameraPreferences subfragmentPrefs = self.mCameraPrefs;
                    USBCameraPreview cameraPreview = self.mCameraPreview;

                    postOnCameraOperationQueue(() -> {
                        // The state is checked again on the queue because it can change between
                        // this update and the task running.
                        if (subfragmentDevice.state == UVCDevice.State.stateVideoError) {
                            // Try to reset error state
                            if (!mMainActivity.cameraResetError(subfragmentDevice)) {
                                return;
                            }
                        }
                        subfragmentDevice.startStreaming(subfragmentPrefs, null, 1);
                        // Apply controls
                        subfragmentDevice.usbCamera.readPreferences(subfragmentPrefs);
                        // Proceed with processing
                        cameraPreview.setUSBCamera(subfragmentDevice.usbCamera);
                    });
                }
            }
        });
    }

    // Push USB Camera settings subfragment to the stack
    private void launchCameraSubfragment(UVCDevice camera) {
        // The keyboard is hidden first, for example when a hospital name field had focus.
        dismissVirtualKeyboard();
        // Only one camera panel can be open. Taps while one is open, or for a null camera or one
        // without usbCamera, do nothing.
        if (mCameraSubfragment != null || camera == null || camera.usbCamera == null) {
            return;
        }

        mCameraSubfragment = new SettingsSubfragment();
        mCameraSubfragment.initializeSubfragment(this, R.layout.fragment_settings_camera);
        mCameraSubfragmentDevice = camera;
        // Preferences are looked up by vid, pid and serial number and then passed to
        // camera.setDefaultPreferences before any row reads them.
        mCameraPrefs = USBCameraPreferences.getPreferencesForCamera(
                camera.vid, camera.pid, camera.serialNumber, true);
        camera.setDefaultPreferences(mCameraPrefs);
        // The title uses the same name fallback as the list rows and the settings_camera_na string
        // when the serial is missing.
        mToolbar.setTitle(getContext().getString(R.string.settings_camera_title,
                getCameraHumanReadableName(getContext(), camera),
                camera.serialNumber != null && !camera.serialNumber.isEmpty() ? camera.serialNumber :
                        getContext().getString(R.string.settings_camera_na)));

        USBCameraPreferences preferences = mCameraPrefs;

        SettingsFragment self = this;

        // Apply stored controls on the camera queue before showing the subfragment
        postOnCameraOperationQueue(() -> {
            // usbCamera is checked again on the queue because it may be gone by the time the task
            // runs.
            if (camera.usbCamera != null) {
                camera.usbCamera.readPreferences(preferences);
            }

            // The transaction is committed on the UI thread after the stored controls are read, so
            // onSubfragmentCreateView sees the device and preferences already set.
            runOnUiThread(() -> {
                // Show the fragment
                FragmentTransaction ft = self.mNestedFragmentManager.beginTransaction();
                ft.add(R.id.settings_frame, self.mCameraSubfragment);
                // The back-stack entry lets popBackStack remove just this panel and keep the main
                // list.
                ft.addToBackStack("camera");
                ft.commit();
            });
        });
    }

    /**
     * Camera panel state. launchCameraSubfragment and onSubfragmentCreateView set it;
     * popCameraSubfragment clears the layout, subfragment and device, while the preview and
     * preferences keep their last values.
     */
    private LinearLayout mCameraSubfragmentLayout;
    private USBCameraPreview mCameraPreview;
    private SettingsSubfragment mCameraSubfragment;
    private UVCDevice mCameraSubfragmentDevice;
    private USBCameraPreferences mCameraPrefs;
    /**
     * Null until onCreateView finds the view; onConfigurationChanged checks for that.
     */
    View rightBackBtn = null;

    private void popCameraSubfragment() {
        // The preview is detached at once on the UI thread so no more frames are drawn into the
        // closing panel.
        mCameraPreview.setUSBCamera(null);
        mCameraSubfragment = null;
        mCameraSubfragmentLayout = null;
        // Copied into a local because the field is cleared below, before the queued stop runs.
        UVCDevice camera = mCameraSubfragmentDevice;

        postOnCameraOperationQueue(() -> {
            // Only a started stream is stopped and set back to initialized; cameras in error or
            // other states are left as they are.
            if (camera.usbCamera != null && camera.state == UVCDevice.State.stateVideoStarted) {
                camera.usbCamera.stopStreaming();
                camera.state = UVCDevice.State.stateVideoInitialized;
            }
        });
        mCameraSubfragmentDevice = null;
        mNestedFragmentManager.popBackStack();
        mToolbar.setTitle(R.string.settings_toolbar_title);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the press closed the camera panel, and false to let the caller handle
        // back.
        if (mCameraSubfragment != null) {
            popCameraSubfragment();
            return true;
        }
        return false;
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        // Same rule as onSubfragmentCreateView: horizontal in landscape, vertical in portrait.
        // Ignored while no camera panel layout exists.
        if (mCameraSubfragmentLayout != null) {
            mCameraSubfragmentLayout.setOrientation(isPortrait ?
                    LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
    }

    private void dismissVirtualKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onFragmentBecameInvisible() {
        super.onFragmentBecameInvisible();
        // The keyboard is dismissed whenever this fragment becomes invisible, after the base
        // handling.
        dismissVirtualKeyboard();
    }

    /**
     * ArrayAdapter over mixed rows: a String is a header and a CustomItem is a row with its own
     * layout and handler; getView throws for anything else. View types are 0 for headers and 1
     * upward for each distinct custom layout id, in the order layouts were first added.
     * getViewTypeCount reports a fixed 20, so one adapter fits at most 19 distinct custom layouts.
     */
    static class SettingsListAdapter extends ArrayAdapter<Object> {
        private Context mContext;
        private LayoutInflater mInflater;
        private static final int ITEM_TYPE_PREDEFINED_COUNT = 1;
        private static final int ITEM_TYPE_HEADER = 0;
        private static final int ITEM_TYPE_MAX = 20;
        /**
         * Index i holds the layout id whose view type is i + 1.
         */
        private ArrayList<Integer> mCustomLayoutIds = new ArrayList<>();

        private static class CustomItem<T> {
            final int mLayoutId;
            final int mItemType;
            final CustomItemHandler<T> mHandler;
            final T mItem;
            CustomItem(int layoutId, int itemType, CustomItemHandler<T> handler, Object item) {
                mLayoutId = layoutId;
                mItemType = itemType;
                mHandler = handler;
                // Unchecked cast: addCustomItem takes the handler and item untyped, so the caller
                // must pair each handler with an item of the type it expects.
                mItem = (T)item;
            }
            void setupItemView(View itemView) {
                mHandler.setupItemView(itemView, mItem);
            }
            void onClicked() {
                mHandler.onClicked(mItem);
            }
        }
        static abstract class CustomItemHandler<T> {
            public abstract void setupItemView(View itemView, T item);
            /**
             * Does nothing by default, so only handlers that override it react to row taps.
             */
            public void onClicked(T item) {}
        }

        SettingsListAdapter(Context context, Object[] items) {
            // The items are copied into a new ArrayList because add, insert and remove need a
            // resizable list; the fixed-size list from Arrays.asList would throw
            // UnsupportedOperationException. The -1 resource is never inflated because getView is
            // overridden.
            super(context, -1, new ArrayList<>(Arrays.asList(items)));
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof String) {
                return ITEM_TYPE_HEADER;
            } else if (item instanceof CustomItem) {
                return ((CustomItem)item).mItemType;
            }
            // -1 matches AdapterView.ITEM_VIEW_TYPE_IGNORE, so such a row's view is never
            // recycled, though getView throws for it anyway.
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so ListView neither highlights them nor reports clicks on
            // them.
            return getItemViewType(position) != ITEM_TYPE_HEADER;
        }

        @Override
        public @NonNull
        View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled view is reused without checking its layout because ListView only passes a
            // convertView of the same view type. Custom rows are set up by their handler on every
            // call, so handlers must reset every control they touch.
            Object item = getItem(position);

            if (item instanceof String) {
                View itemView = convertView;
                if (itemView == null) {
                    itemView = mInflater.inflate(R.layout.settings_header, parent, false);
                }
                TextView textView = itemView.findViewById(R.id.settings_header_text);
                textView.setText((String)item);
                convertView = itemView;
            } else if (item instanceof CustomItem) {
                CustomItem customItem = (CustomItem)item;

                View itemView = convertView;
                if (itemView == null) {
                    itemView = mInflater.inflate(customItem.mLayoutId, parent, false);
                }

                customItem.setupItemView(itemView);

                convertView = itemView;
            } else {
                throw new InvalidParameterException("Invalid class");
            }
            return convertView;
        }

        void addCustomItem(int position, int layoutId, CustomItemHandler<?> handler, Object item) {
            // Item types of custom layouts start after the header type
            int itemType = -1;
            for (int i = 0; i < mCustomLayoutIds.size(); i++) {
                // The Integer element is unboxed for the comparison with the int layout id.
                if (mCustomLayoutIds.get(i) == layoutId) {
                    itemType = i + ITEM_TYPE_PREDEFINED_COUNT;
                    break;
                }
            }

            if (itemType < 0) {
                itemType = mCustomLayoutIds.size() + ITEM_TYPE_PREDEFINED_COUNT;
                mCustomLayoutIds.add(layoutId);
            }

            CustomItem<?> customItem = new CustomItem(layoutId, itemType, handler, item);
            if (position < 0) {
                this.add(customItem);
            } else {
                this.insert(customItem, position);
            }
        }

        /**
         * Removes only the first row whose wrapped item is the same object (identity, not equals)
         * and returns whether one was found.
         */
        boolean removeCustomItem(Object item) {
            int i = 0;
            boolean removed = false;
            for (i = 0; i < this.getCount(); i++) {
                Object checkItem = this.getItem(i);
                if (checkItem != null && checkItem instanceof CustomItem) {
                    if (((CustomItem)checkItem).mItem == item) {
                        this.remove(checkItem);
                        removed = true;
                        break; // due to shifted index position
                    }
                }
            }
            return removed;
        }

        /**
         * Returns the class of the wrapped item, or null for headers and for custom rows with a
         * null item.
         */
        Class getCustomItemClass(int position) {
            Object item = this.getItem(position);
            if (item instanceof CustomItem) {
                CustomItem customItem = (CustomItem)item;
                return customItem.mItem != null ? customItem.mItem.getClass() : null;
            }
            return null;
        }

        /**
         * Returns the wrapped item, or null for header rows.
         */
        Object getCustomItem(int position) {
            Object item = this.getItem(position);
            if (item instanceof CustomItem) {
                CustomItem customItem = (CustomItem)item;
                return customItem.mItem;
            }
            return null;
        }

        void customItemClicked(int position) {
            // Header rows are ignored; custom rows pass the tap to their handler with the wrapped
            // item.
            Object item = this.getItem(position);
            if (item instanceof CustomItem) {
                CustomItem customItem = (CustomItem)item;
                customItem.onClicked();
            }
        }

        @Override
        public int getViewTypeCount() {
            // Fixed rather than computed from mCustomLayoutIds so the type count does not change
            // while the adapter is in use.
            return ITEM_TYPE_MAX;
        }
    }

    // Class for displaying settings sub-panels (such as camera settings)
    public static class SettingsSubfragment extends Fragment {
        private int mLayoutId;
        private SettingsFragment mParentFragment;

        /**
         * Must be called before the subfragment is added, since onCreateView inflates mLayoutId
         * and reports the view to mParentFragment.
         */
        public void initializeSubfragment(SettingsFragment parentFragment, int layoutId) {
            mParentFragment = parentFragment;
            mLayoutId = layoutId;
        }
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(mLayoutId, container, false);
            // Without a parent the layout is only inflated, with no list or listeners set up.
            if (mParentFragment != null) {
                mParentFragment.onSubfragmentCreateView(mLayoutId, view);
            }
            return view;
        }
    }

    /**
     * Item strings hold a name and a class name separated by a colon. The part before the first
     * colon is the row text, and the part after it names the activity launched in the
     * com.android.settings package.
     */
    private static class SystemSettingsItemHandler extends SettingsListAdapter.CustomItemHandler<String> {
        private Context context;

        @Override
        public void setupItemView(View itemView, String item) {
            // The context is kept at bind time for onClicked, so a row must have been bound before
            // a click can launch anything; the handler is shared by all system rows.
            context = itemView.getContext();
            String settingName = item.split(":")[0];
            TextView textView = itemView.findViewById(R.id.settings_system_text_view);
            textView.setText(settingName);
        }

        @Override
        public void onClicked(String item) {
            Intent intent;
            // An explicit launcher intent aimed at the named component; startActivity throws
            // ActivityNotFoundException if that activity does not exist on the device.
            intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName("com.android.settings",
                    item.split(":")[1]));
            context.startActivity(intent);
        }
    }
}
