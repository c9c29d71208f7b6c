package io.qualetor.otgcamera.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.view.Surface;

/**
 * One attached USB video device and where it stands: permission, open camera, streaming, error.
 * MainActivity and the fragments change it on the camera operation queue.
 */
public class UVCDevice {
    public enum State {
        statePermissionNotAsked,
        statePermissionAsked,
        statePermissionGranted,
        statePermissionDenied,
        stateVideoInitialized,
        stateVideoStarted,
        stateVideoStopped,
        stateVideoError,
        stateErrorDialogDisplayed,
        stateCameraReset,
        stateDeviceGone,
    }

    /**
     * Format asked for when the preferences name none.
     */
    private static final String DEFAULT_DATA_FORMAT = "MJPEG";
    /**
     * Error code when the camera offers no frame format of the wanted data format.
     */
    private static final int ERROR_NO_FRAME_FORMAT = 7;
    /**
     * Error code when the device is not open, as MainActivity uses it for a failed open.
     */
    private static final int ERROR_NOT_OPEN = 12;

    public final UsbDevice device;
    public final String deviceName;
    public final int vid;
    public final int pid;
    public State state = State.statePermissionNotAsked;
    public int errorCode;
    public UsbDeviceConnection connection;
    public USBCamera usbCamera;
    public int streamingInterface;
    public String serialNumber;
    public String productName;
    public String manufacturerName;
    public int paneIndex;
    public USBCameraPreview previewPane;
    private USBCameraPreferences mDefaultPreferences;

    public UVCDevice(UsbDevice device) {
        this.device = device;
        deviceName = device.getDeviceName();
        vid = device.getVendorId();
        pid = device.getProductId();
    }

    /**
     * Stops streaming, releases the camera and closes the connection. The state and previewPane
     * are left to the caller; calling it again does nothing.
     */
    public void shutdown() {
        if (usbCamera != null) {
            usbCamera.stopStreaming();
            usbCamera.release();
            usbCamera = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Asks the camera to reset itself. MainActivity then drops the device and finds it again.
     */
    public void resetDevice() {
        if (usbCamera != null) {
            usbCamera.resetDevice();
        }
        state = State.stateCameraReset;
    }

    /**
     * The preferences startStreaming uses when given none.
     */
    public void setDefaultPreferences(USBCameraPreferences preferences) {
        mDefaultPreferences = preferences;
    }

    /**
     * Selects the preferred frame format, or the first one of that data format when the preferred
     * size or fps is not offered, and starts streaming. The result is also stored in errorCode;
     * on success the state becomes stateVideoStarted.
     */
    public int startStreaming(USBCameraPreferences preferences, Surface surface, int flags) {
        if (usbCamera == null) {
            return errorCode = ERROR_NOT_OPEN;
        }
        if (preferences == null) {
            preferences = mDefaultPreferences != null ? mDefaultPreferences : new USBCameraPreferences();
        }
        String dataFormat = preferences.mFormat != null ? preferences.mFormat : DEFAULT_DATA_FORMAT;
        USBCamera.FrameFormat format = usbCamera.pickSuitableFrameFormat(streamingInterface, dataFormat,
                new int[]{preferences.mFrameWidth, 0},
                new int[]{preferences.mFrameHeight, 0},
                new int[]{preferences.mFps, 0});
        if (format == null) {
            USBCamera.FrameFormat[] formats = usbCamera.getFrameTypeList(streamingInterface, dataFormat);
            if (formats == null || formats.length == 0) {
                return errorCode = ERROR_NO_FRAME_FORMAT;
            }
            format = formats[0];
        }
        errorCode = usbCamera.selectFrameFormat(streamingInterface, format);
        if (errorCode == 0) {
            errorCode = usbCamera.startStreaming(surface, flags);
        }
        if (errorCode == 0) {
            state = State.stateVideoStarted;
        }
        return errorCode;
    }
}
