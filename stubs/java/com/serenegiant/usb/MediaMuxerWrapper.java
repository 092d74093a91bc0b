/*
 * Stand-in for the UVC camera library's recorder (the library is not served). It writes the
 * recording through android.media.MediaMuxer: each frame handed to addCheckSum is a sample of the
 * video track and each PCM chunk handed to inputAudioData one of the audio track. When it stops,
 * the file is handed to the media scanner.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import renvaren.android.viewer.ViewerScreen;

public class MediaMuxerWrapper {
    private final String mOutputPath;
    private final Context mContext;
    private final boolean mAudio;
    private final MediaMuxer mMuxer;
    private final List<MediaEncoder> mEncoders = new ArrayList<MediaEncoder>();
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private boolean mStarted;
    private volatile boolean mIsStopping;
    private long mStartTime;
    private long mLastTimeUs;
    private long mCheckSum;

    public MediaMuxerWrapper(String outputPath, Context context, boolean audio) throws IOException {
        mOutputPath = outputPath;
        mContext = context;
        mAudio = audio;
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    public synchronized void prepare() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.prepare();
        }
    }

    public synchronized void startRecording() {
        MediaFormat video = new MediaFormat();
        video.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        mVideoTrack = mMuxer.addTrack(video);
        if (mAudio) {
            mAudioTrack = mMuxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, MediaAudioEncoder.SAMPLE_RATE, MediaAudioEncoder.CHANNELS));
        }
        // Starts the muxer at once with every track declared, where the library waits until each
        // encoder has added its track.
        mMuxer.start();
        mStarted = true;
        mStartTime = SystemClock.elapsedRealtimeNanos();
        for (MediaEncoder encoder : mEncoders) {
            encoder.prepare();
            encoder.startRecording();
        }
    }

    /** Frames come through the frame callback: there is no encoder input surface. */
    public Surface getInputSurface() {
        return null;
    }

    public boolean isStopping() {
        return mIsStopping;
    }

    /** Adds the frame to the running checksum and writes it to the video track. */
    public synchronized void addCheckSum(ByteBuffer frame, int size) {
        for (int i = 0; i < size; i++) {
            mCheckSum = mCheckSum * 31 + frame.get(i);
        }
        writeSample(mVideoTrack, frame, size);
    }

    public synchronized void inputAudioData(byte[] data, int size) {
        writeSample(mAudioTrack, ByteBuffer.wrap(data, 0, size), size);
    }

    private void writeSample(int track, ByteBuffer data, int size) {
        if (!mStarted || mIsStopping || track < 0) {
            return;
        }
        // presentation times must not go backwards
        mLastTimeUs = Math.max(mLastTimeUs, (SystemClock.elapsedRealtimeNanos() - mStartTime) / 1000);
        mBufferInfo.set(0, size, mLastTimeUs, 0);
        mMuxer.writeSampleData(track, data, mBufferInfo);
    }

    public void stopRecording() {
        List<MediaEncoder> encoders;
        synchronized (this) {
            if (mIsStopping) {
                return;
            }
            mIsStopping = true;
            if (mStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            encoders = new ArrayList<MediaEncoder>(mEncoders);
        }
        for (MediaEncoder encoder : encoders) {
            encoder.stopRecording();
        }
        new ViewerScreen.MediaScanner(mContext).startScan(mOutputPath);
    }
}
