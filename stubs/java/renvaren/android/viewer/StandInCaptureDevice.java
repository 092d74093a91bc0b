/*
 * Stand-in for a USB capture device and its native driver (these machines have neither): what the
 * Easycap and UVC stand-ins share. From startPreview until release it produces YUV 4:2:0 frames at
 * the device's size and rate on the main looper, stamps the watermark into them, reports each
 * frame, hands it to the frame callback while recording, and plays the GL thread's part for the
 * view's renderer (GLSurfaceView gets no surface here) with a GL10 that does nothing.
 */
package renvaren.android.viewer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import renvaren.android.viewer.view.MyGLRenderer;
import renvaren.android.viewer.view.MyGLSurfaceView;

public abstract class StandInCaptureDevice implements ViewerScreen.VideoDevice {

    /** A GL10 whose calls do nothing: there is no GL here. */
    static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                    : method.getReturnType() == boolean.class ? Boolean.FALSE : null);

    protected final UsbDevice mDevice;
    private final UsbDeviceConnection mConnection;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    protected int mWidth;
    protected int mHeight;
    protected int mFps;

    private volatile ViewerScreen.OnSurfaceChangedListener mSurfaceChangedListener;
    private volatile ViewerScreen.OnEasycapFrameAvailableListener mFrameListener;
    protected volatile ViewerScreen.OnAudioDataListener mAudioListener;
    protected volatile IFrameCallback mFrameCallback;

    private int[] mWatermark;
    private int mWatermarkX, mWatermarkY, mWatermarkWidth, mWatermarkHeight;

    private MyGLSurfaceView mView;
    private boolean mSurfaceReady;
    boolean mRunning;
    private long mStartTime;
    protected int mFrameNumber;
    private ByteBuffer mFrame;

    protected StandInCaptureDevice(UsbDevice device, UsbDeviceConnection connection, int width, int height, int fps) {
        mDevice = device;
        mConnection = connection;
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    public void setOnSurfaceChangedListener(ViewerScreen.OnSurfaceChangedListener listener) {
        mSurfaceChangedListener = listener;
    }

    public void setOnFrameAvailableListener(ViewerScreen.OnEasycapFrameAvailableListener listener) {
        mFrameListener = listener;
    }

    public void setOnAudioDataListener(ViewerScreen.OnAudioDataListener listener) {
        mAudioListener = listener;
    }

    public boolean isAudioStreamWorking() {
        return false;
    }

    public void setFrameWatermark(int[] pixels, int x, int y, int width, int height) {
        mWatermarkX = x;
        mWatermarkY = y;
        mWatermarkWidth = width;
        mWatermarkHeight = height;
        mWatermark = pixels.clone();
    }

    public void startPreview(MyGLSurfaceView previewView) {
        mView = previewView;
        previewView.getRenderer().setOnSurfaceEventListener(new MyGLRenderer.OnSurfaceEventListener() {
            public void onSurfaceCreated(MyGLRenderer renderer) {
            }

            public void onSurfaceChanged(MyGLRenderer renderer) {
                ViewerScreen.OnSurfaceChangedListener listener = mSurfaceChangedListener;
                if (listener != null) {
                    listener.onSurfaceChanged();
                }
            }
        });
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        mHandler.post(mFrameRunnable);
    }

    public void startRecord(IFrameCallback callback, Surface surface) {
        mFrameCallback = callback;
    }

    public void stopRecord() {
        mFrameCallback = null;
    }

    public void release() {
        mRunning = false;
        mFrameCallback = null;
        mHandler.removeCallbacks(mFrameRunnable);
        mConnection.close();
    }

    /** Whether this frame goes to the recording too. */
    protected boolean isRecordedFrame(int frameNumber) {
        return true;
    }

    /** Called after each frame, for what a device adds (audio). */
    protected void onFrameProduced() {
    }

    private final Runnable mFrameRunnable = new Runnable() {
        public void run() {
            if (!mRunning) {
                return;
            }
            MyGLRenderer renderer = mView.getRenderer();
            // The renderer's surface is set up once, when the view first has a nonzero size, and
            // later size changes never reach onSurfaceChanged, unlike GLSurfaceView, which calls
            // it again whenever the surface size changes.
            if (!mSurfaceReady && mView.getWidth() > 0 && mView.getHeight() > 0) {
                mSurfaceReady = true;
                // The EGLConfig passed here is null, whereas GLSurfaceView passes the config it
                // chose.
                renderer.onSurfaceCreated(NO_GL, null);
                renderer.onSurfaceChanged(NO_GL, mView.getWidth(), mView.getHeight());
            }
            produceFrame();
            if (mSurfaceReady) {
                renderer.onDrawFrame(NO_GL);
            }
            ViewerScreen.OnEasycapFrameAvailableListener listener = mFrameListener;
            if (listener != null) {
                listener.onFrameAvailable();
            }
            IFrameCallback callback = mFrameCallback;
            if (callback != null && isRecordedFrame(mFrameNumber)) {
                callback.onFrame(mFrame, mFrame.capacity());
            }
            onFrameProduced();
            mFrameNumber++;
            if (mRunning) {
                mHandler.postAtTime(this, mStartTime + mFrameNumber * 1000L / mFps);
            }
        }
    };

    /** A moving test pattern: a luma ramp that scrolls, grey chroma, and the watermark's luma on top. */
    private void produceFrame() {
        int lumaSize = mWidth * mHeight;
        if (mFrame == null || mFrame.capacity() != lumaSize * 3 / 2) {
            mFrame = ByteBuffer.allocateDirect(lumaSize * 3 / 2);
            for (int i = lumaSize; i < mFrame.capacity(); i++) {
                mFrame.put(i, (byte) 128);
            }
        }
        byte[] row = new byte[mWidth];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                row[x] = (byte) (x + y + mFrameNumber * 4);
            }
            mFrame.position(y * mWidth);
            mFrame.put(row);
        }
        int[] watermark = mWatermark;
        if (watermark != null) {
            for (int y = 0; y < mWatermarkHeight; y++) {
                for (int x = 0; x < mWatermarkWidth; x++) {
                    int fx = mWatermarkX + x;
                    int fy = mWatermarkY + y;
                    int argb = watermark[y * mWatermarkWidth + x];
                    int alpha = argb >>> 24;
                    if (alpha == 0 || fx < 0 || fy < 0 || fx >= mWidth || fy >= mHeight) {
                        continue;
                    }
                    int luma = (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
                    int under = mFrame.get(fy * mWidth + fx) & 0xff;
                    mFrame.put(fy * mWidth + fx, (byte) ((luma * alpha + under * (255 - alpha)) / 255));
                }
            }
        }
        mFrame.position(0);
    }
}
