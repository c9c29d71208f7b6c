/*
 * Parses the raw USB descriptors once in initialize, collecting each video streaming interface
 * with its formats, frame sizes, intervals and per-alternate-setting payload capacity, and
 * building a VideoControl for each camera-terminal or processing-unit control the descriptors
 * advertise. Callers then pick a frame format, negotiate it with selectFrameFormat, and call
 * startStreaming, which uses the interface, format and maximum payload size that selectFrameFormat
 * stored to choose an alternate setting. So initialize must come first and selectFrameFormat
 * before startStreaming. Frames come back from the driver through onFrame to the preview set with
 * setPreview, and stream errors go through onStreamError to the error callback. A static, bounded
 * event log is shared by all instances.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import io.qualetor.otgcamera.R;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A USB Video Class camera on an open USB connection. It reads the formats, frame sizes, frame
 * rates and controls from the configuration's descriptors, as the UVC specification lays them out,
 * and talks to the camera with class requests. The transfers themselves go through its driver,
 * the native methods below, which are handed the connection's file descriptor; the driver hands
 * each received frame to onFrame and streaming errors to onStreamError.
 * Methods return 0 or an error code, each with a uvcerror_N string.
 */
public class USBCamera {
    private static final String TAG = "USBCamera";

    /**
     * Called from onStreamError on the driver's thread with the driver's code; fatalError is true
     * when the stream has already ended.
     */
    public interface ErrorCallback {
        void onError(int errorCode, boolean fatalError);
    }

    // Error codes (uvcerror_N). 6, 8, 10 and 11 come from the driver.
    private static final int ERROR_DESCRIPTORS = 1;
    private static final int ERROR_NO_STREAMING_INTERFACE = 2;
    /**
     * Returned for an unknown interface, a null format, a format the camera rewrites during probe,
     * or startStreaming with no format selected.
     */
    private static final int ERROR_FORMAT_NOT_SUPPORTED = 3;
    /**
     * Used when a control transfer moves a different number of bytes than asked and the driver
     * reported no negative code.
     */
    private static final int ERROR_CONTROL_REQUEST = 4;
    /**
     * startStreaming returns this when the selected interface listed no endpoint in any alternate
     * setting.
     */
    private static final int ERROR_START_STREAMING = 5;
    /**
     * initialize returns this when the file descriptor is negative.
     */
    private static final int ERROR_NO_CONNECTION = 12;

    // Descriptor types and UVC subtypes
    private static final int DT_DEVICE = 1, DT_INTERFACE = 4, DT_ENDPOINT = 5, CS_INTERFACE = 0x24;
    private static final int CC_VIDEO = 14, SC_VIDEOCONTROL = 1, SC_VIDEOSTREAMING = 2;
    private static final int VC_HEADER = 1, VC_INPUT_TERMINAL = 2, VC_PROCESSING_UNIT = 5;
    private static final int VS_FORMAT_UNCOMPRESSED = 4, VS_FRAME_UNCOMPRESSED = 5;
    private static final int VS_FORMAT_MJPEG = 6, VS_FRAME_MJPEG = 7;
    /**
     * wTerminalType of a camera input terminal; other input terminals are ignored, so their
     * controls never appear.
     */
    private static final int ITT_CAMERA = 0x0201;

    // Class requests
    private static final int SET_CUR = 0x01, GET_CUR = 0x81, GET_MIN = 0x82, GET_MAX = 0x83, GET_RES = 0x84,
            GET_DEF = 0x87;
    /**
     * Class-specific requests addressed to an interface, host to device and device to host; wValue
     * carries the selector in its high byte.
     */
    private static final int REQUEST_TYPE_SET = 0x21, REQUEST_TYPE_GET = 0xA1;
    private static final int VS_PROBE_CONTROL = 1, VS_COMMIT_CONTROL = 2;
    private static final int TIMEOUT_MS = 1000;

    /**
     * Bound of sLog; at 200 lines each new line drops the oldest.
     */
    private static final int LOG_LINES = 200;
    /**
     * Static, so every camera and the driver's thread write to the same log; all access
     * synchronizes on this deque.
     */
    private static final ArrayDeque<String> sLog = new ArrayDeque<>();

    /**
     * The last camera events, oldest first, for crash reports.
     */
    public static String getExtendedLog() {
        // Joining under the lock keeps log() from changing the deque while it is read.
        synchronized (sLog) {
            return String.join("\n", sLog);
        }
    }

    static void log(String message) {
        Log.d(TAG, message);
        // A new formatter each call, so no formatter instance is shared between threads.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (sLog) {
            // Keeps the size at most LOG_LINES by discarding the oldest line first.
            if (sLog.size() == LOG_LINES) {
                sLog.removeFirst();
            }
            sLog.addLast(time + " " + message);
        }
    }

    /**
     * Filled by initialize from the device descriptor's string indexes; a field stays null when
     * its index is 0 or the read fails.
     */
    public static class DeviceInfo {
        String manufacturer, product, serialNumber;

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getProduct() {
            return product;
        }

        public String getManufacturer() {
            return manufacturer;
        }
    }

    /**
     * One frame size at one frame interval; a size listing three intervals becomes three
     * FrameFormats, same indexes, different fps. formatIndex and frameIndex are the values sent in
     * the probe.
     */
    public static class FrameFormat {
        final String dataFormat;
        final int formatIndex, frameIndex, width, height;
        /** Frame interval in 100 ns units. */
        final int interval;

        FrameFormat(String dataFormat, int formatIndex, int frameIndex, int width, int height, int interval) {
            this.dataFormat = dataFormat;
            this.formatIndex = formatIndex;
            this.frameIndex = frameIndex;
            this.width = width;
            this.height = height;
            this.interval = interval;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFps() {
            // Example: interval 333333 gives 10000000 / 333333 = 30.00003, rounded to 30.
            // initialize never creates an interval of 0 or less, so this does not divide by zero.
            return Math.round(10000000f / interval);
        }

        String getDataFormat() {
            return dataFormat;
        }
    }

    /**
     * dataFormat is "MJPEG" or four ASCII characters read from the uncompressed format's GUID,
     * trimmed; frameFormats keeps descriptor order.
     */
    public static class FrameDataFormat {
        public String dataFormat;
        public FrameFormat[] frameFormats = new FrameFormat[0];
    }

    /**
     * One per interface whose alternate setting 0 is video streaming; number is the interface
     * number used as wIndex in probe and commit.
     */
    private static class StreamingInterface {
        int number;
        /**
         * Each endpoint descriptor overwrites this, so the last endpoint listed for the interface
         * is the one streamed from.
         */
        int endpointAddress;
        final ArrayList<FrameDataFormat> formats = new ArrayList<>();
        /** Max bytes per (micro)frame of each alternate setting's endpoint, by alternate setting. */
        final ArrayList<int[]> altSettings = new ArrayList<>();
    }

    /**
     * A camera terminal or processing unit control: name key, string, whether it sits in the
     * processing unit, bmControls bit, selector, size in bytes, signed, and the selector of its
     * automatic switch (0 for none; negative for the auto-exposure mode control).
     */
    private static final Object[][] CONTROLS = {
            {"brightness", R.string.uvc_control_brightness, true, 0, 0x02, 2, true, 0},
            {"contrast", R.string.uvc_control_contrast, true, 1, 0x03, 2, false, 0},
            {"hue", R.string.uvc_control_hue, true, 2, 0x06, 2, true, 0x10},
            {"saturation", R.string.uvc_control_saturation, true, 3, 0x07, 2, false, 0},
            {"sharpness", R.string.uvc_control_sharpness, true, 4, 0x08, 2, false, 0},
            {"gamma", R.string.uvc_control_gamma, true, 5, 0x09, 2, false, 0},
            {"whiteBalance", R.string.uvc_control_white_balance, true, 6, 0x0A, 2, false, 0x0B},
            {"backlight", R.string.uvc_control_backlight, true, 8, 0x01, 2, false, 0},
            {"gain", R.string.uvc_control_gain, true, 9, 0x04, 2, false, 0},
            {"exposure", R.string.uvc_control_exposure, false, 3, 0x04, 4, false, -0x02},
            {"focus", R.string.uvc_control_focus, false, 5, 0x06, 2, false, 0x08},
            {"zoom", R.string.uvc_control_zoom, false, 9, 0x0B, 2, false, 0},
    };
    // Auto-exposure mode values: manual, and aperture priority (automatic exposure time).
    private static final int AE_MODE_MANUAL = 1, AE_MODE_APERTURE_PRIORITY = 8;

    /**
     * Inner class because its requests use the camera's transfer and mControlInterface. min, max,
     * res, def, cur and auto are cached from the last read and updated after each successful set.
     */
    public class VideoControl {
        final String name;
        final int nameId, selector, wIndex, size, autoSelector;
        final boolean signed;
        long min, max, res, def, cur;
        boolean auto;

        /**
         * wIndex puts the unit id in the high byte and the control interface in the low byte; unit
         * 2 on interface 0 gives 0x0200. mControlInterface must already be parsed, so controls are
         * built after the descriptor walk.
         */
        VideoControl(Object[] row, int unitId) {
            name = (String) row[0];
            nameId = (int) row[1];
            selector = (int) row[4];
            size = (int) row[5];
            signed = (boolean) row[6];
            autoSelector = (int) row[7];
            wIndex = unitId << 8 | mControlInterface;
        }

        /**
         * Five GET requests in order; the first to fail returns false before any field is
         * assigned, and initialize then drops the control. res is raised to at least 1 so a
         * reported step of 0 never reaches callers.
         */
        boolean read() {
            long[] values = new long[5];
            int[] requests = {GET_MIN, GET_MAX, GET_RES, GET_DEF, GET_CUR};
            for (int i = 0; i < 5; i++) {
                Long value = getValue(requests[i], selector, size, signed);
                if (value == null) {
                    return false;
                }
                values[i] = value;
            }
            min = values[0];
            max = values[1];
            res = Math.max(values[2], 1);
            def = values[3];
            cur = values[4];
            if (autoSelector != 0) {
                Long value = getValue(GET_CUR, Math.abs(autoSelector), 1, false);
                // A positive autoSelector reads a flag byte, any nonzero meaning auto; the
                // exposure case counts any mode but manual (1) as auto. A failed read leaves auto
                // false.
                auto = value != null && (autoSelector > 0 ? value != 0 : value != AE_MODE_MANUAL);
            }
            return true;
        }

        /**
         * Null when the transfer moves anything but size bytes, including a negative error code.
         */
        private Long getValue(int request, int selector, int size, boolean signed) {
            byte[] data = new byte[size];
            if (transfer(REQUEST_TYPE_GET, request, selector << 8, wIndex, data) != size) {
                return null;
            }
            long value = 0;
            // Bytes are little-endian, so assembly starts from the last byte; {0xF6, 0xFF} gives
            // 0xFFF6 = 65526.
            for (int i = size - 1; i >= 0; i--) {
                value = value << 8 | (data[i] & 0xFF);
            }
            // Sign extension for signed controls: 65526 - 65536 = -10. The size < 8 guard matters
            // because 1L << 64 equals 1 in Java, and an 8-byte value already carries its sign.
            if (signed && size < 8 && (data[size - 1] & 0x80) != 0) {
                value -= 1L << (8 * size);
            }
            return value;
        }

        /**
         * Writes the low byte first and keeps only size bytes of value, so higher bits are
         * dropped. Returns 0 or ERROR_CONTROL_REQUEST, and logs the driver's result on failure.
         */
        private int setValue(int selector, int size, long value) {
            byte[] data = new byte[size];
            for (int i = 0; i < size; i++) {
                data[i] = (byte) (value >> (8 * i));
            }
            int result = transfer(REQUEST_TYPE_SET, SET_CUR, selector << 8, wIndex, data);
            if (result != size) {
                log(String.format(Locale.US, "SET_CUR %s = %d failed: %d", name, value, result));
                return ERROR_CONTROL_REQUEST;
            }
            return 0;
        }

        /**
         * The current value, or Long.MAX_VALUE while the camera sets it automatically.
         */
        public long getCurrent() {
            return auto ? Long.MAX_VALUE : cur;
        }

        public long getDefault() {
            return def;
        }

        public long getMinValue() {
            return min;
        }

        public long getMaxValue() {
            return max;
        }

        public long getRes() {
            return res;
        }

        public String getTextDescription(Context context) {
            return context.getString(nameId);
        }

        public void setCurrent(long value) {
            // On a failed set, cur keeps its old value; on success the camera's own value is read
            // back, falling back to the requested value if that read fails.
            if (setValue(selector, size, value) == 0) {
                Long read = getValue(GET_CUR, selector, size, signed);
                cur = read != null ? read : value;
            }
        }

        /**
         * Switches the camera's automatic setting of this value; a control without one stays
         * manual.
         */
        public void setAutoMode(boolean autoMode) {
            if (autoSelector == 0) {
                return;
            }
            // Flag controls get 1 or 0; the exposure entry (negative selector) gets aperture
            // priority (8) or manual (1). Math.abs turns -0x02 into selector 0x02.
            long value = autoSelector > 0 ? (autoMode ? 1 : 0) : (autoMode ? AE_MODE_APERTURE_PRIORITY : AE_MODE_MANUAL);
            if (setValue(Math.abs(autoSelector), 1, value) == 0) {
                auto = autoMode;
                // After leaving auto, the value the camera settled on is read back so getCurrent
                // reports it.
                if (!autoMode) {
                    Long read = getValue(GET_CUR, selector, size, signed);
                    if (read != null) {
                        cur = read;
                    }
                }
            }
        }

        public void saveToPreferences(USBCameraPreferences preferences) {
            // Auto controls store Long.MAX_VALUE, which readPreferences turns back into auto mode.
            preferences.mControlValues.put(name, getCurrent());
        }
    }

    /**
     * File descriptor of the open connection, passed to every native call; initialize refuses a
     * negative one.
     */
    private final int mFd;
    /**
     * The configuration's raw descriptors, beginning with the 18-byte device descriptor.
     */
    private final byte[] mDescriptors;
    private ErrorCallback mErrorCallback;
    private DeviceInfo mDeviceInfo;
    /**
     * Interface number of the video control interface; stays 0 if none is found.
     */
    private int mControlInterface;
    /**
     * bcdUVC from the class header, e.g. 0x0110 for 1.1; it decides the probe length.
     */
    private int mUvcVersion;
    private final ArrayList<StreamingInterface> mStreamingInterfaces = new ArrayList<>();
    private final ArrayList<VideoControl> mControls = new ArrayList<>();
    private FrameFormat mCurrentFormat;
    private StreamingInterface mCurrentInterface;
    /**
     * dwMaxPayloadTransferSize from the committed probe; startStreaming matches alternate settings
     * against it.
     */
    private int mMaxPayloadSize;
    /**
     * Cleared by stopStreaming and by a fatal stream error.
     */
    private boolean mStreaming;
    /**
     * Read on the driver's thread in onFrame and set elsewhere, so volatile makes the change
     * visible there.
     */
    private volatile USBCameraPreview mPreview;

    public USBCamera(int fd, byte[] rawDescriptors) {
        mFd = fd;
        mDescriptors = rawDescriptors;
    }

    public void setErrorCallback(ErrorCallback callback) {
        mErrorCallback = callback;
    }

    /**
     * Little-endian 16 bits: {0x80, 0x02} gives 0x0280 = 640. u32 joins two halves, so a value
     * with bit 31 set comes out negative.
     */
    private static int u16(byte[] d, int i) {
        return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8;
    }

    private static int u32(byte[] d, int i) {
        return u16(d, i) | u16(d, i + 2) << 16;
    }

    /**
     * Reads the descriptors, the device's strings and the controls' ranges and values.
     */
    public int initialize() {
        if (mFd < 0) {
            return ERROR_NO_CONNECTION;
        }
        byte[] d = mDescriptors;
        // The first descriptor must be the device descriptor; its bytes 14 to 16 are the
        // manufacturer, product and serial string indexes.
        if (d == null || d.length < 18 || d[1] != DT_DEVICE) {
            log("No device descriptor");
            return ERROR_DESCRIPTORS;
        }
        int[] stringIndexes = {d[14] & 0xFF, d[15] & 0xFF, d[16] & 0xFF};
        // Interface fields describe the most recent interface descriptor and apply to every
        // descriptor after it until the next one.
        int interfaceClass = 0, interfaceSubclass = 0, interfaceNumber = -1, altSetting = 0;
        int cameraTerminal = -1, cameraControls = 0, processingUnit = -1, processingControls = 0;
        StreamingInterface streaming = null;
        FrameDataFormat format = null;
        int formatIndex = 0;
        ArrayList<FrameFormat> frames = new ArrayList<>();
        // Each descriptor starts with its length and type, so the walk needs two bytes and then
        // steps by the length.
        for (int i = 0; i + 2 <= d.length; ) {
            int length = d[i] & 0xFF, type = d[i + 1] & 0xFF;
            // A length below 2 would stall or misalign the walk and one past the end would read
            // beyond the buffer, so the whole parse fails.
            if (length < 2 || i + length > d.length) {
                log("Malformed descriptor at " + i);
                return ERROR_DESCRIPTORS;
            }
            int subtype = length > 2 ? d[i + 2] & 0xFF : 0;
            if (type == DT_INTERFACE && length >= 9) {
                interfaceNumber = d[i + 2] & 0xFF;
                altSetting = d[i + 3] & 0xFF;
                interfaceClass = d[i + 5] & 0xFF;
                interfaceSubclass = d[i + 6] & 0xFF;
                if (interfaceClass == CC_VIDEO && interfaceSubclass == SC_VIDEOCONTROL) {
                    mControlInterface = interfaceNumber;
                } else if (interfaceClass == CC_VIDEO && interfaceSubclass == SC_VIDEOSTREAMING && altSetting == 0) {
                    streaming = new StreamingInterface();
                    streaming.number = interfaceNumber;
                    mStreamingInterfaces.add(streaming);
                }
            } else if (type == DT_ENDPOINT && length >= 7 && streaming != null && interfaceNumber == streaming.number
                    && interfaceSubclass == SC_VIDEOSTREAMING) {
                // Example: 0x1400 has 0x400 = 1024 bytes and (0x1400 >> 11) & 3 = 2 extra
                // transactions, so 1024 * 3 = 3072.
                int packet = u16(d, i + 4);
                // Bits 11 and 12 count additional transactions per microframe.
                streaming.altSettings.add(new int[]{altSetting, (packet & 0x7FF) * (1 + (packet >> 11 & 3))});
                streaming.endpointAddress = d[i + 2] & 0xFF;
            } else if (type == CS_INTERFACE && interfaceClass == CC_VIDEO && interfaceSubclass == SC_VIDEOCONTROL) {
                if (subtype == VC_HEADER && length >= 5) {
                    // bcdUVC sits at offset 3 of the video control header.
                    mUvcVersion = u16(d, i + 3);
                } else if (subtype == VC_INPUT_TERMINAL && length >= 15 && u16(d, i + 4) == ITT_CAMERA) {
                    // bTerminalID at offset 3; bControlSize at 14 and the bmControls bitmap from
                    // 15. The processing unit keeps them at 7 and 8.
                    cameraTerminal = d[i + 3] & 0xFF;
                    cameraControls = readBitmap(d, i + 15, d[i + 14] & 0xFF);
                } else if (subtype == VC_PROCESSING_UNIT && length >= 8) {
                    processingUnit = d[i + 3] & 0xFF;
                    processingControls = readBitmap(d, i + 8, d[i + 7] & 0xFF);
                }
            } else if (type == CS_INTERFACE && streaming != null && interfaceSubclass == SC_VIDEOSTREAMING) {
                if (subtype == VS_FORMAT_MJPEG || subtype == VS_FORMAT_UNCOMPRESSED) {
                    // A new format descriptor closes the previous format, which receives the
                    // frames collected since it began.
                    addFormat(streaming, format, frames);
                    format = new FrameDataFormat();
                    formatIndex = d[i + 3] & 0xFF;
                    format.dataFormat = subtype == VS_FORMAT_MJPEG ? "MJPEG"
                            : new String(d, i + 5, 4, StandardCharsets.US_ASCII).trim();
                } else if ((subtype == VS_FRAME_MJPEG || subtype == VS_FRAME_UNCOMPRESSED) && format != null
                        && length >= 26) {
                    // Frame descriptor fields: bFrameIndex at 3, wWidth at 5, wHeight at 7,
                    // bFrameIntervalType at 25, intervals from 26.
                    int frameIndex = d[i + 3] & 0xFF, width = u16(d, i + 5), height = u16(d, i + 7);
                    int intervalType = d[i + 25] & 0xFF;
                    // Discrete intervals are listed; a continuous range gives its shortest and longest.
                    int count = intervalType == 0 ? 2 : intervalType;
                    // Each 4-byte read must end inside this descriptor. Type 3 with length 38
                    // reads offsets 26, 30 and 34; type 0 reads only the minimum and maximum, not
                    // the step.
                    for (int k = 0; k < count && i + 26 + 4 * k + 4 <= i + length; k++) {
                        int interval = u32(d, i + 26 + 4 * k);
                        // Intervals of 0, or negative from bit 31, are skipped.
                        if (interval > 0) {
                            frames.add(new FrameFormat(format.dataFormat, formatIndex, frameIndex, width, height,
                                    interval));
                        }
                    }
                }
            }
            i += length;
        }
        if (streaming != null) {
            // Flushes the last format, which no later format descriptor closed.
            addFormat(streaming, format, frames);
        }
        if (mStreamingInterfaces.isEmpty()) {
            log("No video streaming interface");
            return ERROR_NO_STREAMING_INTERFACE;
        }

        mDeviceInfo = new DeviceInfo();
        mDeviceInfo.manufacturer = readString(stringIndexes[0]);
        mDeviceInfo.product = readString(stringIndexes[1]);
        mDeviceInfo.serialNumber = readString(stringIndexes[2]);

        // A control is built only when its unit was found and its bit (row[3]) is set in that
        // unit's bmControls; brightness needs bit 0 of the processing unit's bitmap.
        for (Object[] row : CONTROLS) {
            boolean inProcessingUnit = (boolean) row[2];
            int unit = inProcessingUnit ? processingUnit : cameraTerminal;
            int bitmap = inProcessingUnit ? processingControls : cameraControls;
            if (unit >= 0 && (bitmap & 1 << (int) row[3]) != 0) {
                VideoControl control = new VideoControl(row, unit);
                if (control.read()) {
                    mControls.add(control);
                } else {
                    log("Control " + control.name + " unreadable");
                }
            }
        }
        log(String.format(Locale.US, "Initialized %s: UVC %x, %d streaming interface(s), %d controls",
                mDeviceInfo.product, mUvcVersion, mStreamingInterfaces.size(), mControls.size()));
        return 0;
    }

    /**
     * Reads up to four bytes little-endian, stopping at the buffer's end; bits beyond 31 of a
     * larger bmControls are ignored.
     */
    private static int readBitmap(byte[] d, int offset, int size) {
        int bitmap = 0;
        for (int k = 0; k < Math.min(size, 4) && offset + k < d.length; k++) {
            bitmap |= (d[offset + k] & 0xFF) << (8 * k);
        }
        return bitmap;
    }

    /**
     * The frames list is cleared whether or not format is null, so each format starts empty;
     * toArray copies, so clearing leaves the stored array intact.
     */
    private static void addFormat(StreamingInterface streaming, FrameDataFormat format, ArrayList<FrameFormat> frames) {
        if (format != null) {
            format.frameFormats = frames.toArray(new FrameFormat[0]);
            streaming.formats.add(format);
        }
        frames.clear();
    }

    /**
     * A string descriptor in the device's first language, or null.
     */
    private String readString(int index) {
        // Index 0 means the device has no such string.
        if (index == 0) {
            return null;
        }
        byte[] languages = new byte[4];
        // Standard GET_DESCRIPTOR (request 6) for string descriptor 0, whose bytes 2 and 3 hold
        // the first language ID used below.
        if (nativeControlTransfer(mFd, 0x80, 6, 0x0300, 0, languages, 4, TIMEOUT_MS) < 4) {
            return null;
        }
        byte[] data = new byte[255];
        int length = nativeControlTransfer(mFd, 0x80, 6, 0x0300 | index, u16(languages, 2), data, data.length,
                TIMEOUT_MS);
        if (length < 2) {
            return null;
        }
        // Skips the 2-byte header and takes the smaller of bLength and the bytes received: bLength
        // 14 yields 12 bytes, six UTF-16 characters.
        return new String(data, 2, Math.min(length, data[0] & 0xFF) - 2, StandardCharsets.UTF_16LE);
    }

    private int transfer(int requestType, int request, int value, int index, byte[] data) {
        // The whole buffer is the transfer length; the result is bytes moved or minus an error
        // code.
        return nativeControlTransfer(mFd, requestType, request, value, index, data, data.length, TIMEOUT_MS);
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public int[] getStreamingInterfaces() {
        // Interface numbers in descriptor order.
        int[] numbers = new int[mStreamingInterfaces.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = mStreamingInterfaces.get(i).number;
        }
        return numbers;
    }

    private StreamingInterface findInterface(int number) {
        for (StreamingInterface streaming : mStreamingInterfaces) {
            if (streaming.number == number) {
                return streaming;
            }
        }
        return null;
    }

    public FrameDataFormat[] getFrameDataFormatList(int streamingInterface) {
        StreamingInterface streaming = findInterface(streamingInterface);
        // A fresh array each call, empty for an unknown interface.
        return streaming == null ? new FrameDataFormat[0] : streaming.formats.toArray(new FrameDataFormat[0]);
    }

    public FrameFormat[] getFrameTypeList(int streamingInterface, String dataFormat) {
        for (FrameDataFormat format : getFrameDataFormatList(streamingInterface)) {
            if (format.dataFormat.equals(dataFormat)) {
                // The first format with that name; its stored array itself is returned.
                return format.frameFormats;
            }
        }
        return new FrameFormat[0];
    }

    /**
     * The first frame format of the data format that matches a size wish and an fps wish, trying
     * the size wishes (widths[i] x heights[i]) in order and, for each, the fps wishes in order; 0
     * matches any value. Null when the camera offers no such frame format.
     */
    public FrameFormat pickSuitableFrameFormat(int streamingInterface, String dataFormat,
                                               int[] widths, int[] heights, int[] fpsValues) {
        // heights must be at least as long as widths. With widths {1920, 0}, heights {1080, 0} and
        // fps {30, 0}, it tries 1920x1080 at 30, 1920x1080 at any rate, any size at 30, then
        // anything.
        FrameFormat[] formats = getFrameTypeList(streamingInterface, dataFormat);
        for (int i = 0; i < widths.length; i++) {
            for (int fps : fpsValues) {
                for (FrameFormat format : formats) {
                    if ((widths[i] == 0 || widths[i] == format.width) && (heights[i] == 0 || heights[i] == format.height)
                            && (fps == 0 || fps == format.getFps())) {
                        return format;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Negotiates the format with the camera (probe, then commit).
     */
    public int selectFrameFormat(int streamingInterface, FrameFormat format) {
        StreamingInterface streaming = findInterface(streamingInterface);
        if (streaming == null || format == null) {
            return ERROR_FORMAT_NOT_SUPPORTED;
        }
        // Any running stream is stopped before the stream parameters are renegotiated.
        stopStreaming();
        // The probe is 26 bytes for UVC 1.0 and 34 from 1.1 on; each transfer below must move
        // exactly this many bytes.
        byte[] probe = new byte[mUvcVersion >= 0x0110 ? 34 : 26];
        probe[0] = 1; // bmHint: keep the frame interval
        // Bytes 2 and 3 carry the format and frame index, bytes 4 to 7 the interval little-endian;
        // the zeroed rest is left for the camera to fill.
        probe[2] = (byte) format.formatIndex;
        probe[3] = (byte) format.frameIndex;
        for (int k = 0; k < 4; k++) {
            probe[4 + k] = (byte) (format.interval >> (8 * k));
        }
        int result = transfer(REQUEST_TYPE_SET, SET_CUR, VS_PROBE_CONTROL << 8, streaming.number, probe);
        if (result == probe.length) {
            // GET_CUR reads the camera's adjusted probe back into the same buffer.
            result = transfer(REQUEST_TYPE_GET, GET_CUR, VS_PROBE_CONTROL << 8, streaming.number, probe);
        }
        if (result != probe.length) {
            log("Probe failed: " + result);
            // A negative driver result becomes its positive code, e.g. -8 gives 8; a short
            // transfer gives ERROR_CONTROL_REQUEST.
            return result < 0 ? -result : ERROR_CONTROL_REQUEST;
        }
        // The camera may replace the indexes with ones it supports; any change counts as a
        // refusal.
        if (probe[2] != (byte) format.formatIndex || probe[3] != (byte) format.frameIndex) {
            log("Camera refused format " + format.dataFormat + " " + format.width + "x" + format.height);
            return ERROR_FORMAT_NOT_SUPPORTED;
        }
        // Commits exactly the probe the camera returned.
        result = transfer(REQUEST_TYPE_SET, SET_CUR, VS_COMMIT_CONTROL << 8, streaming.number, probe);
        if (result != probe.length) {
            log("Commit failed: " + result);
            return result < 0 ? -result : ERROR_CONTROL_REQUEST;
        }
        // dwMaxPayloadTransferSize sits at offset 22 of the probe.
        mMaxPayloadSize = u32(probe, 22);
        mCurrentInterface = streaming;
        mCurrentFormat = format;
        log(String.format(Locale.US, "Selected %s %dx%d@%d", format.dataFormat, format.width, format.height,
                format.getFps()));
        return 0;
    }

    public FrameFormat getCurrentFormat() {
        return mCurrentFormat;
    }

    public VideoControl[] getVideoControls() {
        // A copy; the controls themselves are shared.
        return mControls.toArray(new VideoControl[0]);
    }

    /**
     * Applies the saved control values; Long.MAX_VALUE switches the control to automatic. A control
     * with no saved value goes back to its default, automatic where it has auto.
     */
    public void readPreferences(USBCameraPreferences preferences) {
        // Example: a saved exposure of 156 turns auto off (mode 1) and then sets 156; with nothing
        // saved, focus goes to auto and contrast to its default.
        for (VideoControl control : mControls) {
            Long value = preferences.mControlValues.get(control.name);
            if (value == null) {
                value = control.autoSelector != 0 ? Long.MAX_VALUE : control.def;
            }
            // value is unboxed here, so this compares numbers, not objects.
            if (value == Long.MAX_VALUE) {
                control.setAutoMode(true);
            } else {
                // For a control without auto, setAutoMode returns at once.
                control.setAutoMode(false);
                control.setCurrent(value);
            }
        }
    }

    /**
     * Starts the selected format on the alternate setting with the smallest endpoint that carries
     * the negotiated payload. The preview gets the frames (setUSBCamera), so surface and flags go
     * unused.
     */
    public int startStreaming(Surface surface, int flags) {
        if (mCurrentFormat == null) {
            return ERROR_FORMAT_NOT_SUPPORTED;
        }
        // An already running stream is left as it is; a new format goes through selectFrameFormat,
        // which stops it first.
        if (mStreaming) {
            return 0;
        }
        // The smallest capacity not below the payload: with 192, 384 and 3072 bytes and a payload
        // of 2000, 3072 is chosen. Settings without an endpoint never enter the list.
        int[] best = null;
        for (int[] alt : mCurrentInterface.altSettings) {
            if (alt[1] >= mMaxPayloadSize && (best == null || alt[1] < best[1])) {
                best = alt;
            }
        }
        if (best == null && !mCurrentInterface.altSettings.isEmpty()) {
            // When none is large enough, the last listed setting is used.
            best = mCurrentInterface.altSettings.get(mCurrentInterface.altSettings.size() - 1);
        }
        if (best == null) {
            return ERROR_START_STREAMING;
        }
        int result = nativeStartStreaming(mFd, mCurrentInterface.number, best[0], mCurrentInterface.endpointAddress,
                best[1]);
        log("Start streaming: " + result);
        // A failed start leaves mStreaming false, so a later call tries again.
        mStreaming = result == 0;
        return result;
    }

    public void stopStreaming() {
        if (mStreaming) {
            // A no-op when not streaming, so stopStreaming may be called repeatedly.
            mStreaming = false;
            nativeStopStreaming(mFd, mCurrentInterface.number);
            log("Stopped streaming");
        }
    }

    public void resetDevice() {
        stopStreaming();
        log("Reset device: " + nativeResetDevice(mFd));
    }

    public void release() {
        stopStreaming();
        mPreview = null;
    }

    void setPreview(USBCameraPreview preview) {
        mPreview = preview;
    }

    USBCameraPreview getPreview() {
        return mPreview;
    }

    /**
     * From the driver, on its thread: one whole frame of the current format, and when it was
     * taken (ns).
     */
    private void onFrame(byte[] frame, int length, long timestamp) {
        // A local copy, so a concurrent setPreview or release between the check and the call
        // cannot null it.
        USBCameraPreview preview = mPreview;
        if (preview != null) {
            preview.onFrame(this, frame, length, timestamp);
        }
    }

    /**
     * From the driver: a streaming error; a fatal one has ended the stream.
     */
    private void onStreamError(int errorCode, boolean fatal) {
        log("Stream error " + errorCode + (fatal ? " (fatal)" : ""));
        if (fatal) {
            // A fatal error clears the flag, so the next startStreaming restarts and stopStreaming
            // skips the native stop.
            mStreaming = false;
        }
        // A local copy of the callback, read once on the driver's thread.
        ErrorCallback callback = mErrorCallback;
        if (callback != null) {
            callback.onError(errorCode, fatal);
        }
    }

    // The driver. A transfer returns the bytes moved, or minus an error code.
    private static native int nativeControlTransfer(int fd, int requestType, int request, int value, int index,
                                                    byte[] data, int length, int timeoutMs);

    /**
     * An instance method, so the driver receives this object, on which it calls onFrame and
     * onStreamError.
     */
    private native int nativeStartStreaming(int fd, int interfaceNumber, int altSetting, int endpointAddress,
                                            int maxPacketSize);

    private static native int nativeStopStreaming(int fd, int interfaceNumber);

    private static native int nativeResetDevice(int fd);
}
