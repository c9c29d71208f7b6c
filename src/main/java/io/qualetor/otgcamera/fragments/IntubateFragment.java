/*
 * Shows up to two USB video cameras in side-by-side panes, records their combined picture to an
 * MP4 file with a metadata file beside it, and saves JPEG snapshots. onCameraListUpdated matches
 * the activity's list of observed devices against mOnScreenUSBCameras, starts streaming and binds
 * each camera to a preview pane, then posts the layout update to the main thread. Starting and
 * stopping a recording, and stopping the streams, run on the activity's camera operation queue.
 * While recording, pane 0's frame callback feeds the encoder under the fragment's monitor.
 * startCameras and stopCameras are gated by mIsActive and driven by the start, stop and visibility
 * callbacks.
 */
package io.qualetor.otgcamera.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.camera.USBDeviceFilter;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.util.MainThreadTimer;
import io.qualetor.otgcamera.util.RenderThread;
import io.qualetor.otgcamera.video.VideoEncoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class IntubateFragment extends MainActivity.FragmentBase {
    private MainActivity mMainActivity;
    private boolean mIsActive, mIsStarted, mIsRecIndicatorBlinking;
    /**
     * On-screen cameras in pane order. After the fourth step of onCameraListUpdated, each kept
     * started or initialized entry's paneIndex equals its position. After the fifth step the list
     * holds at most two entries.
     */
    private final ArrayList<UVCDevice> mOnScreenUSBCameras = new ArrayList<>();
    private LinearLayout mVideoPaneLayout;
    /**
     * Each two-element array here is indexed by a camera's paneIndex, 0 for the first pane and 1
     * for the second.
     */
    private RelativeLayout[] mPreviewPaneLayouts = new RelativeLayout[2];
    private USBCameraPreview[] mPreviewPanes = new USBCameraPreview[2];
    private TextView[] mCameraNames = new TextView[2];
    private TextView[] mCameraDisableds = new TextView[2];
    private View mRecIndicator;
    private RelativeLayout mRecordBar;
    private FadeAnimator mRecordBarFadeAnimator;
    private ImageButton mRecordButton;
    private ImageButton mPhotoButton;
    /**
     * Drives the blinking of the recording indicator. It is cancelled both when blinking stops and
     * in onDestroy.
     */
    private MainThreadTimer mFlashRecTimer = new MainThreadTimer();
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mRecIndicatorShown;
    /**
     * Swapped in by updateRecordBarLayout. The centered variant is derived from the bottom one in
     * onCreateView.
     */
    private RelativeLayout.LayoutParams mRecordBarBottomLayout, mRecordBarCenteredLayout;
    /**
     * Non-null exactly while a recording is in progress. It also blocks snapshots, and it is read
     * under the fragment's lock by the frame callback.
     */
    private VideoEncoder mEncoder;
    private String mVideoFileNameSansExt;
    private VideoMetadata mVideoMetadata;
    /**
     * Opaque handle returned by displayWarningMessage. It must be passed back to
     * cancelWarningMessage before a new warning replaces it.
     */
    private Object mOrientationWarning = null;
    /**
     * Textures captured when recording starts, in on-screen order. Every composed frame receives
     * all of them.
     */
    private USBCameraTexture[] mCamerasToEncode;
    /**
     * Time of the previous click on the root view, used to detect a double tap.
     */
    private long touchTime = 0;
    /**
     * Stays null if the device filter XML cannot be loaded. In that case no camera is ever marked
     * as disabled.
     */
    private USBDeviceFilter mDeviceFilter;

    /**
     * Immersive sticky, no status bar and no navigation bar. enterFullScreen reasserts all three
     * whenever the system clears any of them.
     */
    private static final int fullScreenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    private static final long recordBarDisplayInterval = 3000; // 3 seconds
    private static final long recordBarAnimationInterval = 200; // 200 ms
    /**
     * Toggle period of the indicator. At 500 ms it spends half a second visible and half a second
     * hidden, one blink per second.
     */
    private static final long flashRecIndicatorAtInterval = 500;

    public IntubateFragment() {
        super();
        mMainActivity = MainActivity.getSharedMainActivity();
    }

    /**
     * Picks an MJPEG format on the camera's first streaming interface and returns true only when
     * it is selected with error code 0. The saved width, height and fps are tried first, or the
     * defaults of a new preferences object. If none match, the first listed MJPEG format is used.
     * If there is no MJPEG format at all, errorCode becomes 7 and the method fails.
     */
    private boolean selectCameraFormat(UVCDevice uvcDevice) {
        USBCamera camera = uvcDevice.usbCamera;
        int streamingInterface = camera.getStreamingInterfaces()[0];
        USBCameraPreferences defaultPreferencesForCamera = USBCameraPreferences.getPreferencesForCamera(uvcDevice.vid, uvcDevice.pid, uvcDevice.serialNumber, false);
        if (defaultPreferencesForCamera == null)
            defaultPreferencesForCamera = new USBCameraPreferences();
        // The preferences are attached to the device even when no format is found.
        uvcDevice.setDefaultPreferences(defaultPreferencesForCamera);
        USBCamera.FrameFormat format = camera.pickSuitableFrameFormat(streamingInterface, "MJPEG",
                new int[]{defaultPreferencesForCamera.mFrameWidth, 0},
                new int[]{defaultPreferencesForCamera.mFrameHeight, 0},
                new int[]{defaultPreferencesForCamera.mFps, 0});
        if (format == null) {
            USBCamera.FrameFormat [] formats = camera.getFrameTypeList(streamingInterface, "MJPEG");
            if (formats != null && formats.length > 0)
                format = formats[0];
            else {
                uvcDevice.errorCode = 7;
                return false;
            }
        }

        // An error code already set on the device makes the method fail before any selection is
        // attempted.
        if (uvcDevice.errorCode != 0)
            return false;

        uvcDevice.errorCode = camera.selectFrameFormat(streamingInterface, format);
        if (uvcDevice.errorCode != 0)
            return false;

        return true;
    }

    /**
     * Ignored while the fragment is inactive, so stopCameras cannot race with a late list update
     * restarting streams.
     */
    @Override
    public void onCameraListUpdated(ArrayList<UVCDevice> observedUSBCameras) {
        if (!mIsActive)
            return;

        // 1st step: do nothing while an on-screen device shows an error dialog
        for (UVCDevice uvcDevice : mOnScreenUSBCameras)
            if (uvcDevice.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }

        // 2nd step: if there is a device in an error state, we do nothing
        // Do not go further to add more cameras.
        for (UVCDevice device : observedUSBCameras)
            if (device.state == UVCDevice.State.stateErrorDialogDisplayed)
                return;

        // 3rd, add new and initialized cameras to the end of on-screen list
        for (UVCDevice uvcDevice : observedUSBCameras)
            if (uvcDevice.state == UVCDevice.State.stateVideoInitialized &&
                    mOnScreenUSBCameras.indexOf(uvcDevice) < 0)
                mOnScreenUSBCameras.add(uvcDevice);

        // 4th, remove disconnected or ignored cameras
        for (int index = 0; index < mOnScreenUSBCameras.size(); ) {
            UVCDevice uvcDevice = mOnScreenUSBCameras.get(index);
            switch (uvcDevice.state) {
                case stateVideoInitialized:
                case stateVideoStarted:
                    uvcDevice.paneIndex = index++;
                    continue;
                // These states are kept, but their paneIndex is not refreshed. Any state not
                // listed in this switch falls through to removal below.
                case statePermissionGranted: // grudgingly allow these
                case stateVideoStopped:
                    index++;
                    continue;
            }

            // it must have been disconnected or crashed
            cameraStopRecording(); // just in case
            if (uvcDevice.previewPane != null) {
                uvcDevice.previewPane.setUSBCamera(null);
                uvcDevice.previewPane = null;
            }
            uvcDevice.shutdown();
            mOnScreenUSBCameras.remove(index);
        }

        // 5th step, limit to 2 cameras
        while (mOnScreenUSBCameras.size() > 2)
            mOnScreenUSBCameras.remove(2);

        // 6th step, think about preferred pane assignment when there are two cameras
        if (mOnScreenUSBCameras.size() == 2) {
            // Per-camera pane preference, with Auto when nothing is saved. It decides whether the
            // two list entries trade places.
            USBCameraPreferences.Pane[] panes = new USBCameraPreferences.Pane[2];
            for (int i = 0; i < 2; i++) {
                UVCDevice uvcDevice = mOnScreenUSBCameras.get(i);
                USBCameraPreferences pref =
                        USBCameraPreferences.getPreferencesForCamera(uvcDevice.vid, uvcDevice.pid,
                                uvcDevice.serialNumber, false);
                panes[i] = pref != null ? pref.mPane : USBCameraPreferences.Pane.Auto;
            }
            // A swap happens when the first camera wants the second pane and the other does not,
            // or when the second wants the first pane and the other does not. [Second, Auto]
            // swaps, [Auto, First] swaps, [Second, First] swaps, and [Second, Second] or [First,
            // First] stay as they are.
            if (panes[0] == USBCameraPreferences.Pane.Second && panes[1] != USBCameraPreferences.Pane.Second ||
                    panes[1] == USBCameraPreferences.Pane.First && panes[0] != USBCameraPreferences.Pane.First) {
                // swap entries in the on-screen list
                UVCDevice uvcDevice0 = mOnScreenUSBCameras.get(0);
                UVCDevice uvcDevice1 = mOnScreenUSBCameras.get(1);
                // With exactly two entries, moving the head to the end is a swap. paneIndex values
                // are fixed by hand because the fourth step assigned them before the swap.
                mOnScreenUSBCameras.remove(0);
                mOnScreenUSBCameras.add(uvcDevice0);
                uvcDevice0.paneIndex = 1;
                uvcDevice1.paneIndex = 0;
            }
        }

        // 7th step, do the actual start and preview
        for (UVCDevice uvcDevice : mOnScreenUSBCameras) {
            // paneIndex was set in the fourth or sixth step for started and initialized cameras,
            // so the matching pane is picked here.
            USBCameraPreview preview = mPreviewPanes[uvcDevice.paneIndex];
            switch (uvcDevice.state) {
                case stateVideoInitialized:
                    // The assignment inside the condition stores startStreaming's result in
                    // errorCode. Short-circuiting means streaming is tried only after a format was
                    // selected; otherwise errorCode already holds the selection failure. In both
                    // cases a code of 9 leads to resetDevice and any other failure goes to the
                    // error dialog.
                    if (selectCameraFormat(uvcDevice) &&
                            (uvcDevice.errorCode = uvcDevice.usbCamera.startStreaming(null, 1)) == 0) {
                        USBCameraPreferences preferencesForCamera =
                                USBCameraPreferences.getPreferencesForCamera(uvcDevice.vid, uvcDevice.pid, uvcDevice.serialNumber, false);
                        // Saved camera settings are applied only after streaming has started.
                        if (preferencesForCamera != null)
                            uvcDevice.usbCamera.readPreferences(preferencesForCamera);

                        // Detaches the camera from any earlier pane first, so one camera is never
                        // bound to two panes.
                        if (uvcDevice.previewPane != null)
                            uvcDevice.previewPane.setUSBCamera(null);
                        uvcDevice.previewPane = preview;
                        preview.setUSBCamera(uvcDevice.usbCamera);
                        uvcDevice.state = UVCDevice.State.stateVideoStarted;
                        try {
                            // The disabled overlay is updated on the main thread, shown when the
                            // filter does not match this device. If posting throws, mEncoder is
                            // cleared and the method returns without the layout update.
                            if (mDeviceFilter != null)
                                mMainThreadHandler.post(() -> updateCameraDisabledVisible(!mDeviceFilter.matchesHostDevice(uvcDevice.device), uvcDevice.paneIndex,uvcDevice.device));
                        } catch (Exception e) {
                            mEncoder = null;
                            return;
                        }
                        // continue moves on to the next camera. The break below falls through to
                        // the return, which stops processing at the first failed camera.
                        continue;
                    } else if (uvcDevice.errorCode == 9) {
                        // reset the device on this error
                        uvcDevice.resetDevice();
                    } else
                        mMainActivity.cameraDisplayErrorDialogIfNeeded(uvcDevice);
                    break;
                case stateVideoStarted:
                    // A started camera whose pane changed, for example after the swap, is moved.
                    // The old pane is cleared only if it still shows this same camera.
                    if (preview != uvcDevice.previewPane) {
                        uvcDevice.previewPane.setUSBCameraIfPreviousValuesMatches(null, uvcDevice.usbCamera);
                        uvcDevice.previewPane = preview;
                        preview.setUSBCamera(uvcDevice.usbCamera);
                    }
                    continue;
                default:
                    continue;
            }

            // there was an error, return immediately
            return;
        }

        // The count is captured now, because the list may change again before the posted layout
        // update runs.
        final int totalCameras = mOnScreenUSBCameras.size();
        mMainThreadHandler.post(() -> updateVideoPaneLayout(getView(), totalCameras));
    }

    /**
     * Called straight from the photo button on the main thread. It does nothing while recording or
     * with no cameras. It writes one JPEG at quality 90 per camera that has a last frame into
     * Pictures/OTGCamera. An IOException stops the cameras still waiting to be written.
     */
    private void cameraSnapshot() {
        if(mEncoder!=null || mOnScreenUSBCameras.size() == 0)
            return;
        String pathName = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + "OTGCamera";
        File cameraFolder = new File(pathName);
        // mkdirs returns false when the folder already exists, so isDirectory tells that case
        // apart from a real failure.
        if (!cameraFolder.mkdirs() && !cameraFolder.isDirectory()) {
            return;
        }
        for (UVCDevice uvcDevice : mOnScreenUSBCameras) {
            Bitmap frame = uvcDevice.previewPane != null ? uvcDevice.previewPane.getLastFrameBitmap() : null;
            if (frame == null)
                continue;
            // createTempFile picks a name not yet taken, so an earlier photo is never overwritten.
            try (FileOutputStream out = new FileOutputStream(File.createTempFile("Photo_", ".jpg", cameraFolder))) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return;
            }
        }
    }
    /**
     * Runs on the camera operation queue through startRecording. Does nothing if already recording
     * or without cameras. It prepares metadata, reserves a record number, creates the encoder,
     * captures each pane's texture, and hooks pane 0's frame callback to compose frames.
     */
    private void cameraStartRecording() {
        if (mEncoder != null || mOnScreenUSBCameras.size() == 0)
            return;

        // figure out where videos should be saved
        String pathName = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES) + File.separator + "OTGCamera";
        File cameraFolder = new File(pathName);
        if (!cameraFolder.mkdirs() && !cameraFolder.isDirectory()) {
            return;
        }

        // prepare meta data
        mVideoMetadata = new VideoMetadata();
        mVideoMetadata.mDateTimeTaken = new Date();
        // One frame format per on-screen camera, in pane order, read from each camera's current
        // format.
        mVideoMetadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[mOnScreenUSBCameras.size()];
        for (int i = 0; i < mOnScreenUSBCameras.size(); i++) {
            final USBCamera.FrameFormat frameFormat = mOnScreenUSBCameras.get(i).usbCamera.getCurrentFormat();
            mVideoMetadata.mCameraFrameFormats[i] = new VideoMetadata.CameraFrameFormat() {
                {
                    mWidth = frameFormat.getWidth();
                    mHeight = frameFormat.getHeight();
                    mFps = frameFormat.getFps();
                }
            };
        }
        mVideoMetadata.mHospital = GlobalSettings.getString(
                getContext(), GlobalSettings.Name.Hospital, "");
        mVideoMetadata.mHospitalUnit = GlobalSettings.getString(
                getContext(), GlobalSettings.Name.HospitalUnit, "");

        // decide on file name, and increment serial number for the next video
        int recordNumber = GlobalSettings.getInt(
                getContext(), GlobalSettings.Name.RecordNumber, 1);
        mVideoFileNameSansExt = String.format(Locale.US, "%s%sRecord_%d",
                pathName, File.separator, recordNumber);
        GlobalSettings.putInt(getContext(), GlobalSettings.Name.RecordNumber, recordNumber + 1);

        // create and start encoder of 1080p @ 10Mbps, 30 FPS
        try {
            // The output size, bit rate and frame rate are fixed whatever the cameras deliver.
            mEncoder = new VideoEncoder(1920, 1080, 10000000, 30,
                    new File(mVideoFileNameSansExt + ".mp4"));
        } catch (IOException e) {
            mEncoder = null;
            return;
        }

        int totalCameras = mOnScreenUSBCameras.size();
        // Each on-screen camera must have a preview pane here, since its texture is read without a
        // null check.
        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];
        for (int i = 0; i < totalCameras; i++)
            mCamerasToEncode[i] = mOnScreenUSBCameras.get(i).previewPane.getCameraTexture();

        // Render objects are requested on the render thread before recording starts.
        RenderThread.render(mEncoder::initializeRenderObjects);
        mEncoder.startRecording();
        // Only pane 0's callback drives encoding. Each call composes every captured texture, so
        // output frames follow pane 0's timestamps.
        mPreviewPanes[0].setCameraFrameCallback(new USBCameraPreview.CameraFrameCallback() {
            @Override
            public void newFrame(long timestamp) {
                // Shares the fragment's monitor with cameraStopRecording, so composing never
                // overlaps the encoder being stopped and cleared.
                synchronized (IntubateFragment.this) {
                    // mEncoder may have been set to null by cameraStopRecording()
                    if (mEncoder != null)
                        mEncoder.composeFrame(mCamerasToEncode, timestamp);
                }
            }
        });

        // Posted because this method runs off the main thread, while the button and indicator are
        // views.
        mMainThreadHandler.post(() -> {
            mRecordButton.setImageResource(R.drawable.stop_button_selector);
            startRecIndicatorBlinking();
        });
    }
    /**
     * Does nothing when not recording. It first detaches the frame callback, then stops and clears
     * the encoder under the lock. It writes metadata only if frames were captured, releases render
     * objects on the render thread, and resets the UI on the main thread.
     */
    private void cameraStopRecording() {
        if (mEncoder == null)
            return;

        // stop recording camera frame should happen first or it will be accessing a zombie mEncoder
        mPreviewPanes[0].setCameraFrameCallback(null);

        // stop recording and get references to data that is needed; the lock waits for a frame
        // callback that is still composing, and later ones see the field cleared
        VideoEncoder encoder;
        final String videoFileName;
        synchronized (this) {
            mEncoder.stopRecording();
            encoder = mEncoder;
            videoFileName = encoder.getFileName();
            mEncoder = null;
        }
        // With zero frames no metadata file is written and no completion toast is shown.
        final long numberOfFrames = encoder.getNumberOfFrames();
        if (numberOfFrames > 0) {
            mVideoMetadata.mRunningTimeInNs = encoder.getRunningTimeInNs();
            mVideoMetadata.mNumberOfFrames = numberOfFrames;
            mVideoMetadata.saveToFile(mVideoFileNameSansExt + ".metadata");
        }
        // Uses the local reference, because the field is already null by the time this runs.
        RenderThread.render(() -> {
            encoder.releaseRenderObjects();
        });

        mMainThreadHandler.post(() -> {
            mRecordButton.setImageResource(R.drawable.rec_button_record_video);
            stopRecIndicatorBlinking();
            // hide the record bar when a camera is on
            if (mPreviewPanes[0].getVisibility() == View.VISIBLE ||
                    mPreviewPanes[1].getVisibility() == View.VISIBLE)
                mRecordBarFadeAnimator.hide();

            // flash a message to indicate the recording is finished
            if (numberOfFrames > 0) {
                String msg = mMainActivity.getString(R.string.intubate_recording_complete, videoFileName);
                Toast.makeText(mMainActivity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Sets pane visibility from the camera count before the record bar layout and orientation
     * warning, because both read pane 2's visibility. With one camera, pane 1 is shown, pane 2 is
     * gone, the record button is visible, the bar fades out and camera names are hidden.
     */
    private void updateVideoPaneLayout(View v, int totalCameras) {
        mPreviewPaneLayouts[0].setVisibility(totalCameras >= 1 ? View.VISIBLE : View.GONE);
        mPreviewPaneLayouts[1].setVisibility(totalCameras >= 2 ? View.VISIBLE : View.GONE);
        boolean isPortrait = false;
        // With no attached activity, the layout is treated as landscape.
        if (getActivity() != null) {
            final int orientation = getResources().getConfiguration().orientation;
            isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        }

        // change layout of the record bar
        updateRecordBarLayout(isPortrait);

        // warn if camera layout does not match device's orientation
        warnIfWrongOrientation(isPortrait);

        // show or hide the record button
        v.findViewById(R.id.camera_rec_bar_record_video).setVisibility(totalCameras > 0 ? View.VISIBLE : View.INVISIBLE);
        // With no camera the bar stays shown. Otherwise it hides until a tap brings it back.
        if (totalCameras == 0)
            mRecordBarFadeAnimator.show();
        else
            mRecordBarFadeAnimator.hide();

        // hide camera names in one camera mode
        for (TextView cameraName : mCameraNames)
            cameraName.setVisibility(totalCameras == 2 ? View.VISIBLE : View.GONE);
    }
    /**
     * Fills the pane's overlay with the device's product name, vendor ID and product ID. The same
     * flag shows or hides both the overlay and the whole record bar. If reading the product name
     * throws, an empty name is used.
     */
    private void updateCameraDisabledVisible(boolean visible, int paneIndex, UsbDevice usbDevice) {
        String message = "";
        String deviceName = "";
        try {
            deviceName = usbDevice.getProductName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        message = getContext().getString(R.string.device_filter_error, deviceName, usbDevice.getVendorId(), usbDevice.getProductId());
        mCameraDisableds[paneIndex].setText(message);
        mCameraDisableds[paneIndex].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mRecordBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The guard keeps the timer from being scheduled twice. The indicator shows at once and then
     * toggles every flashRecIndicatorAtInterval.
     */
    public void startRecIndicatorBlinking() {
        if (mIsRecIndicatorBlinking)
            return;
        mIsRecIndicatorBlinking = true;
        mRecIndicator.setVisibility(View.VISIBLE);
        mRecIndicatorShown = true;
        mFlashRecTimer.schedule(() -> {
            mRecIndicatorShown = !mRecIndicatorShown;
            mRecIndicator.setVisibility(mRecIndicatorShown ? View.VISIBLE : View.INVISIBLE);
        }, flashRecIndicatorAtInterval, flashRecIndicatorAtInterval);
    }

    /**
     * Leaves the indicator hidden whatever phase it was in when the timer was cancelled.
     */
    public void stopRecIndicatorBlinking() {
        if (!mIsRecIndicatorBlinking)
            return;
        mFlashRecTimer.cancel();
        mIsRecIndicatorBlinking = false;
        mRecIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v =  inflater.inflate(R.layout.fragment_intubate, container, false);
        // a double tap on the view leaves this fragment
        v.setOnClickListener(vw -> {
            // Two clicks less than 200 ms apart leave the fragment.
            if (System.currentTimeMillis() - touchTime < 200)
                popFragment();
            touchTime = System.currentTimeMillis();
        });

        // A single tap on either pane shows the record bar for recordBarDisplayInterval, then it
        // fades.
        final Runnable showRecordBar = () -> mRecordBarFadeAnimator.show(recordBarDisplayInterval);
        try {
            mDeviceFilter = new USBDeviceFilter(v.getContext().getResources().getXml(R.xml.device_filter));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mVideoPaneLayout = v.findViewById(R.id.camera_layout);
        mPreviewPaneLayouts[0] = v.findViewById(R.id.camera_pane1_layout);
        mPreviewPaneLayouts[1] = v.findViewById(R.id.camera_pane2_layout);
        mPreviewPanes[0] = v.findViewById(R.id.camera_pane1);
        mPreviewPanes[1] = v.findViewById(R.id.camera_pane2);
        mPreviewPanes[0].setSingleTapHandler(showRecordBar);
        mPreviewPanes[1].setSingleTapHandler(showRecordBar);
        mCameraNames[0] = v.findViewById(R.id.camera_pane1_name);
        mCameraNames[1] = v.findViewById(R.id.camera_pane2_name);
        mCameraDisableds[0] = v.findViewById(R.id.camera_pane1_disabled);
        mCameraDisableds[1] = v.findViewById(R.id.camera_pane2_disabled);
        mRecordBar = v.findViewById(R.id.camera_rec_bar);
        mRecordButton = v.findViewById(R.id.camera_rec_bar_record_video);
        // When not recording but the bar is hidden, this calls stopRecording, which is a no-op
        // because cameraStopRecording returns on a null encoder.
        mRecordButton.setOnClickListener(vw -> {
            // start recording only while not recording and the record bar is shown, otherwise stop
            if (mEncoder == null && mRecordBarFadeAnimator.isVisible())
                startRecording();
            else
                stopRecording();
        });
        mPhotoButton = v.findViewById(R.id.camera_rec_bar_take_photo);
        mPhotoButton.setOnClickListener(vw -> {
            cameraSnapshot();
        });
        mRecordBar.setVisibility(View.INVISIBLE);
        // The bottom layout is the bar's original layout from the file. The centered layout is a
        // copy centered vertically with zero top and bottom margins, used in portrait with two panes.
        mRecordBarBottomLayout = (RelativeLayout.LayoutParams) mRecordBar.getLayoutParams();
        // Copies the bottom params so the original stays usable when switching back.
        mRecordBarCenteredLayout = new RelativeLayout.LayoutParams(mRecordBarBottomLayout);
        mRecordBarCenteredLayout.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRecordBarCenteredLayout.setMargins(mRecordBarBottomLayout.leftMargin, 0, mRecordBarBottomLayout.rightMargin, 0);
        mRecordBarCenteredLayout.addRule(RelativeLayout.CENTER_VERTICAL);

        mRecIndicator = v.findViewById(R.id.camera_recindicator);
        mRecordBarFadeAnimator = new FadeAnimator(mRecordBar, recordBarAnimationInterval);

        v.findViewById(R.id.camera_rec_bar_settings).setOnClickListener(vw ->
                pushFragment(new SettingsFragment()));

        // Starts with no cameras: indicator hidden and the zero-camera layout, which shows the
        // record bar.
        mIsRecIndicatorBlinking = false;
        mRecIndicator.setVisibility(View.INVISIBLE);
        mRecIndicatorShown = false;
        updateVideoPaneLayout(v, 0);

        // Only the initial orientation is set here. Later changes arrive through
        // onOrientationChanged.
        mVideoPaneLayout.setOrientation(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        View crashButton = v.findViewById(R.id.camera_crash);
        crashButton.setVisibility(View.GONE);

        return v;
    }

    /**
     * The listener reapplies the flags whenever the system clears any of them, for example when
     * bars are revealed by a swipe.
     */
    private void enterFullScreen() {
        final View decorView = mMainActivity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(flags -> {
            if ((flags & fullScreenFlags) != fullScreenFlags)
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
        });
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
    }

    /**
     * The listener is removed first, otherwise clearing the flags would immediately reapply them.
     */
    private void exitFullScreen() {
        final View decorView = getActivity().getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(null);
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~fullScreenFlags);
    }

    /**
     * Stops the indicator and hides the bar at once. Preview pane GPU resources are released on
     * the camera operation queue, the same queue that runs camera start and stop work.
     */
    @Override
    public void onDestroy() {
        stopRecIndicatorBlinking();
        mRecordBarFadeAnimator.hideInstantly();
        mFlashRecTimer.cancel();

        // release GPU resources of the preview panes on the camera operation queue
        mMainActivity.postOnCameraOperationQueue(() -> {
            if (mPreviewPanes[0] != null)
                mPreviewPanes[0].releaseGPUResources();
            if (mPreviewPanes[1] != null)
                mPreviewPanes[1].releaseGPUResources();
        });

        super.onDestroy();
    }

    /**
     * Without write permission, it asks for it and retries itself on grant. Recording proper runs
     * on the camera operation queue.
     */
    private void startRecording() {
        if (!isWritePermissionGranted()) {
            askForWritePermission(() -> startRecording(), null);
            return;
        }

        mMainActivity.postOnCameraOperationQueue(() -> cameraStartRecording());
    }
    private void stopRecording() {
        mMainActivity.postOnCameraOperationQueue(() -> cameraStopRecording());
    }

    /**
     * mIsActive is set before requesting a camera update, because onCameraListUpdated ignores
     * calls while inactive.
     */
    private void startCameras() {
        if (mIsActive)
            return;

        mIsActive = true;
        mMainActivity.sendCameraUpdateToFragment();

        // go in to full screen -- no navigation bar, no status bar
        // while this IntubateFragment is visible
        enterFullScreen();
    }
    /**
     * UI changes happen right away. Streams stop on the camera queue and return to
     * stateVideoInitialized, so a later update's seventh step restarts them.
     */
    private void stopCameras() {
        if (!mIsActive)
            return;

        exitFullScreen();
        mIsActive = false;
        mRecordBarFadeAnimator.hideInstantly();
        mRecordBar.setAnimation(null);
        mMainActivity.postOnCameraOperationQueue(() -> {
            cameraStopRecording();
            for (UVCDevice uvcDevice : mOnScreenUSBCameras)
                if (uvcDevice.state == UVCDevice.State.stateVideoStarted) {
                    uvcDevice.usbCamera.stopStreaming();
                    uvcDevice.state = UVCDevice.State.stateVideoInitialized;
                    if (uvcDevice.previewPane != null) {
                        uvcDevice.previewPane.setUSBCamera(null);
                        uvcDevice.previewPane = null;
                    }
                }
        });
    }

    /**
     * The bar is centered only in portrait with both panes visible. Otherwise it uses its original
     * bottom placement.
     */
    private void updateRecordBarLayout(boolean isPortrait) {
        mRecordBar.setLayoutParams(isPortrait && mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE ?
                mRecordBarCenteredLayout : mRecordBarBottomLayout);
    }

    /**
     * Any previous warning is cancelled first. Two panes expect portrait and one pane expects
     * landscape; with no panes nothing is shown.
     */
    private void warnIfWrongOrientation(boolean isPortrait) {
        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }
        if (mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE) {
            if (!isPortrait)
                mOrientationWarning = mMainActivity.displayWarningMessage(
                        getString(R.string.intubate_rotate_to_portrait), false);
        } else if (mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE) {
            if (isPortrait)
                mOrientationWarning = mMainActivity.displayWarningMessage(
                        getString(R.string.intubate_rotate_to_landscape), false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsStarted = true;
        startCameras();
    }
    @Override
    public void onStop() {
        // Cleared before stopping, so a later visibility callback will not restart cameras until
        // onStart.
        mIsStarted = false;
        stopCameras();
        super.onStop();
    }
    @Override
    public void onFragmentBecameInvisible() {
        // Stops the cameras and drops any orientation warning, so it does not linger over other
        // fragments.
        stopCameras();

        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }
    }
    @Override
    public void onFragmentBecameVisible() {
        // Restarts only between onStart and onStop.
        if (mIsStarted)
            startCameras();
    }
    @Override
    public void onOrientationChanged(boolean isPortrait) {
        // Landscape places panes side by side and portrait stacks them. The bar layout and warning
        // are refreshed to match.
        mVideoPaneLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        updateRecordBarLayout(isPortrait);
        warnIfWrongOrientation(isPortrait);
    }
    @Override
    public boolean suppressBatteryWarning() {
        // No battery alert when camera is on
        return mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE ||
                mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE;
    }

}
