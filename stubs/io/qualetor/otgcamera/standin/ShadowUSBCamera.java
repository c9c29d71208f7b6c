/*
 * Stand-in (a device), part of StandInCamera: the USB camera driver's native methods of
 * io.qualetor.otgcamera.camera.USBCamera, registered for the Robolectric host in
 * robolectric.properties. Each call goes to the stand-in camera that owns the file descriptor;
 * an unknown descriptor has no connection (error 12).
 */
package io.qualetor.otgcamera.standin;

import io.qualetor.otgcamera.camera.USBCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(USBCamera.class)
public class ShadowUSBCamera {
    private static final int NO_CONNECTION = 12;

    @RealObject
    private USBCamera mRealCamera;

    @Implementation
    protected static int nativeControlTransfer(int fd, int requestType, int request, int value, int index,
                                               byte[] data, int length, int timeoutMs) {
        StandInCamera camera = StandInCamera.forFd(fd);
        return camera == null ? -NO_CONNECTION : camera.controlTransfer(requestType, request, value, index, data, length);
    }

    @Implementation
    protected int nativeStartStreaming(int fd, int interfaceNumber, int altSetting, int endpointAddress,
                                       int maxPacketSize) {
        StandInCamera camera = StandInCamera.forFd(fd);
        return camera == null ? NO_CONNECTION : camera.startStreaming(mRealCamera, interfaceNumber, altSetting, maxPacketSize);
    }

    @Implementation
    protected static int nativeStopStreaming(int fd, int interfaceNumber) {
        StandInCamera camera = StandInCamera.forFd(fd);
        if (camera == null) {
            return NO_CONNECTION;
        }
        camera.stopStreaming();
        return 0;
    }

    @Implementation
    protected static int nativeResetDevice(int fd) {
        StandInCamera camera = StandInCamera.forFd(fd);
        if (camera == null) {
            return NO_CONNECTION;
        }
        camera.reset();
        return 0;
    }
}
