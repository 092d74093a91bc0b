/*
 * Counts incoming frames and, once more than a second has passed, optionally shows the count in
 * the title and, at 20 or more frames, flags the feed as working and detaches itself unless FPS
 * display is on.
 */
package renvaren.android.viewer;

class FrameRateListener implements ViewerScreen.OnEasycapFrameAvailableListener {
    int frameCnt;
    /**
     * Starts at zero, so the first frame closes a window with a count of zero.
     */
    long start;
    final ViewerScreen viewerScreen;
    
    FrameRateListener(ViewerScreen viewerscreen) {
        super();
        viewerScreen = viewerscreen;
    }
    
    public void onFrameAvailable() {
        long now = System.currentTimeMillis();
        // Evaluate the frame count once per second
        if (now - start > 1000L) {
            if (viewerScreen.mShowFps) {
                // Captured before the reset below, since the posted title update runs later.
                int count = frameCnt;
                viewerScreen.mHandler.post(new Runnable() {
                    public void run() {
                        viewerScreen.setTitle("VScreen FPS: " + count);
                    }
                });
            }
            if (frameCnt >= 20) {
                ViewerScreen.show_ad = true;
                viewerScreen.mFrameOk = true;
                if (!viewerScreen.mShowFps) {
                    viewerScreen.mVideoDevice.setOnFrameAvailableListener(null);
                }
            }
            start = System.currentTimeMillis();
            frameCnt = 0;
        } else {
            frameCnt = frameCnt + 1;
        }
    }
}
