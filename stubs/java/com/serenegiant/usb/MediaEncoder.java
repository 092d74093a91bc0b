/*
 * Stand-in for the UVC camera library's recorder (the library is not served): one stream of a
 * recording, registered with its MediaMuxerWrapper.
 */
package com.serenegiant.usb;

public abstract class MediaEncoder {

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);
        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    private final MediaEncoderListener mListener;
    private boolean mPrepared;

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    void prepare() {
        if (!mPrepared) {
            mPrepared = true;
            mListener.onPrepared(this);
        }
    }

    void startRecording() {
    }

    void stopRecording() {
        mListener.onStopped(this);
    }
}
