/*
 * Stand-in for the UVC camera library's camera and its native driver (these machines have
 * neither): 640x480 frames, 30 a second.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import renvaren.android.viewer.StandInCaptureDevice;

public class UVCCamera extends StandInCaptureDevice {
    public UVCCamera(UsbDevice device, UsbDeviceConnection connection, boolean audio) {
        super(device, connection, 640, 480, 30);
    }
}
