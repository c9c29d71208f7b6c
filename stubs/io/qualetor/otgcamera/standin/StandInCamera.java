/*
 * Stand-in (a device): a USB Video Class camera and its driver, for the Robolectric host, where no
 * camera can be plugged in. Each camera has its own descriptor bytes (a video control interface with
 * a camera terminal and a processing unit, a video streaming interface with MJPEG and YUY2 formats,
 * sizes and frame rates), string descriptors, control values that SET_CUR changes, probe and commit,
 * and while streaming it sends frames of one solid colour at the committed rate with increasing
 * timestamps (MJPEG frames are JPEG pictures it encodes itself). It can be told to fail with an error
 * code. ShadowUSBCamera (the driver's native methods) and ShadowStandInConnection (the connection's
 * file descriptor and raw descriptors) hand the app's calls to it.
 */
package io.qualetor.otgcamera.standin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class StandInCamera {
    private static final Map<String, StandInCamera> sCameras = new ConcurrentHashMap<>();
    private static int sNextFd = 100;

    private static final int VC_INTERFACE = 0, VS_INTERFACE = 1, CAMERA_TERMINAL = 1, PROCESSING_UNIT = 2;

    public final UsbDevice device;
    public final int color;
    final int fd;
    final byte[] descriptors;
    private final String[] mStrings;
    /** By unit << 8 | selector: size, min, max, res, def, cur. */
    private final Map<Integer, long[]> mControls = new HashMap<>();
    /** Per format index: data format; per format and frame index: width, height. */
    private final Map<Integer, String> mFormats = new HashMap<>();
    private final Map<Integer, int[]> mFrames = new HashMap<>();
    private final byte[] mProbe = new byte[34];
    private int[] mCommitted;
    private volatile Thread mStreamThread;
    private volatile int mFailure;
    /** The host's app when plugged in: the stream ends with it (at the end of a test). */
    private final Object mApplication = RuntimeEnvironment.getApplication();

    /**
     * Camera 1 (1209:0001, red): MJPEG 640x480 at 30 and 15 fps, 1280x720 at 30 and 15, 320x240 at
     * 30, YUY2 320x240 at 15 and 5, 640x480 at 5; exposure (auto), brightness, contrast, saturation,
     * white balance (auto). Camera 2 (1209:0002, blue): MJPEG 640x480 at 30, 320x240 at 30 and 15;
     * brightness, contrast, gain.
     */
    public static StandInCamera create(int which) {
        StandInCamera camera = new StandInCamera(which);
        StandInCamera old = sCameras.put(camera.device.getDeviceName(), camera);
        if (old != null) {
            old.stopStreaming();
        }
        return camera;
    }

    static StandInCamera forFd(int fd) {
        for (StandInCamera camera : sCameras.values()) {
            if (camera.fd == fd) {
                return camera;
            }
        }
        return null;
    }

    static StandInCamera forDevice(UsbDevice device) {
        return device == null ? null : sCameras.get(device.getDeviceName());
    }

    private StandInCamera(int which) {
        boolean first = which == 1;
        fd = sNextFd++;
        color = first ? 0xFFD03020 : 0xFF2050D0;
        mStrings = new String[]{"Stand-in cameras", "Stand-in Camera " + which, "SIM-000" + which};
        Bytes d = new Bytes();
        // Device: USB 2.0, miscellaneous class with interface association, 64-byte ep0.
        d.add(18, 1, 0x00, 0x02, 0xEF, 2, 1, 64).add16(0x1209).add16(which).add16(0x0100).add(1, 2, 3, 1);
        Bytes units = new Bytes();
        int cameraControls = first ? 1 << 1 | 1 << 3 : 0;
        units.add(18, 0x24, 2, CAMERA_TERMINAL).add16(0x0201).add(0, 0).add16(0).add16(0).add16(0).add(3)
                .add(cameraControls, cameraControls >> 8, 0);
        int puControls = first ? 1 | 1 << 1 | 1 << 3 | 1 << 6 | 1 << 12 : 1 | 1 << 1 | 1 << 9;
        units.add(12, 0x24, 5, PROCESSING_UNIT, CAMERA_TERMINAL).add16(0).add(2, puControls, puControls >> 8, 0, 0);
        units.add(9, 0x24, 3, 3).add16(0x0101).add(0, PROCESSING_UNIT, 0);
        Bytes vc = new Bytes().add(13, 0x24, 1).add16(0x0110).add16(13 + units.size()).add32(48000000)
                .add(1, VS_INTERFACE).add(units.toByteArray());
        Bytes vs = new Bytes();
        if (first) {
            format(vs, 1, "MJPEG", new int[][]{{640, 480, 30, 15}, {1280, 720, 30, 15}, {320, 240, 30}});
            format(vs, 2, "YUY2", new int[][]{{320, 240, 15, 5}, {640, 480, 5}});
        } else {
            format(vs, 1, "MJPEG", new int[][]{{640, 480, 30}, {320, 240, 30, 15}});
        }
        int numFormats = first ? 2 : 1;
        Bytes vsHeader = new Bytes().add(13 + numFormats, 0x24, 1, numFormats).add16(13 + numFormats + vs.size())
                .add(0x81, 0, 3, 0, 0, 0, 1).add(new byte[numFormats]);
        Bytes config = new Bytes();
        config.add(8, 0x0B, VC_INTERFACE, 2, 14, 3, 0, 0); // interface association
        config.add(9, 4, VC_INTERFACE, 0, 0, 14, 1, 0, 2).add(vc.toByteArray());
        config.add(9, 4, VS_INTERFACE, 0, 0, 14, 2, 0, 0).add(vsHeader.toByteArray()).add(vs.toByteArray());
        // Alternate settings 1 and 2: isochronous IN endpoint 0x81, 1024 bytes and 3 x 1024 bytes.
        config.add(9, 4, VS_INTERFACE, 1, 1, 14, 2, 0, 0).add(7, 5, 0x81, 5).add16(0x0400).add(1);
        config.add(9, 4, VS_INTERFACE, 2, 1, 14, 2, 0, 0).add(7, 5, 0x81, 5).add16(0x1400).add(1);
        d.add(9, 2).add16(9 + config.size()).add(2, 1, 0, 0x80, 250).add(config.toByteArray());
        descriptors = d.toByteArray();

        if (first) {
            control(CAMERA_TERMINAL, 0x02, 1, 1, 8, 0x09, 8);         // auto-exposure mode, auto
            control(CAMERA_TERMINAL, 0x04, 4, 3, 2047, 1, 156);       // exposure time (100 us)
            control(PROCESSING_UNIT, 0x07, 2, 0, 100, 1, 60);         // saturation
            control(PROCESSING_UNIT, 0x0A, 2, 2800, 6500, 10, 4600);  // white balance temperature
            control(PROCESSING_UNIT, 0x0B, 1, 0, 1, 1, 1);            // its auto switch, on
        } else {
            control(PROCESSING_UNIT, 0x04, 2, 0, 100, 1, 0);          // gain
        }
        control(PROCESSING_UNIT, 0x02, 2, -64, 64, 1, 0);             // brightness
        control(PROCESSING_UNIT, 0x03, 2, 0, 100, 1, 50);             // contrast

        UsbInterface[] interfaces = {new UsbInterface(VC_INTERFACE, 0, null, 14, 1, 0),
                new UsbInterface(VS_INTERFACE, 0, null, 14, 2, 0), new UsbInterface(VS_INTERFACE, 1, null, 14, 2, 0)};
        interfaces[0].setEndpoints(new Parcelable[0]);
        interfaces[1].setEndpoints(new Parcelable[0]);
        interfaces[2].setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 5, 1024, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (1 + which), 0x1209, which, 0xEF, 2, 1, mStrings[0],
                mStrings[1], "1.00", new UsbConfiguration[]{configuration}, mStrings[2], false, false, false, false,
                true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return mStrings[2];
                    }
                });
    }

    private void format(Bytes vs, int index, String name, int[][] frames) {
        mFormats.put(index, name);
        boolean mjpeg = name.equals("MJPEG");
        if (mjpeg) {
            vs.add(11, 0x24, 6, index, frames.length, 1, 1, 0, 0, 0, 0);
        } else {
            vs.add(27, 0x24, 4, index, frames.length).add(name.getBytes(StandardCharsets.US_ASCII))
                    .add(0x00, 0x00, 0x10, 0x00, 0x80, 0x00, 0x00, 0xAA, 0x00, 0x38, 0x9B, 0x71).add(16, 1, 0, 0, 0, 0);
        }
        for (int f = 0; f < frames.length; f++) {
            int w = frames[f][0], h = frames[f][1], rates = frames[f].length - 2;
            mFrames.put(index << 8 | (f + 1), new int[]{w, h});
            vs.add(26 + 4 * rates, 0x24, mjpeg ? 7 : 5, f + 1, 0).add16(w).add16(h).add32(w * h * 16 * 5)
                    .add32(w * h * 16 * 30).add32(w * h * 2).add32(10000000 / frames[f][2]).add(rates);
            for (int r = 0; r < rates; r++) {
                vs.add32(10000000 / frames[f][2 + r]);
            }
        }
    }

    private void control(int unit, int selector, int size, long min, long max, long res, long def) {
        mControls.put(unit << 8 | selector, new long[]{size, min, max, res, def, def});
    }

    /** The current value of a processing unit (unit 2) or camera terminal (unit 1) control. */
    public synchronized long controlValue(int unit, int selector) {
        return mControls.get(unit << 8 | selector)[5];
    }

    /** Plugs the camera in: the device list holds it, with the permission a user grants. */
    public void plugIn(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** The intent the system starts the app with when the camera is attached. */
    public Intent attachedIntent() {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    public void unplug(Context context) {
        stopStreaming();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * The next start of streaming fails with this code; a running stream reports it as a fatal
     * error and stops. A device reset clears it.
     */
    public void failWith(int errorCode) {
        mFailure = errorCode;
    }

    public boolean isStreaming() {
        return mStreamThread != null;
    }

    // The driver's side, called by ShadowUSBCamera. Transfers return the bytes moved or -code.

    synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] data, int length) {
        boolean in = (requestType & 0x80) != 0;
        if (requestType == 0x80 && request == 6 && value >> 8 == 3) {
            byte[] string = (value & 0xFF) == 0 ? new byte[]{4, 3, 0x09, 0x04} : stringDescriptor(value & 0xFF);
            if (string == null) {
                return -4;
            }
            int n = Math.min(length, string.length);
            System.arraycopy(string, 0, data, 0, n);
            return n;
        }
        if ((requestType & 0x7F) != 0x21) {
            return -4;
        }
        int selector = value >> 8;
        if (index == VS_INTERFACE) {
            return streamingRequest(in, request, selector, data, length);
        }
        long[] control = mControls.get((index >> 8) << 8 | selector);
        if ((index & 0xFF) != VC_INTERFACE || control == null || length != control[0]) {
            return -4;
        }
        if (!in && request == 0x01) {
            long v = 0;
            for (int i = length - 1; i >= 0; i--) {
                v = v << 8 | (data[i] & 0xFF);
            }
            if (control[1] < 0 && (data[length - 1] & 0x80) != 0) {
                v -= 1L << (8 * length);
            }
            if (v < control[1] || v > control[2]) {
                return -4;
            }
            control[5] = v;
            return length;
        }
        int slot = request == 0x81 ? 5 : request == 0x82 ? 1 : request == 0x83 ? 2 : request == 0x84 ? 3
                : request == 0x87 ? 4 : -1;
        if (!in || slot < 0) {
            return -4;
        }
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (control[slot] >> (8 * i));
        }
        return length;
    }

    private byte[] stringDescriptor(int index) {
        if (index > mStrings.length) {
            return null;
        }
        byte[] text = mStrings[index - 1].getBytes(StandardCharsets.UTF_16LE);
        byte[] string = new byte[text.length + 2];
        string[0] = (byte) string.length;
        string[1] = 3;
        System.arraycopy(text, 0, string, 2, text.length);
        return string;
    }

    private int streamingRequest(boolean in, int request, int selector, byte[] data, int length) {
        if ((selector != 1 && selector != 2) || length < 26 || length > mProbe.length) {
            return -4;
        }
        if (in) {
            if (request != 0x81) {
                return -4;
            }
            System.arraycopy(mProbe, 0, data, 0, length);
            return length;
        }
        if (request != 0x01) {
            return -4;
        }
        int[] size = mFrames.get((data[2] & 0xFF) << 8 | (data[3] & 0xFF));
        if (size == null) {
            // Not offered: the camera answers with its first format and frame.
            data[2] = 1;
            data[3] = 1;
            size = mFrames.get(1 << 8 | 1);
        }
        int interval = (data[4] & 0xFF) | (data[5] & 0xFF) << 8 | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24;
        if (selector == 2) {
            mCommitted = new int[]{data[2] & 0xFF, size[0], size[1], interval};
            return length;
        }
        System.arraycopy(data, 0, mProbe, 0, length);
        int frameSize = size[0] * size[1] * 2;
        long payload = Math.min(3072, (long) frameSize * 10000000 / interval / 8000 + 12);
        for (int i = 0; i < 4; i++) {
            mProbe[18 + i] = (byte) (frameSize >> (8 * i));
            mProbe[22 + i] = (byte) (payload >> (8 * i));
        }
        return length;
    }

    synchronized int startStreaming(Object usbCamera, int interfaceNumber, int altSetting, int maxPacketSize) {
        int failure = mFailure;
        if (failure != 0) {
            mFailure = 0;
            return failure;
        }
        if (mCommitted == null || interfaceNumber != VS_INTERFACE || altSetting < 1) {
            return 5;
        }
        int[] committed = mCommitted;
        Thread thread = new Thread(() -> stream(usbCamera, committed), "StandInCamera " + device.getProductId());
        thread.setDaemon(true);
        mStreamThread = thread;
        thread.start();
        return 0;
    }

    private void stream(Object usbCamera, int[] committed) {
        int width = committed[1], height = committed[2];
        byte[] frame;
        if (mFormats.get(committed[0]).equals("MJPEG")) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            frame = jpeg.toByteArray();
        } else {
            frame = yuy2(width, height);
        }
        long interval = committed[3] * 100L;
        long timestamp = System.nanoTime();
        while (mStreamThread == Thread.currentThread() && RuntimeEnvironment.application == mApplication) {
            int failure = mFailure;
            if (failure != 0) {
                mFailure = 0;
                mStreamThread = null;
                ReflectionHelpers.callInstanceMethod(usbCamera, "onStreamError",
                        ClassParameter.from(int.class, failure), ClassParameter.from(boolean.class, true));
                return;
            }
            ReflectionHelpers.callInstanceMethod(usbCamera, "onFrame", ClassParameter.from(byte[].class, frame),
                    ClassParameter.from(int.class, frame.length), ClassParameter.from(long.class, timestamp));
            timestamp += interval;
            long wait = timestamp - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private byte[] yuy2(int width, int height) {
        int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
        int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
        int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
        int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        byte[] frame = new byte[width * height * 2];
        for (int i = 0; i < frame.length; i += 4) {
            frame[i] = (byte) y;
            frame[i + 1] = (byte) u;
            frame[i + 2] = (byte) y;
            frame[i + 3] = (byte) v;
        }
        return frame;
    }

    synchronized void stopStreaming() {
        mStreamThread = null;
    }

    synchronized void reset() {
        stopStreaming();
        mFailure = 0;
        mCommitted = null;
    }

    /** A little-endian byte writer for descriptors. */
    private static class Bytes {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Bytes add(int... values) {
            for (int value : values) {
                bytes.write(value);
            }
            return this;
        }

        Bytes add(byte[] values) {
            bytes.write(values, 0, values.length);
            return this;
        }

        Bytes add16(int value) {
            return add(value & 0xFF, value >> 8 & 0xFF);
        }

        Bytes add32(int value) {
            return add16(value & 0xFFFF).add16(value >>> 16);
        }

        int size() {
            return bytes.size();
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
