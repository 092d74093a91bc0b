/*
 * Stand-in for the Easycap capture device and its native driver (these machines have neither):
 * 720x480 frames for NTSC or 720x576 for PAL, 30 or 25 a second (60 with high frame rate), and
 * while audio is on a 48 kHz stereo 16-bit tone for the audio listener.
 */
package renvaren.android.viewer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class Easycap extends StandInCaptureDevice {
    static final int AUDIO_SAMPLE_RATE = 48000;

    private final boolean mAudio;
    private boolean mHiFrameRateRecord = true;
    private volatile boolean mAudioOn;
    private int mAudioChunks;
    private long mAudioSamples;

    /** videoFormat: 0 NTSC, otherwise PAL. */
    public Easycap(UsbDevice device, UsbDeviceConnection connection, int videoFormat, boolean audio) {
        super(device, connection, 720, videoFormat == 0 ? 480 : 576, videoFormat == 0 ? 30 : 25);
        mAudio = audio;
    }

    public void setHiFrameRate(boolean hiFrameRate, boolean hiFrameRateRecord) {
        if (hiFrameRate) {
            mFps = 60;
        }
        mHiFrameRateRecord = !hiFrameRate || hiFrameRateRecord;
    }

    public void toggleAudio(boolean on) {
        mAudioOn = on && mAudio;
    }

    @Override
    public boolean isAudioStreamWorking() {
        return mAudioOn && mAudioChunks > 0;
    }

    /** At a high frame rate without high frame rate recording, every other frame is recorded. */
    @Override
    protected boolean isRecordedFrame(int frameNumber) {
        return mHiFrameRateRecord || frameNumber % 2 == 0;
    }

    @Override
    protected void onFrameProduced() {
        ViewerScreen.OnAudioDataListener listener = mAudioListener;
        if (!mAudioOn || listener == null) {
            return;
        }
        int samples = AUDIO_SAMPLE_RATE / mFps;
        byte[] pcm = new byte[samples * 4];
        for (int i = 0; i < samples; i++) {
            short value = (short) (Math.sin(2 * Math.PI * 440 * (mAudioSamples + i) / AUDIO_SAMPLE_RATE) * 8000);
            for (int channel = 0; channel < 2; channel++) {
                pcm[i * 4 + channel * 2] = (byte) value;
                pcm[i * 4 + channel * 2 + 1] = (byte) (value >> 8);
            }
        }
        mAudioSamples += samples;
        mAudioChunks++;
        listener.onAudioDataListener(pcm, pcm.length);
    }
}
