/*
 * Stand-in for the UVC camera library's recorder (the library is not served): the video stream,
 * whose frames reach the recording through MediaMuxerWrapper.addCheckSum.
 */
package com.serenegiant.usb;

public class MediaVideoEncoder extends MediaEncoder {
    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }
}
