/*
 * Stand-in for the UVC camera library's frame callback (the library is not served).
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame, int size);
}
