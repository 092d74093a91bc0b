/*
 * Stand-in for the UVC camera library's recorder (the library is not served): the microphone's
 * audio stream, read with AudioRecord and handed to the recording as PCM.
 */
package com.serenegiant.usb;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class MediaAudioEncoder extends MediaEncoder {
    static final int SAMPLE_RATE = 48000;
    static final int CHANNELS = 2;

    private volatile boolean mRecording;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void startRecording() {
        mRecording = true;
        new Thread("audio encoder") {
            @Override
            public void run() {
                int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
                try {
                    record.startRecording();
                    byte[] buffer = new byte[size];
                    while (mRecording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read <= 0) {
                            break;
                        }
                        // Raw PCM goes straight to the muxer here, whereas the library's
                        // MediaAudioEncoder first encodes the audio to AAC with MediaCodec.
                        mMuxer.inputAudioData(buffer, read);
                        Thread.sleep(read * 1000L / (SAMPLE_RATE * CHANNELS * 2));
                    }
                } catch (Exception e) {
                } finally {
                    record.release();
                }
            }
        }.start();
    }

    @Override
    void stopRecording() {
        mRecording = false;
        super.stopRecording();
    }
}
