/*
 * Tests the viewer: plugging a USB device through the launcher, frames from the capture device
 * reaching the GL Square, the menu and tip, screen modes, aspect ratios and touch gestures,
 * recording and audio, the interstitial on exit, detach and release, the always-on-top overlay
 * service, and the free-user watermark. Private state the UI does not show, such as mViewerScreen,
 * the Square vertex buffers and the muxer's encoders, is read through ReflectionHelpers. plugIn
 * idles 1000 after the device is plugged, so frames are flowing before any check. Square's vertex
 * rules are checked both through the live renderer and on a bare 320x480 Square.
 */
package renvaren.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.List;

import renvaren.android.viewer.view.MyGLSurfaceView;
import renvaren.android.viewer.view.Square;

/** Viewer and recording (issue "Viewer and recording"). */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private final AppHost host = new AppHost();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(host.app);

    private String key(int id) {
        return host.app.getString(id);
    }

    /**
     * The activity keeps its ViewerScreen in the private field mViewerScreen.
     */
    private static ViewerScreen screen(Activity viewer) {
        return ReflectionHelpers.getField(viewer, "mViewerScreen");
    }

    /**
     * The Square drawn by the renderer of the viewer's GL surface view.
     */
    private static Square square(View viewer) {
        return ((MyGLSurfaceView) viewer.findViewById(R.id.glsurfaceview)).getRenderer().getViewScreen();
    }

    /** x1, y1 (top left) and x2, y2 (bottom right) of the left or right copy. */
    private static float[] rect(Square square, boolean right) {
        // Values are in view pixels, with y growing downward. In a 320x480 Square at aspect 2, the
        // picture fills the width and is 160 high, centered, which gives {0, 160, 320, 320}.
        FloatBuffer b = ReflectionHelpers.getField(square, right ? "mRightVertexBuffer" : "mLeftVertexBuffer");
        return new float[]{b.get(0), b.get(7), b.get(3), b.get(1)};
    }

    /** The device is plugged in and its viewer runs for a second. */
    private ViewerActivity plugIn(UsbDevice device) {
        // host.plugIn starts the launcher chain for the device. The 1000 idle lets the viewer open
        // and frames arrive.
        Activity viewer = host.plugIn(device);
        AppHost.idle(1000);
        return (ViewerActivity) viewer;
    }

    /**
     * A single-pointer event at (x, y), with the current uptime as both down time and event time.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The 400 idle lets any delayed tap handling run before the caller checks the result.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        AppHost.idle(400);
    }

    /**
     * Compares the resource id the button's bitmap was made from against R.drawable ids.
     */
    private static int icon(View button) {
        return shadowOf(((BitmapDrawable) ((ImageButton) button).getDrawable())).getCreatedFromResId();
    }

    /**
     * For the device with interface class 14, the permission screen asks for two permissions, the
     * launcher finishes and the viewer opens a UVCCamera. With both permissions refused for good,
     * the launcher finishes and no second viewer opens.
     */
    @Test
    public void pluggingADeviceAsksForStorageAndCameraThenStartsTheViewer() {
        ViewerActivity viewer = plugIn(AppHost.usbDevice(0x046d, 0x0825, 14));
        assertEquals("[ViewerLauncherActivity, PermissionActivity, ViewerActivity]", host.chain.toString());
        assertEquals(2, shadowOf(host.activities.get(1)).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(host.activities.get(0).isFinishing());
        assertFalse(viewer.isFinishing());
        assertTrue(screen(viewer).mVideoDevice instanceof UVCCamera);

        host.allowPermissions = false;
        host.canAskAgain = false;
        shadowOf(host.app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        Activity launcher = host.launch(ViewerLauncherActivity.class, new Intent().putExtra("device", AppHost.easycap()));
        host.follow();
        assertTrue(launcher.isFinishing());
        assertEquals(1, host.chain.stream().filter("ViewerActivity"::equals).count());
    }

    @Test
    public void easycapFramesArriveAndFpsShows() {
        // show_fps is set before plugging in, so the viewer writes the rate into the stream
        // message text.
        pref.edit().putBoolean(key(R.string.pref_key_show_fps), true).commit();
        ViewerActivity viewer = plugIn(AppHost.easycap());
        ViewerScreen screen = screen(viewer);
        assertTrue(screen.mVideoDevice instanceof Easycap);
        int frames = ((Easycap) screen.mVideoDevice).mFrameNumber;
        AppHost.idle(1000);
        // One idle second adds 30 frames, within a tolerance of 1.
        assertEquals(30, ((Easycap) screen.mVideoDevice).mFrameNumber - frames, 1);
        assertTrue(screen.mFrameOk);
        String fps = ((TextView) viewer.findViewById(R.id.video_stream_msg_text)).getText().toString();
        assertTrue(fps, fps.matches("\\d+\\.\\d\\d fps"));
        // frames come at 30 a second of the host's clock, which runs no faster than real time
        float rate = Float.parseFloat(fps.split(" ")[0]);
        // The rate must fall between 10 and 31, leaving room for slow test runs.
        assertTrue(fps, rate > 10 && rate < 31);
        assertNotNull(square(screen.getViewer()));
    }

    /**
     * A tap shows the menu and a second tap hides it. A third tap's menu is gone again after 5000.
     * Closing the tip stores show_tip as false.
     */
    @Test
    public void tapShowsTheMenuForFiveSecondsAndTipStaysClosed() {
        View root = screen(plugIn(AppHost.easycap())).getViewer();
        View menu = root.findViewById(R.id.menu_layout);
        assertEquals(View.VISIBLE, root.findViewById(R.id.viewer_tip_window).getVisibility());
        tap(root);
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(root);
        assertEquals(View.GONE, menu.getVisibility());
        tap(root);
        AppHost.idle(5000);
        assertEquals(View.GONE, menu.getVisibility());

        root.findViewById(R.id.viewer_tip_close_btn).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.viewer_tip_window).getVisibility());
        assertFalse(pref.getBoolean(key(R.string.pref_key_show_tip), true));
    }

    @Test
    public void screenModeSwitchesSavesItsModeAndRestoresItsScale() {
        // A side-by-side scale of 0.5 is stored first, so switching modes must apply it.
        pref.edit().putFloat(key(R.string.pref_key_screen_size_sbs), 0.5f).commit();
        View root = screen(plugIn(AppHost.easycap())).getViewer();
        Square square = square(root);
        // One press switches to side by side and stores mode 1. The button then shows the
        // normal-mode icon.
        root.findViewById(R.id.screen_mode_btn).performClick();
        AppHost.idle(0);
        assertTrue(square.isSideBySide());
        assertEquals(1, pref.getInt(key(R.string.pref_key_screen_mode), 0));
        assertEquals(R.drawable.ic_screen_mode_normal, icon(root.findViewById(R.id.screen_mode_btn)));
        float[] left = rect(square, false);
        // Each copy gets a 160-wide half of the 320-wide view, and the stored 0.5 scale makes it
        // 80 wide.
        assertEquals(80, left[2] - left[0], 0.5f);

        // the next device starts side by side
        host.destroy(host.activities.get(host.activities.size() - 1));
        // After the previous viewer is destroyed, the next device starts in the stored
        // side-by-side mode.
        Square next = square(screen(plugIn(AppHost.easycap())).getViewer());
        assertTrue(next.isSideBySide());
    }

    /**
     * PAL starts at 5:4. One press of the ratio button gives 470:320 with the USB-source icon.
     * With NTSC stored, another press gives 1.5 with the full-screen icon. A device with interface
     * class 14 starts at 4:3.
     */
    @Test
    public void aspectRatioPerDeviceAndFormatAndFullScreen() {
        pref.edit().putString(key(R.string.pref_key_easycap_video_format), "PAL").commit();
        View root = screen(plugIn(AppHost.easycap())).getViewer();
        float[] r = rect(square(root), false);
        // Width over height of the left copy, with x2 − x1 as width and y2 − y1 as height.
        assertEquals(5f / 4f, (r[2] - r[0]) / (r[3] - r[1]), 0.01f);
        root.findViewById(R.id.screen_aspect_ratio_btn).performClick();
        AppHost.idle(0);
        r = rect(square(root), false);
        assertEquals(470f / 320f, (r[2] - r[0]) / (r[3] - r[1]), 0.01f);
        assertEquals(R.drawable.ic_screen_ratio_usb_src, icon(root.findViewById(R.id.screen_aspect_ratio_btn)));

        // The format is changed while the viewer runs, and the next press already uses NTSC.
        pref.edit().putString(key(R.string.pref_key_easycap_video_format), "NTSC").commit();
        root.findViewById(R.id.screen_aspect_ratio_btn).performClick();
        AppHost.idle(0);
        r = rect(square(root), false);
        assertEquals(1.5f, (r[2] - r[0]) / (r[3] - r[1]), 0.01f);
        assertEquals(R.drawable.ic_screen_ratio_full, icon(root.findViewById(R.id.screen_aspect_ratio_btn)));

        host.destroy(host.activities.get(host.activities.size() - 1));
        r = rect(square(screen(plugIn(AppHost.usbDevice(0x046d, 0x0825, 14))).getViewer()), false);
        assertEquals(4f / 3f, (r[2] - r[0]) / (r[3] - r[1]), 0.01f);
    }

    /**
     * A two-finger pinch scales the picture and the scale is stored. A one-finger drag then moves
     * it by the finger's offset.
     */
    @Test
    public void pinchScalesAndSavesAndDragMovesThePicture() {
        View root = screen(plugIn(AppHost.easycap())).getViewer();
        Square square = square(root);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // Both fingers stay at x = 160. The span between them goes 400, 400, 350, 175. The last
        // span is half of the first moved span, matching the expected half width.
        float[][] spans = {{35, 435}, {35, 435}, {60, 410}, {147, 322}};
        for (int i = 0; i < spans.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
            a.x = b.x = 160;
            a.y = spans[i][0];
            b.y = spans[i][1];
            // The second event adds pointer index 1 by shifting the index into the action's
            // pointer-index bits.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            int count = i == 0 ? 1 : 2;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, count, props, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float[] r = rect(square, false);
        // Half of the 320 full width, give or take 1.
        assertEquals(0.5f * 320, r[2] - r[0], 1f);
        // The scale is stored only after an idle of 1100.
        AppHost.idle(1100);
        assertEquals(0.5f, pref.getFloat(key(R.string.pref_key_screen_size), 1), 0.01f);

        // Lifting the finger ends the pinch before the drag.
        touch(root, MotionEvent.ACTION_UP, 160, 322);
        touch(root, MotionEvent.ACTION_DOWN, 160, 235);
        // Two moves of (+10, +25) shift the picture by 20 across and 50 down.
        touch(root, MotionEvent.ACTION_MOVE, 170, 260);
        touch(root, MotionEvent.ACTION_MOVE, 180, 285);
        float[] moved = rect(square, false);
        assertEquals(20, moved[0] - r[0], 0.5f);
        assertEquals(50, moved[1] - r[1], 0.5f);
    }

    @Test
    public void squareVertexRules() {
        // The bare Square is 320 wide and 480 high.
        Square square = new Square(320, 480);
        square.setAspectRatio(2f);
        assertArrayEquals(new float[]{0, 160, 320, 320}, rect(square, false));
        square.setScreenSizeScale(0.5f);
        // At scale 0.5 the 320x160 picture becomes 160x80, centered: x from 80 to 240, y from 200
        // to 280.
        assertArrayEquals(new float[]{80, 200, 240, 280}, rect(square, false));
        // A move of −500 stops at the left edge, x1 = 0, while y moves by the full 30, from 200 to
        // 230.
        square.moveFrame(-500, 30);
        assertArrayEquals(new float[]{0, 230, 160, 310}, rect(square, false));
        assertTrue(square.onMove(300, 100, 310, 110));
        assertFalse(square.onMove(10, 240, 20, 250));

        // Side by side at scale 1, each copy fills a 160-wide half, so the right copy starts at
        // 160.
        square.setSideBySide(true);
        square.setScreenSizeScale(1f);
        float[] left = rect(square, false);
        float[] right = rect(square, true);
        assertEquals(160, left[2] - left[0], 0.1f);
        assertEquals(160, right[0], 0.1f);
        assertTrue(square.moveFrameWithAutoAdjustFocus(0, 10));
        // At full scale a horizontal move is refused. At scale 0.5 it is accepted.
        assertFalse(square.moveFrameWithAutoAdjustFocus(40, 0));
        square.setScreenSizeScale(0.5f);
        assertTrue(square.moveFrameWithAutoAdjustFocus(40, 0));
        // At 0.5, the left copy of width 80 starts at 40 in its half and the right at 200. A dx of
        // 40 moves them toward each other by 20 each.
        assertEquals(40 + 20, rect(square, false)[0], 0.1f);
        assertEquals(200 - 20, rect(square, true)[0], 0.1f);
        assertTrue(square.moveFrameWithAutoAdjustFocus(100, 0));
        // A further 100 leaves the left copy at 80, 40 from where it started.
        assertEquals(40 + 40, rect(square, false)[0], 0.1f);

        // where the height limits the picture, the right copy is centered in the right half
        Square tall = new Square(320, 480);
        tall.setSideBySide(true);
        // At aspect 0.25 the height of 480 limits the picture to 120 wide. Centering it in a 160
        // half puts the left copy at 20 and the right at 180.
        tall.setAspectRatio(0.25f);
        assertEquals(20, rect(tall, false)[0], 0.1f);
        assertEquals(160 + 20, rect(tall, true)[0], 0.1f);
    }

    /**
     * Float arrays are compared with a tolerance of 0.5 pixel.
     */
    private static void assertArrayEquals(float[] expected, float[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual, 0.5f);
    }

    /**
     * The path of the file the screen records into.
     */
    private File recording(ViewerScreen screen) {
        return new File(screen.mRecordFilePath);
    }

    /**
     * The record button starts a capture. Once mCaptureState reaches 2, the icon turns red and a
     * named file in the first record folder keeps growing. A second press returns to state 0, and
     * the gallery lists the file.
     */
    @Test
    public void recordButtonRecordsAFileThatGrowsAndReachesTheGallery() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        ViewerScreen screen = screen(plugIn(AppHost.easycap()));
        View rec = screen.getViewer().findViewById(R.id.record_btn);
        rec.performClick();
        AppHost.waitFor(() -> screen.mCaptureState == 2, 3000);
        AppHost.idle(200);
        assertEquals(R.drawable.ic_rec_regular_red, icon(rec));
        File file = recording(screen);
        // Two six-digit groups joined by an underscore, ending in .mp4.
        assertTrue(file.getName().matches("\\d{6}_\\d{6}\\.mp4"));
        assertEquals(ViewerScreen.getRecordFolderPath(host.app)[0], file.getParent());
        long size = file.length();
        assertTrue(size > 0);
        AppHost.idle(500);
        // The file must be larger after another 500, so data keeps being written.
        assertTrue(file.length() > size);

        rec.performClick();
        AppHost.idle(0);
        assertEquals(0, screen.mCaptureState);
        assertEquals(R.drawable.ic_rec, icon(rec));
        ViewerMainActivity.GalleryFragment gallery = (ViewerMainActivity.GalleryFragment) main.mSectionsPagerAdapter.getRegisteredFragment(1);
        // The main screen from startApp is still alive, so its gallery fragment picks up the new
        // file.
        AppHost.waitFor(() -> gallery.mGalleryList.size() == 1, 3000);
        assertEquals(file.getAbsolutePath(), gallery.mGalleryList.get(0).path);
        assertEquals(key(R.string.edit_text_register_complete), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureStatesIgnoreASecondStartAndAutoRecordStartsItselfAndAFailedStartIsUndone() throws Exception {
        // With auto record on, the capture reaches state 2 without a button press.
        pref.edit().putBoolean(key(R.string.pref_key_auto_record), true).commit();
        ViewerScreen screen = screen(plugIn(AppHost.easycap()));
        AppHost.waitFor(() -> screen.mCaptureState == 2, 3000);
        Object muxer = screen.mMuxer;
        // A second start while recording keeps the same muxer.
        screen.startCapture();
        assertEquals(muxer, screen.mMuxer);
        screen.stopCapture();
        AppHost.idle(0);
        assertEquals(0, screen.mCaptureState);
        // Stopping clears the muxer as well as the state.
        assertNull(screen.mMuxer);

        // a file where the record folder should be makes the start fail
        File folder = recording(screen).getParentFile();
        // The folder is emptied and removed, then a plain file is created at its path.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        folder.delete();
        assertTrue(folder.createNewFile());
        screen.startCapture();
        // With a file in the folder's place, a start falls back to state 0.
        AppHost.waitFor(() -> screen.mCaptureState == 0, 3000);
        folder.delete();
        // With the file removed, a start reaches state 2 again.
        screen.startCapture();
        AppHost.waitFor(() -> screen.mCaptureState == 2, 3000);
        screen.stopCapture();
    }

    /**
     * With audio enabled, easycap's audio stream is working during a recording. For the UVC
     * device, the muxer's second encoder is a MediaAudioEncoder.
     */
    @Test
    public void audioGoesIntoTheRecording() {
        pref.edit().putBoolean(key(R.string.pref_key_enable_audio), true).commit();
        ViewerScreen easycap = screen(plugIn(AppHost.easycap()));
        easycap.startCapture();
        AppHost.waitFor(() -> easycap.mCaptureState == 2, 3000);
        AppHost.idle(300);
        assertTrue(((Easycap) easycap.mVideoDevice).isAudioStreamWorking());
        easycap.stopCapture();
        host.destroy(host.activities.get(host.activities.size() - 1));

        ViewerScreen uvc = screen(plugIn(AppHost.usbDevice(0x046d, 0x0825, 14)));
        uvc.startCapture();
        AppHost.waitFor(() -> uvc.mCaptureState == 2, 3000);
        List<?> encoders = ReflectionHelpers.getField(uvc.mMuxer, "mEncoders");
        assertEquals("MediaAudioEncoder", encoders.get(1).getClass().getSimpleName());
        uvc.stopCapture();
    }

    /**
     * The interstitial is loaded once the viewer runs. Back does not close the viewer. The off
     * toggle closes it, and the interstitial is then no longer loaded.
     */
    @Test
    public void offButtonShowsTheInterstitialThenCloses() {
        ViewerActivity viewer = plugIn(AppHost.easycap());
        assertTrue(viewer.mIntsAdView.isLoaded());
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
        screen(viewer).getViewer().findViewById(R.id.off_toggle).performClick();
        assertTrue(viewer.isFinishing());
        assertFalse(viewer.mIntsAdView.isLoaded());
    }

    /**
     * A detach for another device leaves the viewer open. A detach for its own device, during a
     * recording, finishes it.
     */
    @Test
    public void detachClosesOnlyForThisDeviceAndDestroyReleasesTheDevice() {
        UsbDevice device = AppHost.easycap();
        ViewerActivity viewer = plugIn(device);
        ViewerScreen screen = screen(viewer);
        StandInCaptureDevice capture = (StandInCaptureDevice) screen.mVideoDevice;
        UsbDevice other = AppHost.usbDevice(0x046d, 0x0825, 14);
        viewer.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        AppHost.idle(0);
        assertFalse(viewer.isFinishing());
        screen.startCapture();
        AppHost.waitFor(() -> screen.mCaptureState == 2, 3000);
        AppHost.idle(200);
        viewer.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        AppHost.idle(0);
        assertTrue(viewer.isFinishing());

        // Destroy stops the capture device and clears it, keeps the non-empty recording, and
        // leaves no pending messages or callbacks on the screen's handler.
        host.destroy(viewer);
        assertFalse(capture.mRunning);
        assertNull(screen.mVideoDevice);
        assertTrue(recording(screen).length() > 0);
        AppHost.idle(0);
        assertFalse(screen.mHandler.hasMessagesOrCallbacks());
    }

    /**
     * With always-on-top enabled and overlays allowed, the chain runs through ViewerService and a
     * helper activity instead of ViewerActivity.
     */
    @Test
    public void alwaysOnTopRunsInAnOverlayServiceWithItsHelperActivity() {
        pref.edit().putBoolean(key(R.string.pref_key_always_on_top), true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        UsbDevice first = AppHost.easycap();
        Activity helper = host.plugIn(first);
        assertEquals("[ViewerLauncherActivity, PermissionActivity, ViewerService, ViewerFullScreenHelperActivity]", host.chain.toString());
        ViewerService service = (ViewerService) host.services.get(0);
        AppHost.idle(500);
        ViewerScreen screen = ReflectionHelpers.getField(service, "mViewerScreen");
        StandInCaptureDevice firstCapture = (StandInCaptureDevice) screen.mVideoDevice;
        assertTrue(firstCapture.mRunning);
        // The service runs in the foreground with NOTIFICATION_ID_SERVICE and creates its
        // notification channel.
        assertEquals(ViewerService.NOTIFICATION_ID_SERVICE, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(ViewerService.NOTIFICATION_CHANNEL_ID));

        // A second device in the same service stops the first capture and switches the screen to a
        // UVCCamera.
        host.plugIn(AppHost.usbDevice(0x046d, 0x0825, 14));
        assertFalse(firstCapture.mRunning);
        assertTrue(screen.mVideoDevice instanceof UVCCamera);

        // The off toggle stops the service. onDestroy, called by hand, finishes the helper and
        // clears the video device.
        screen.getViewer().findViewById(R.id.off_toggle).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        AppHost.idle(0);
        assertTrue(helper.isFinishing());
        assertNull(screen.mVideoDevice);
    }

    /**
     * Frames from a free user carry a watermark at a fixed pixel, and frames from a premium user
     * do not.
     */
    @Test
    public void freeUsersFramesCarryTheWatermarkAndPremiumUsersDoNot() {
        int[] luma = new int[2];
        for (int premium = 0; premium < 2; premium++) {
            // The user type is reset each round, so the stored flag alone decides between free and
            // premium.
            AdManager.setUserType(AdManager.USER_TYPE_UNKNOWN);
            pref.edit().putBoolean(key(R.string.pref_key_premium_user), premium == 1).commit();
            ViewerScreen screen = screen(plugIn(AppHost.easycap()));
            // The copy of the loop counter is final for the lambda. The callback subtracts the
            // value the test expects the plain frame to have at column 328, row 450, which is (x +
            // y + 4 × frame number) & 0xff. Only the watermark leaves a non-zero difference.
            final int index = premium;
            // the watermark's top left pixel in a 720x480 frame: x = 360 - 32, y = 480 - 20 - 10
            screen.mVideoDevice.startRecord((frame, size) -> luma[index] = (frame.get(450 * 720 + 328) & 0xff)
                    - ((328 + 450 + 4 * ((StandInCaptureDevice) screen.mVideoDevice).mFrameNumber) & 0xff), null);
            // An idle of 100 lets at least one frame reach the callback before the viewer is
            // destroyed.
            AppHost.idle(100);
            host.destroy(host.activities.get(host.activities.size() - 1));
        }
        assertNotEquals(0, luma[0]);
        assertEquals(0, luma[1]);
    }
}
