package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.view.Surface;

// Full behaviour: the Cameras issue. Until then every method is a placeholder.
public class USBCamera {
    public interface ErrorCallback {
        void onError(int errorCode, boolean fatalError);
    }

    public static class DeviceInfo {
        public String getSerialNumber() {
            return null;
        }

        public String getProduct() {
            return null;
        }

        public String getManufacturer() {
            return null;
        }
    }

    public static class FrameFormat {
        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }

        public int getFps() {
            return 0;
        }
    }

    public static class FrameDataFormat {
        public String dataFormat;
        public FrameFormat[] frameFormats = new FrameFormat[0];
    }

    public static class VideoControl {
        public long getCurrent() {
            return 0;
        }

        public long getDefault() {
            return 0;
        }

        public long getMinValue() {
            return 0;
        }

        public long getMaxValue() {
            return 0;
        }

        public long getRes() {
            return 0;
        }

        public String getTextDescription(Context context) {
            return "";
        }

        public void setCurrent(long value) {
        }

        public void setAutoMode(boolean autoMode) {
        }

        public void saveToPreferences(USBCameraPreferences preferences) {
        }
    }

    public USBCamera(int fd, byte[] rawDescriptors) {
    }

    public static String getExtendedLog() {
        return "";
    }

    public int initialize() {
        return 0;
    }

    public void setErrorCallback(ErrorCallback callback) {
    }

    public DeviceInfo getDeviceInfo() {
        return null;
    }

    public int[] getStreamingInterfaces() {
        return new int[0];
    }

    public FrameDataFormat[] getFrameDataFormatList(int streamingInterface) {
        return new FrameDataFormat[0];
    }

    public FrameFormat[] getFrameTypeList(int streamingInterface, String dataFormat) {
        return new FrameFormat[0];
    }

    public FrameFormat pickSuitableFrameFormat(int streamingInterface, String dataFormat,
                                               int[] widths, int[] heights, int[] fpsValues) {
        return null;
    }

    public int selectFrameFormat(int streamingInterface, FrameFormat format) {
        return 0;
    }

    public FrameFormat getCurrentFormat() {
        return null;
    }

    public VideoControl[] getVideoControls() {
        return new VideoControl[0];
    }

    public void readPreferences(USBCameraPreferences preferences) {
    }

    public int startStreaming(Surface surface, int flags) {
        return 0;
    }

    public void stopStreaming() {
    }

    public void resetDevice() {
    }

    public void release() {
    }
}
