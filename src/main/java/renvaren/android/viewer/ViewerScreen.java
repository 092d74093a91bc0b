/*
 * Builds the video viewer: it inflates a layout, opens a USB capture device (an Easycap or a UVC
 * camera), previews it on a GL surface and records it to MP4 through a MediaMuxerWrapper. The
 * constructor wires gestures, buttons and the tip. setDevice then opens the device, starts preview
 * and installs the frame, surface-changed and USB-detach listeners, and release and releaseDevice
 * undo this. Recording moves mCaptureState from STOP to PREPARE in startCapture, to RUNNING when
 * the video encoder reports prepared, and back to STOP from onStopped or a failed start. mMuxer is
 * shared by the UI thread, the start thread and device callbacks, and is guarded by the instance
 * lock. Screen mode, aspect ratio and zoom are kept in shared preferences, and static helpers give
 * record folders, media scanning and an expiry check.
 */
package renvaren.android.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.MediaAudioEncoder;
import com.serenegiant.usb.MediaEncoder;
import com.serenegiant.usb.MediaMuxerWrapper;
import com.serenegiant.usb.MediaVideoEncoder;
import com.serenegiant.usb.UVCCamera;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import renvaren.android.utils.Utils;
import renvaren.android.viewer.view.MyGLSurfaceView;
import renvaren.android.viewer.view.Square;

public class ViewerScreen {
    
    /**
     * Values stored under pref_key_screen_mode; the screen mode button switches between just these
     * two.
     */
    public static final int SCREEN_MODE_NORMAL = 0;
    public static final int SCREEN_MODE_SIDE_BY_SIDE = 1;
    
    /**
     * Capture states; PREPARE lasts from startCapture until the video encoder's onPrepared sets
     * RUNNING.
     */
    private static final int    CAPTURE_STOP    = 0;
    private static final int    CAPTURE_PREPARE = 1;
    private static final int    CAPTURE_RUNNING = 2;
    
    /**
     * Aspect ratio modes; the button steps the mode modulo 2, so only these two values come from
     * it.
     */
    private static final int    SCREEN_ASPECT_RATIO_USB_DEVICE = 0;
    private static final int    SCREEN_ASPECT_RATIO_FULL_SCREEN = 1;
    
    /**
     * The common surface over Easycap and UVCCamera used by setDevice, the watermark setup and the
     * recording path.
     */
    static public interface VideoDevice {
        public void setOnSurfaceChangedListener(OnSurfaceChangedListener listener);
        public void setOnFrameAvailableListener(OnEasycapFrameAvailableListener listener);
        public void setOnAudioDataListener(OnAudioDataListener listener);
        public boolean isAudioStreamWorking();
        public void setFrameWatermark(int[] pixels, int x, int y, int width, int height);
        public void startPreview(MyGLSurfaceView preview_view);
        public void startRecord(IFrameCallback mIFrameCallback, Surface surface);
        public void stopRecord();
        public void release();
    };
    
    /**
     * Points at the handler of the most recently constructed viewer, so showMessageFromNative
     * reaches that instance only.
     */
    public static Handler staticHandler;
    
    Context mContext;
    SharedPreferences mPref;
    /**
     * Built with no explicit Looper, so it runs on the thread that constructs the viewer; worker
     * threads post here to touch views. String messages show as red warning text.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof String) {
                showWarningMessage((String)msg.obj, Color.RED);
            }
        }
    };

    OnViewerCloseListener mOnViewerCloseListener;
    public static interface OnViewerCloseListener {
        public void onViewerCloseListener();
    }
    
    public interface OnSurfaceChangedListener {
        public void onSurfaceChanged();
    }
    
    //easycap interfaces
    public interface OnEasycapFrameAvailableListener {
        public void onFrameAvailable();
    }

    public interface OnAudioDataListener {
        public void onAudioDataListener(byte[] data, int size);
    }
    
    View mTxLayout;
    View mMenuLayout;
    /**
     * Non-null only while a recording is being set up or running; callbacks copy it to a local
     * before use because stopCapture can null it from the UI thread.
     */
    MediaMuxerWrapper mMuxer;
    boolean mRecord;
    boolean mAudio;
    UsbDevice mUsbDevice;
    VideoDevice mVideoDevice;
    
    boolean mShowFps;
    /**
     * Set by the first frame callback; release writes its log line only when at least one frame
     * arrived.
     */
    boolean mFrameOk;
    long mPlayStartTime;

    int mCaptureState = CAPTURE_STOP;
    
    /**
     * Cumulative pinch zoom, multiplied by every scale step: 1.0 then steps of 1.1 and 0.9 gives
     * 0.99. It is saved per screen mode.
     */
    float mScreenSizeScaleFactor = 1;
    
    int mScreenAspectRatioMode ;
    //record
    String mRecordFilePath = "";
    
    private BroadcastReceiver mUsbReceiver;

    /**
     * Reset to false by each constructor and set true when AdManager enables ads; release checks
     * it before logging.
     */
    public static boolean show_ad;

    /**
     * Forwards text to the current viewer's handler, where it appears as a red warning; does
     * nothing before any viewer exists.
     */
    public static void showMessageFromNative(String msg) {
        if (staticHandler != null) {
            Message m = Message.obtain();
            m.obj = msg;
            staticHandler.sendMessage(m);
        }
    }

    /**
     * staticHandler is taken over first, so messages sent during the rest of construction already
     * reach this instance.
     */
    public ViewerScreen(Context context, OnViewerCloseListener onViewerCloseListener) {
        show_ad = false;
        staticHandler = mHandler;

        mContext = context;
        mOnViewerCloseListener = onViewerCloseListener;
        
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        mTxLayout = LayoutInflater.from(mContext).inflate(R.layout.viewer_layout, null);
        mMenuLayout = mTxLayout.findViewById(R.id.menu_layout);
        
        initScreenGesture();

        initFeatureButton();
        initTip();
        
        // Starts the 30-second refresh loop; it keeps reposting itself until release clears the
        // handler.
        mHandler.post(mBatteryUpdateRunnable);

        AdManager.checkAdEnable(mContext, mHandler, new AdManager.OnAdEnableListener() {
            @Override
            public void onEnable() {
                show_ad = true;

            }
        });

        mPlayStartTime = System.currentTimeMillis();
    }

    public View getViewer() {
        return mTxLayout;
    }
    
    /**
     * A null device, or an openDevice that returns null, leaves mVideoDevice null and registers
     * nothing; the other methods check for that.
     */
    public void setDevice(UsbDevice device) {
        if (device != null) {
            mUsbDevice = device;

            final UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
            
            final UsbDeviceConnection connection = usbManager.openDevice(mUsbDevice);
            if (connection != null) {
                // The audio preference is read once here; startCapture uses this value for every
                // recording of this device.
                mAudio = mPref.getBoolean(mContext.getString(R.string.pref_key_enable_audio), false);
                if (isEasycapDevice(mUsbDevice)) {
                    // The Easycap gets the format from getEasycapVideoFormat, 0 for NTSC and 1
                    // otherwise, and its frame rate options come from two separate preferences.
                    mVideoDevice = new Easycap(mUsbDevice, connection, getEasycapVideoFormat(), mAudio);
                    ((Easycap)mVideoDevice).setHiFrameRate(
                            mPref.getBoolean(mContext.getString(R.string.pref_key_high_frame_rate), false), 
                            mPref.getBoolean(mContext.getString(R.string.pref_key_high_frame_rate_record), false));
                }
                else {
                    mVideoDevice = new UVCCamera(mUsbDevice, connection, mAudio);
                }

                final MyGLSurfaceView preview_view = (MyGLSurfaceView)mTxLayout.findViewById(R.id.glsurfaceview);
                mVideoDevice.startPreview(preview_view);
                
                // The ad and the frame watermark are set up only if AdManager reports ads as
                // enabled.
                AdManager.checkAdEnable(mContext, mHandler, new AdManager.OnAdEnableListener() {
                    @Override
                    public void onEnable() {
                        loadAd();
                        setFrameWatermark();
                    }
                });
                
                mShowFps = mPref.getBoolean(mContext.getString(R.string.pref_key_show_fps), false);
                // Frame counter for the fps readout. Frames are counted, and once more than 1000
                // ms have passed since the window start, fps = frames * 1000 / elapsed: 31 frames
                // over 1033 ms gives 30.01 fps. The window then restarts.
                mVideoDevice.setOnFrameAvailableListener(new OnEasycapFrameAvailableListener() {
                    long startTime;
                    double frameCount = 0;
                    @Override
                    public void onFrameAvailable() {
                        // Set before the fps check, so release's log condition works with the fps
                        // display turned off.
                        mFrameOk = true;
                        if (!mShowFps) {
                            return;
                        }
                        frameCount++;
                        // The first counted frame opens the window, so the first readout covers
                        // frames from that moment.
                        if (startTime == 0) {
                            startTime = System.currentTimeMillis();
                        }
                        final long stopTime = System.currentTimeMillis();
                        if ((stopTime - startTime) > 1000) {
                            float fps = (float)(frameCount * 1000 / (stopTime - startTime));
                            
                            final String fpsString = String.format("%.2f fps", fps);
                            showWarningMessage(fpsString, Color.WHITE);

                            frameCount = 0;
                            startTime = stopTime;
                        }
                    }
                });
                
                // One-shot setup once the preview surface exists. It starts auto-record after 1 s
                // and restores the saved side-by-side mode and aspect ratio. It passes save_mode
                // false because the mode already comes from preferences.
                mVideoDevice.setOnSurfaceChangedListener(new OnSurfaceChangedListener() {
                    @Override
                    public void onSurfaceChanged() {
                        final boolean auto_record = mPref.getBoolean(mContext.getString(R.string.pref_key_auto_record), false);
                        if (auto_record) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startCapture();
                                }
                            }, 1000);
                        }
                        
                        int screen_mode = mPref.getInt(mContext.getString(R.string.pref_key_screen_mode), SCREEN_MODE_NORMAL);
                        // Normal mode needs no call here; only side-by-side has to be applied to
                        // the renderer.
                        if (screen_mode == SCREEN_MODE_SIDE_BY_SIDE) {
                            changeScreenMode(screen_mode, false);
                        }
                        mScreenAspectRatioMode = mPref.getInt(mContext.getString(R.string.pref_key_screen_aspect_ratio_mode), SCREEN_ASPECT_RATIO_USB_DEVICE);
                        changeScreenAspectRatio(mScreenAspectRatioMode);
                        
                        // Removing the listener makes this run once; the null check covers a
                        // device released before the surface changed.
                        if (mVideoDevice != null) {
                            mVideoDevice.setOnSurfaceChangedListener(null);
                        }
                    }
                });

                // The detach receiver is registered only after a connection opened, and
                // releaseDevice unregisters it.
                setUsbDetachedReceiver();
            }
        }
    }
    
    /**
     * Pinch changes the zoom, one-finger drags pan the frame or extend the menu timeout, and taps
     * toggle the menu.
     */
    private void initScreenGesture() {
        final ScaleGestureDetector mScaleGestureDetector 
                = new ScaleGestureDetector(mContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        mScreenSizeScaleFactor = mScreenSizeScaleFactor * detector.getScaleFactor();
                        final Square viewScreen = ((MyGLSurfaceView)mTxLayout.findViewById(R.id.glsurfaceview))
                                .getRenderer().getViewScreen();
                        if (viewScreen != null) {
                            viewScreen.setScreenSizeScale(mScreenSizeScaleFactor);
                            // Every scale step reschedules the save, so preferences are written
                            // once, 1 s after the pinch stops.
                            mHandler.removeCallbacks(mScreenSizeSaveRunnable);
                            mHandler.postDelayed(mScreenSizeSaveRunnable, 1000);
                        }
                        return true;
                    }
                });
        
        // The anonymous class's initializer assigns mMenuFadeRunnable while the detector is built,
        // so the field is set by the time the constructor finishes.
        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            {
                // hides the menu some time after it was shown
                mMenuFadeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mMenuLayout.setVisibility(View.GONE);
                    }
                };
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                
                // While the menu shows, a drag only pushes its hiding back to 5 s from now and
                // does not pan.
                if (mMenuLayout.getVisibility() == View.VISIBLE) {
                    mHandler.removeCallbacks(mMenuFadeRunnable);
                    mHandler.postDelayed(mMenuFadeRunnable, 5000);
                    return true;
                }
                
                // Multi-finger moves return false and leave the gesture to the scale detector.
                if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
                    final MyGLSurfaceView preview_view = (MyGLSurfaceView)mTxLayout.findViewById(R.id.glsurfaceview);
                    final Square viewScreen = preview_view.getRenderer().getViewScreen();
                    if (viewScreen != null) {
                        // A false result from onMove means the drag was not used by the view, so
                        // it pans the frame. The distances are negated because GestureDetector
                        // reports the previous position minus the current one.
                        if (viewScreen.onMove(e1.getX(), e1.getY(), e2.getX(), e2.getY()) == false) {
                            if (viewScreen.isSideBySide()) {
                                // In side-by-side, a redraw is asked for only when the adjusting
                                // move reports a change.
                                if (viewScreen.moveFrameWithAutoAdjustFocus(-distanceX, -distanceY)) {
                                    preview_view.requestRender();
                                }
                            }
                            else {
                                viewScreen.moveFrame(-distanceX, -distanceY);
                                preview_view.requestRender();
                            }
                        }
                    }
                    return true;
                }
                else {
                    return false;
                }
            }
            
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mMenuLayout.getVisibility() == View.VISIBLE) {
                    mMenuLayout.setVisibility(View.GONE);
                    mHandler.removeCallbacks(mMenuFadeRunnable);
                }
                else {
                    mMenuLayout.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(mMenuFadeRunnable);
                    mHandler.postDelayed(mMenuFadeRunnable, 5000);
                }
                return true;
            }
        });
        
        // Every event goes to both detectors, and returning true keeps the layout receiving the
        // rest of the gesture.
        mTxLayout.setOnTouchListener(
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    mScaleGestureDetector.onTouchEvent(event);
                    gestureDetector.onTouchEvent(event);
                    
                    return true;
                }
            }
            );
    }
    
    Runnable mMenuFadeRunnable;
        
    /**
     * Clears every pending runnable first (battery loop, menu fade, message hide, zoom save,
     * delayed auto-record) so none runs against a released device. The log line is appended on a
     * worker thread.
     */
    final void release() {
        mHandler.removeCallbacksAndMessages(null);
        releaseDevice();
        
        if (mFrameOk) {
            Thread logWriteThread =  new Thread() {
                    public void run() {
                        if (show_ad == false)
                            FileUtil.appendLog(
                                    mContext,
                                    "[play release] record time(sec): " + AdManager.determineSecondsWithoutAd());

                    };
                };
            logWriteThread.start();
        }
    }
    
    /**
     * stopCapture must come before release because it calls mVideoDevice.stopRecord.
     * unregisterReceiver throws if the receiver is not registered, and that is ignored so release
     * can continue.
     */
    public void releaseDevice() {
        if (mCaptureState != CAPTURE_STOP) {
            stopCapture();
        }
        if (mVideoDevice != null) {
            mVideoDevice.release();
            mVideoDevice = null;
        }
        if (mUsbReceiver != null) {
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            }
            catch (Exception e) {
            }
            mUsbReceiver = null;
        }
    }
    
    /**
     * Closes the viewer only when the detached device equals the one in use; other detach
     * broadcasts return early.
     */
    private void setUsbDetachedReceiver() {
        mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    if (!mUsbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                        return;
                    }
                    if (mOnViewerCloseListener != null) {
                        mOnViewerCloseListener.onViewerCloseListener();
                    }
                }
            }
        };
        
        final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
    }
    
    private void initFeatureButton() {
        ImageButton btn = (ImageButton)mTxLayout.findViewById(R.id.off_toggle);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnViewerCloseListener != null) {
                    mOnViewerCloseListener.onViewerCloseListener();
                }
            }
        });
        
        btn = (ImageButton)mTxLayout.findViewById(R.id.screen_mode_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new mode comes from the stored preference, not from the view, and is saved
                // with the change.
                int mode = mPref.getInt(mContext.getString(R.string.pref_key_screen_mode), SCREEN_MODE_NORMAL);
                if (mode == SCREEN_MODE_NORMAL) {
                    mode = SCREEN_MODE_SIDE_BY_SIDE;
                }
                else {
                    mode = SCREEN_MODE_NORMAL;
                }

                changeScreenMode(mode, true);
            }
        });
        
        btn = (ImageButton)mTxLayout.findViewById(R.id.record_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than STOP, PREPARE included, leads to stopCapture; the icon is
                // refreshed either way.
                if (mCaptureState != CAPTURE_STOP) {
                    stopCapture();
                }
                else if (mCaptureState == CAPTURE_STOP) {
                    startCapture();
                }
                updateRecButton();
            }
        });
        
        btn = (ImageButton)mTxLayout.findViewById(R.id.screen_aspect_ratio_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps 0 to 1 and 1 back to 0.
                mScreenAspectRatioMode++;
                mScreenAspectRatioMode = mScreenAspectRatioMode % 2;

                changeScreenAspectRatio(mScreenAspectRatioMode);
            }
        });
    }
    
    /**
     * The tip shows until its close button is pressed once, which stores false so later viewers
     * skip it.
     */
    private void initTip() {
        final boolean show_tip = mPref.getBoolean(mContext.getString(R.string.pref_key_show_tip), true);
        if (show_tip) {
            final View tip_window = mTxLayout.findViewById(R.id.viewer_tip_window);
            tip_window.setVisibility(View.VISIBLE);
            
            final View close_btn = mTxLayout.findViewById(R.id.viewer_tip_close_btn);
            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tip_window.setVisibility(View.GONE);
                    mPref.edit().putBoolean(mContext.getString(R.string.pref_key_show_tip), false).commit();
                }
            });
        }
    }
    
    /**
     * Sets the renderer's aspect ratio and returns quietly when the view or its screen is missing.
     * In device mode, an Easycap uses 1.5 for NTSC (720/480) or 1.25 otherwise (720/576), and a
     * UVC camera uses 4/3. The button icon shows the other mode, the one a press switches to.
     */
    final void changeScreenAspectRatio(int mode) {
        final MyGLSurfaceView preview_view = (MyGLSurfaceView)mTxLayout.findViewById(R.id.glsurfaceview);
        if (preview_view == null) {
            return;
        }
        
        final Square viewScreen = preview_view.getRenderer().getViewScreen();
        if (viewScreen == null) {
            return;
        }
        
        int imageResourceId = 0;
        if (mode == SCREEN_ASPECT_RATIO_USB_DEVICE) {
            if (viewScreen != null) {
                float aspectRatio;
                
                if (mVideoDevice instanceof Easycap) {
                    String videoFormat = mPref.getString(
                            mContext.getString(R.string.pref_key_easycap_video_format), 
                            mContext.getString(R.string.array_item_easycap_video_format_ntsc));
                    final boolean is_ntsc = videoFormat.equals(mContext.getString(R.string.array_item_easycap_video_format_ntsc));
                    aspectRatio = (is_ntsc? 1.5f : (5f/4f));
                }
                else {
                    aspectRatio = 4f/3f;
                }
                
                viewScreen.setAspectRatio(aspectRatio);
                imageResourceId = R.drawable.ic_screen_ratio_full;
            }
        }
        else if (mode == SCREEN_ASPECT_RATIO_FULL_SCREEN) {
            final float width = preview_view.getWidth();
            final float height = preview_view.getHeight();
            // Longer side over shorter side, so the ratio is the same in either orientation:
            // 1920x1080 gives 1.78.
            float aspectRatio = Math.max(width, height) / Math.min(width, height);
            viewScreen.setAspectRatio(aspectRatio);
            imageResourceId = R.drawable.ic_screen_ratio_usb_src;
        }
        
        final int res_id = imageResourceId;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final ImageButton button = (ImageButton)mTxLayout.findViewById(R.id.screen_aspect_ratio_btn);
                // res_id stays 0 for an unknown mode, and then the icon is left unchanged.
                if (button != null && res_id != 0) {
                    button.setImageResource(res_id);
                    button.invalidate();
                }
            }
        });
    }
    
    /**
     * Loads the zoom saved for the target mode, so normal and side-by-side each keep their own
     * scale. The icon shows the mode a press would switch to. save_mode is true only from the
     * button.
     */
    final void changeScreenMode(final int mode, boolean save_mode) {
        final View v = mTxLayout;
        if (v == null) {
            return;
        }
        
        final MyGLSurfaceView preview_view = (MyGLSurfaceView)v.findViewById(R.id.glsurfaceview);
        if (preview_view == null) {
            return;
        }
        
        final Square viewScreen = preview_view.getRenderer().getViewScreen();
        if (viewScreen != null) {
            viewScreen.setSideBySide(mode != SCREEN_MODE_NORMAL);
            if (viewScreen.isSideBySide()) {
                mScreenSizeScaleFactor = mPref.getFloat(mContext.getString(R.string.pref_key_screen_size_sbs), 1);
            }
            else {
                mScreenSizeScaleFactor = mPref.getFloat(mContext.getString(R.string.pref_key_screen_size), 1);
            }
            viewScreen.setScreenSizeScale(mScreenSizeScaleFactor);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageButton btn = (ImageButton)v.findViewById(R.id.screen_mode_btn);
                    if (mode == SCREEN_MODE_NORMAL) {
                        btn.setImageResource(R.drawable.ic_screen_mode_sbs);
                    }
                    else {
                        btn.setImageResource(R.drawable.ic_screen_mode_normal);
                    }
                    btn.invalidate();
                }
            });
            
            if (save_mode) {
                mPref.edit().putInt(mContext.getString(R.string.pref_key_screen_mode), mode).commit();
            }
        }
    }
    
    /**
     * Places the watermark bitmap centered horizontally near the bottom of the device frame. A UVC
     * frame is taken as 640x480 with 5 px bottom padding, and an Easycap frame as 720 wide, 480 or
     * 576 high, with 10 px. A 200x40 bitmap on UVC gives x = 320 - 100 = 220 and y = 480 - 40 - 5
     * = 435.
     */
    final void setFrameWatermark() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the pixel size as stored, so the frame coordinates
        // below match the bitmap.
        options.inScaled = false;

        final Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.frame_watermark, options);
        final int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        
        int origin_height = 480;
        int origin_width = 640;
        int padding_bottom = 5;
        if (mVideoDevice instanceof Easycap) {
            // 0: NTSC, otherwise PAL
            origin_height = (getEasycapVideoFormat() == 0) ? 480 : 576;
            origin_width = 720;
            padding_bottom = 10;
        }
        
        final int frame_x = origin_width / 2 - bmp.getWidth() / 2;
        final int frame_y = origin_height - bmp.getHeight() - padding_bottom;
        final int width = bmp.getWidth();
        final int height = bmp.getHeight();
        
        mVideoDevice.setFrameWatermark(pixels, frame_x, frame_y, width, height);
        
        // The pixels are already copied into the array, so the bitmap is recycled right after use.
        bmp.recycle();
    }
    
    /**
     * Returns 0 when the stored format equals the NTSC label, and 1 for any other value. NTSC is
     * the default when nothing is stored.
     */
    private int getEasycapVideoFormat() {
        String videoFormat = mPref.getString(
                mContext.getString(R.string.pref_key_easycap_video_format), 
                mContext.getString(R.string.array_item_easycap_video_format_ntsc));

        final boolean is_ntsc = videoFormat.equals(mContext.getString(R.string.array_item_easycap_video_format_ntsc));
        return is_ntsc ? 0 : 1;
    }

    final void setTitle(String title) {
        ((TextView)mTxLayout.findViewById(R.id.viewer_msg_text)).setText(title);
    }

    /**
     * Writes the text directly, without posting or changing visibility, so callers must already be
     * on the view's thread.
     */
    final void showWarningMessage(String msg, int color) {
        final TextView text = (TextView)mTxLayout.findViewById(R.id.video_stream_msg_text);
        text.setTextColor(color);
        text.setText(msg);
    }    

    private Runnable mMsgCloseRunnable = new Runnable() {
        @Override
        public void run() {
            final View msg_layout = mTxLayout.findViewById(R.id.video_stream_msg_layout);
            msg_layout.setVisibility(View.GONE);
        }
    };
    /**
     * A pending hide is cancelled so the new message gets its full duration. Showing is posted and
     * hiding is delayed by duration ms, both on mHandler, so callers may be on any thread.
     */
    final void showMessage(final String msg, final int color, final long duration) {
        mHandler.removeCallbacks(mMsgCloseRunnable);
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final TextView text = (TextView)mTxLayout.findViewById(R.id.video_stream_msg_text);
                text.setTextColor(color);
                text.setText(msg);
                
                final View msg_layout = mTxLayout.findViewById(R.id.video_stream_msg_layout);
                msg_layout.setVisibility(View.VISIBLE);
            }
        });
        
        mHandler.postDelayed(mMsgCloseRunnable, duration);
    }
    
    /**
     * Matches one fixed vendor and product id pair; a null device gives false.
     */
    public static boolean isEasycapDevice(UsbDevice device) {
        return (device != null && device.getVendorId() == 0x1b71 && device.getProductId() == 0x3002);
    }

    /**
     * Saves the zoom under the key for the current mode, the same key changeScreenMode reads back.
     */
    Runnable mScreenSizeSaveRunnable = new Runnable() {
        @Override
        public void run() {
            final View v = mTxLayout;
            if (v == null) {
                return;
            }
            
            final MyGLSurfaceView preview_view = (MyGLSurfaceView)v.findViewById(R.id.glsurfaceview);
            if (preview_view == null) {
                return;
            }
            
            final Square viewScreen = preview_view.getRenderer().getViewScreen();
            if (viewScreen != null) {
                if (viewScreen.isSideBySide()) {
                    mPref.edit().putFloat(mContext.getString(R.string.pref_key_screen_size_sbs), 
                            mScreenSizeScaleFactor).commit();
                }
                else {
                    mPref.edit().putFloat(mContext.getString(R.string.pref_key_screen_size), 
                            mScreenSizeScaleFactor).commit();
                }
            }
        }
    };
    
    /**
     * Below Jelly Bean MR2 (API 18), where MediaMuxer is unavailable, it only shows a message.
     * Otherwise a start happens only from STOP with no muxer, so repeated presses during PREPARE
     * or RUNNING do nothing.
     */
    final void startCapture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final String msg = mContext.getString(R.string.record_fail_msg_for_android_version);
            showMessage(msg, Color.RED, 3000);
        }
        else if (mMuxer == null && mCaptureState == CAPTURE_STOP){
            // The state is set before the thread starts, so a second press while the thread runs
            // already sees PREPARE.
            mCaptureState = CAPTURE_PREPARE;
            
            // File creation and encoder setup run off the UI thread. An exception stops what
            // was set up and resets the state to STOP, so the record button can start again.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        final Calendar c = Calendar.getInstance();
                        final SimpleDateFormat df = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
                        // The file name is local time as yyMMdd_HHmmss; the US locale keeps the
                        // digits ASCII.
                        final String filename = "/" + df.format(new Date(c.getTimeInMillis())) + ".mp4";
                        
                        // Index 0 is the app folder in the shared DCIM directory; recording always
                        // goes there.
                        final String folder_path = ViewerScreen.getRecordFolderPath(mContext)[0];
                        final File folder = new File(folder_path);
                        if (folder.exists() == false) {
                            folder.mkdirs();
                        }
                        
                        mRecordFilePath = folder_path + filename;
                        
                        mMuxer = new MediaMuxerWrapper(mRecordFilePath, mContext, mAudio);
                        
                        // The encoder object is not stored here; it is handed the muxer and the
                        // listener that tracks the state.
                        new MediaVideoEncoder(mMuxer, mMediaEncoderListener);
                        mMuxer.prepare();
                        
                        // An Easycap delivers its own audio data, which is passed to the muxer.
                        // The listener copies mMuxer to a local so a stop between the check and
                        // the call cannot hand it null. Other devices get a MediaAudioEncoder.
                        if (mAudio) {
                            if (mVideoDevice instanceof Easycap) {
                                ((Easycap)mVideoDevice).setOnAudioDataListener(new OnAudioDataListener() {
                                        @Override
                                        public void onAudioDataListener(byte[] data, int size) {
                                            final MediaMuxerWrapper muxer = mMuxer;
                                            if (muxer != null) {
                                                muxer.inputAudioData(data, size);
                                            }
                                        }
                                    });
                                ((Easycap)mVideoDevice).toggleAudio(true);
                            }
                            else {
                                new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
                            }
                        }
                        
                        // The muxer can be cleared by stopCapture on the UI thread while this
                        // thread is still preparing it. The lock keeps a stop from coming between
                        // the check and the start.
                        synchronized (ViewerScreen.this) {
                            if (mMuxer != null) {
                                mMuxer.startRecording();
                                
                                if (mVideoDevice != null) {
                                    // The device renders into the muxer's input surface and
                                    // reports frames through mIFrameCallback.
                                    mVideoDevice.startRecord(mIFrameCallback, mMuxer.getInputSurface());
                                    updateRecButton();
                                }
                            }
                        }
                    }
                    catch (final Exception e) {
                        stopCapture();
                        // The state is reset here because the failure may come before an encoder
                        // could report onStopped.
                        mCaptureState = CAPTURE_STOP;
                        updateRecButton();
                    }
                }
            };
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * Shares the instance lock with the start block in startCapture, so a stop and a start never
     * interleave.
     */
    final synchronized void stopCapture() {
        // Clearing mMuxer here makes the frame and audio callbacks drop further data.
        // mCaptureState is left for an encoder's onStopped to reset to STOP.
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
            if (mVideoDevice != null) {
                mVideoDevice.stopRecord();
            }
        }
    }
    
    /**
     * Only the video encoder's onPrepared sets RUNNING. onStopped from any encoder sets STOP, so
     * with audio the first encoder to stop resets the state.
     */
    final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                mCaptureState = CAPTURE_RUNNING;
            }
        }
        
        @Override
        public void onStopped(MediaEncoder encoder) {
            mCaptureState = CAPTURE_STOP;
            updateRecButton();
        }
    };
    
    /**
     * One scan per startScan: it connects, scans the path once connected, disconnects on
     * completion and broadcasts ACTION_NEW_VIDEO with the URI when the media store returned one.
     */
    public static class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mScanner;
        private String mFilepath = null;
        private Context mContext;
        
        public MediaScanner(Context context) {
            mScanner = new MediaScannerConnection(context, this);
            mContext = context;
        }
        
        public void startScan(String filepath) {
            mFilepath = filepath;
            mScanner.connect();
        }
        
        @Override
        public void onMediaScannerConnected() {
            if (mFilepath != null) {
                // mFilepath is cleared, so a reconnect without a new startScan does not scan
                // again.
                mScanner.scanFile(mFilepath, null);
            }
            mFilepath = null;
        }
        
        @Override
        public void onScanCompleted(String filepath, Uri uri) {
            mScanner.disconnect();
            if (uri != null) {
                Intent intent = new Intent(ViewerMainActivity.ACTION_NEW_VIDEO);
                intent.putExtra(ViewerMainActivity.EXTRA_NEW_VIDEO_URI, uri.toString());
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Index 1 and 2 stay null without a second external files dir, and index 2 also stays null if
     * the path has no "Android" part. A dir such as /storage/ABCD/Android/data/pkg/files is cut to
     * /storage/ABCD/ and becomes /storage/ABCD/DCIM plus the app name.
     */
    public static String[] getRecordFolderPath(final Context context) {
        // 0: internal DCIM, 1: app folder on the SD card, 2: DCIM on the SD card
        final String[] result = new String[3];
        final String app_name = "/" + context.getString(R.string.app_name);
        
        final File externalFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        result[0] = externalFilesDir.getAbsolutePath() + app_name;
        
        final File[] externalFileDirs = ContextCompat.getExternalFilesDirs(context, null);
        if (externalFileDirs.length >= 2 && externalFileDirs[1] != null) {
            result[1] = externalFileDirs[1].getAbsolutePath() + app_name;

            try {
                String path = externalFileDirs[1].getAbsolutePath();
                // indexOf returns -1 when "Android" is absent, and substring then throws; the
                // catch leaves index 2 null.
                path = path.substring(0, path.indexOf("Android"));
                File sdcardRoot = new File(path + Environment.DIRECTORY_DCIM);
                result[2] = sdcardRoot.getAbsolutePath() + app_name;
            } catch (Exception e) {
            }
        }
        
        return result;
    }
    
    /**
     * A dot-named folder under the internal record folder, index 0.
     */
    public static String getThumbnailsFolderPath(Context context) {
        return getRecordFolderPath(context)[0] + "/" + ".thumbnails";
    }
    
    /**
     * Compares only with the SD app folder, index 1, so files under the SD card's DCIM folder,
     * index 2, return false.
     */
    public static boolean isInSdcard(Context context, String filePath) {
        final String[] path_list = getRecordFolderPath(context);
        return (path_list[1] != null) && filePath.startsWith(path_list[1]);
    }
    
    /**
     * Uses a four-digit year, unlike the yyMMdd recording file names.
     */
    public static String getDateTimeString() {
        final GregorianCalendar now = new GregorianCalendar();
        final SimpleDateFormat dateFormat 
                = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(now.getTime());
    }
    
    /**
     * The update is posted, so it may be called from worker threads, and it reads mCaptureState
     * when it runs, not when it is called. It also asks ViewerActivity to refresh its state.
     */
    final void updateRecButton() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final ImageButton rec_button = (ImageButton)mTxLayout.findViewById(R.id.record_btn);
                if (rec_button != null) {
                    if (mCaptureState == CAPTURE_STOP) {
                        rec_button.setImageResource(R.drawable.ic_rec);
                    }
                    else if (mCaptureState != CAPTURE_STOP){
                        rec_button.setImageResource(R.drawable.ic_rec_regular_red);
                    }
                    rec_button.invalidate();
                    if (ViewerActivity.staticHandler != null) {
                        ViewerActivity.staticHandler.sendEmptyMessage(ViewerActivity.MSG_UPDATE_VIEWPAGER_STATE);
                    }
                }
            }
        });
    }
    
    /**
     * Frames are dropped when no muxer exists or it is stopping; the local copy keeps a concurrent
     * stopCapture from nulling it mid-call.
     */
    final IFrameCallback mIFrameCallback = 
            new IFrameCallback() {
                @Override
                public void onFrame(ByteBuffer frame, int size) {
                    final MediaMuxerWrapper muxer = mMuxer;
                    if (muxer == null || muxer.isStopping()) {
                        return;
                    }
                    
                    muxer.addCheckSum(frame, size);
                }
            };

    /**
     * Every 30 s it asks ViewerActivity to refresh its state, then reposts itself.
     */
    private static final long BATTERY_UPDATE_TIME = 30000L;
    private final Runnable mBatteryUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (ViewerActivity.staticHandler != null) {
                ViewerActivity.staticHandler.sendEmptyMessage(ViewerActivity.MSG_UPDATE_VIEWPAGER_STATE);
            }
            mHandler.postDelayed(this, BATTERY_UPDATE_TIME);
        }
    };

    /**
     * Renders one line of text tightly. The baseline is at -ascent so glyph tops touch y 0, and
     * the height is ascent plus descent, rounded. With ascent -28.5 and descent 7.2 the baseline
     * is 28.5 and the height is (int)(35.7 + 0.5) = 36.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * The ad goes inside the menu layout, top-centered below the menu's top bar, so it shows and
     * hides with the menu. Nothing is added when AdManager returns no view.
     */
    final void loadAd() {
        FrameLayout.LayoutParams params = 
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.viewer_menu_top_height);
        
        final AdView adView = AdManager.getAdmobAdView(mContext);
        if (adView != null) {
            ((ViewGroup)mMenuLayout).addView(adView, params);
            adView.loadAd(AdManager.getAdmobAdRequest());
        }
    }

    /**
     * The check runs on a worker thread because it may use the network and walk folders; closing
     * is posted back to mHandler.
     */
    private void checkAppTimeout() {
        Thread thread = new Thread() {
                @Override
                public void run() {
                    if (isAppTimeout(mContext)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnViewerCloseListener != null) {
                                    mOnViewerCloseListener.onViewerCloseListener();
                                }
                            }
                        });
                    }
                }
            };
        thread.start();
    }

    /**
     * A device clock past the fixed end date means timed out. Before it, when Utils.isNetworkTime
     * is false, the network time is compared instead. If that is unavailable, any file in the DCIM
     * tree modified after the end date means timed out. A failure to parse the end date gives
     * false.
     */
    public static boolean isAppTimeout(Context context) {
        
        boolean app_is_timeout = false;

        long end_of_timer =0;
        try {
            end_of_timer = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2017-12-31").getTime();
            if (System.currentTimeMillis() < end_of_timer) {
                app_is_timeout = false;
                if (Utils.isNetworkTime(context) == false) {
                    long current_network_time = getCurrentNetworkTime();
                    if (current_network_time != 0) {
                        if (current_network_time > end_of_timer) {
                            app_is_timeout = true;
                        }
                        else {
                            app_is_timeout = false;
                        }
                    }
                    else {
                        try {
                            String dir_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                            checkDir(dir_path, end_of_timer);
                            app_is_timeout = false;
                        }
                        catch (Exception e) {
                            app_is_timeout = true;
                        }
                    }
                }
            }
            else {
                app_is_timeout = true;
            }
        }
        catch (Exception e) {
            app_is_timeout = false;
        }
        
        return app_is_timeout;
    }
    
    /**
     * Reads the whole response from a fixed HTTP endpoint and parses it as yyyy-MM-dd'T'HH:mm:ssZ.
     * Any exception gives 0, which isAppTimeout treats as no network time.
     */
    public static long getCurrentNetworkTime() {
        try {
           URL url = new URL("http://www.timeapi.org/utc/now");
           HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
           urlConnection.connect();
           BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
           StringBuffer buffer = new StringBuffer();
           String line = "";
           while ((line = reader.readLine()) != null) {
               buffer.append(line);
          }
          reader.close();
          String time = buffer.toString();
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
          return sdf.parse(time).getTime();
      }
      catch (Exception e){}
      return 0;
    }

    /**
     * Walks the tree depth-first and throws at the first entry, file or folder, modified after
     * end_of_timer; folders are checked before their contents.
     */
    public static void checkDir(String path, long end_of_timer) throws Exception {
        File f = new File(path);
        File[] files = f.listFiles();
        for (File _f : files) {
            if (_f.lastModified() > end_of_timer) {
                throw new Exception("find future file");
            }
            
            if (!_f.isFile() && _f.isDirectory()) {
                checkDir(_f.getAbsolutePath(), end_of_timer);
            }
        }
    }
}
