/*
 * Stand-in (a device), part of StandInCamera: the file descriptor and raw descriptors of a USB
 * connection to a stand-in camera, which Robolectric's own UsbDeviceConnection shadow does not
 * give. Registered for the Robolectric host in robolectric.properties.
 */
package io.qualetor.otgcamera.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection mRealConnection;

    private StandInCamera camera() {
        return StandInCamera.forDevice(ReflectionHelpers.<UsbDevice>getField(mRealConnection, "mDevice"));
    }

    @Implementation
    protected int getFileDescriptor() {
        StandInCamera camera = camera();
        return camera == null ? -1 : camera.fd;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        StandInCamera camera = camera();
        return camera == null ? null : camera.descriptors.clone();
    }
}
