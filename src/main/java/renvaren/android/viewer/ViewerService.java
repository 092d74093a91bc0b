/*
 * Runs a foreground service that places a full-screen, landscape, non-focusable viewer overlay
 * over other apps and hands it the USB device named in each start intent. onCreate builds the
 * ViewerScreen, adds its view to the window manager, starts a helper activity and posts a
 * foreground notification. If adding the view throws a SecurityException on M or later and
 * overlays are not allowed, the user is sent to the overlay permission screen. When the viewer
 * reports it has closed, destroyService stops the service and kills the process if onDestroy has
 * not run within five seconds. onDestroy removes the overlay, releases the screen and broadcasts
 * so the helper activity finishes.
 */
package renvaren.android.viewer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

public class ViewerService extends Service {

    public static final int NOTIFICATION_ID_SERVICE = 100;
    public static final String NOTIFICATION_CHANNEL_ID = "1000";

    /**
     * Set at the end of onDestroy; the delayed thread in destroyService kills the process only
     * while this is still false.
     */
    boolean mDestroyFlag;

    private WindowManager mWindowManager;
    /**
     * Created in onCreate, so it exists before any onStartCommand, and released in onDestroy.
     */
    private ViewerScreen mViewerScreen;

    public ViewerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the current device in place.
        if(intent != null) {
            // Any device already set is released first, so each start switches to the device in
            // the "device" extra.
            if(mViewerScreen != null){
                mViewerScreen.releaseDevice();
            }
            UsbDevice usbDevice = intent.getParcelableExtra("device");
            // A start intent without a "device" extra throws, after the previous device has
            // already been released.
            if(usbDevice == null){
                throw new NullPointerException();
            }
            mViewerScreen.setDevice(usbDevice);
        }
        return START_NOT_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate() {
        super.onCreate();

        // When the viewer reports it has closed, the service tears itself down through
        // destroyService.
        mViewerScreen = new ViewerScreen(this, new ViewerScreen.OnViewerCloseListener() {
            @Override
            public void onViewerCloseListener() {
                destroyService();
            }
        });

        setTheme(R.style.AppTheme);

        mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        // TYPE_APPLICATION_OVERLAY is the overlay type apps may use from Android O on; older
        // releases use TYPE_SYSTEM_ERROR, which also draws above other apps.
        int TYPE;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // The overlay never takes key focus, lets touches outside it reach the windows below,
        // keeps the screen on while shown, lays out over the whole screen and is hardware
        // accelerated.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                TYPE,
                flags,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        // Adding the view throws SecurityException when the app may not draw overlays. In that
        // case the service keeps running without a visible viewer.
        try{
            mWindowManager.addView(mViewerScreen.getViewer(), params);
        }catch (SecurityException e){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    // NEW_TASK is needed because a service has no activity task to start into.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Toast.makeText(this, R.string.toast_msg_system_overlay_permission_for_marshmallow, Toast.LENGTH_LONG).show();
                }
            }
        }

        // The helper activity is started on every create, whether or not the overlay was added.
        Intent finishAndRemoveTaskIntent = new Intent(this, ViewerFullScreenHelperActivity.class);
        finishAndRemoveTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(finishAndRemoveTaskIntent);

        setServiceToForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // removeView throws if the view was never added, as after a failed addView in
            // onCreate, so any exception here is ignored.
            mWindowManager.removeView(mViewerScreen.getViewer());
        }catch (Exception e) {
        }
        mViewerScreen.release();
        // Asks the helper activity started in onCreate to finish.
        sendBroadcast(new Intent(ViewerFullScreenHelperActivity.ACTION_FINISH_VIEWER_FULLSCREEN_ACTIVITY));
        mDestroyFlag = true;
    }

    final void destroyService(){
        // stopSelf asks the system to stop the service, which runs onDestroy and sets
        // mDestroyFlag.
        stopSelf();
        // kill process myself
        new Thread(){
            @Override
            public void run() {
                try {
                    // An interrupt only ends the five-second wait early.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }

                // If onDestroy has not run by then, the whole process is killed so the overlay
                // does not outlive the close request.
                if(!mDestroyFlag ){
                    Process.killProcess(Process.myPid());
                }
            }
        }.start();
    }

    private void setServiceToForeground() {
        String channelId = null;
        // Notification channels exist from Android O; below it channelId stays null and
        // getNotification uses the channel-less builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_channel_always_top),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // The channel plays no sound and shows no launcher badge.
            channel.setSound(null, null);
            channel.setShowBadge(false);
            NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            m.createNotificationChannel(channel);
            channelId = NOTIFICATION_CHANNEL_ID;
        }
        // Promotes the service to the foreground under ID 100, with the notification shown for as
        // long as it stays there.
        startForeground(NOTIFICATION_ID_SERVICE, getNotification(channelId));
    }

    private Notification getNotification(String channelId) {
        Notification.Builder builder;
        if(channelId == null) {
            builder = new Notification.Builder(this);
        }else{
            builder = new Notification.Builder(this, channelId);
        }
        Intent intent = new Intent(this, ViewerLauncherActivity.class);
        // Tapping the notification opens ViewerLauncherActivity; with request code 0 and no flags,
        // an existing matching PendingIntent is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name))
                .build();
    }
}
