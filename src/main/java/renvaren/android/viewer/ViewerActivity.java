/*
 * Full-screen, screen-on viewer for the UsbDevice passed in the "device" extra; without that extra
 * it finishes at once. It hosts a ViewerScreen whose close callback shows a loaded interstitial
 * ad, when ads are enabled, and finishes after the ad closes, or finishes directly. The screen is
 * released when the activity is destroyed.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class ViewerActivity extends Activity {

	public static final int MSG_UPDATE_VIEWPAGER_STATE = 1;
	public static Handler staticHandler;

	private ViewerScreen mViewerScreen;
	/**
	 * Stays null until AdManager's callback runs, so a close before then just finishes.
	 */
	InterstitialAd mIntsAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UsbDevice device = getIntent().getParcelableExtra("device");

		if (device == null) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			mViewerScreen = new ViewerScreen(this, new ViewerScreen.OnViewerCloseListener() {
				@Override
				public void onViewerCloseListener() {
					if (ViewerScreen.show_ad && mIntsAdView != null && mIntsAdView.isLoaded()) {
						mIntsAdView.setAdListener(new AdListener() {
							@Override
							public void onAdClosed() {
								ViewerActivity.this.finish();
							}
						});
						mIntsAdView.show();
					} else
						ViewerActivity.this.finish();
				}
			});
			setContentView(mViewerScreen.getViewer());
			mViewerScreen.setDevice(device);
			
			AdManager.checkAdEnable(ViewerActivity.this, new Handler(), new Runnable() {
				public void run() {
					mIntsAdView = AdManager.getAdmobInterstitialAdView(ViewerActivity.this);

				}
			});
		}

	}

	/**
	 * Reapplies immersive flags each time the activity returns to the foreground, which hides the
	 * navigation bar.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mViewerScreen != null) {
			mViewerScreen.release();
		}
	}

	/**
	 * Empty body, so Back is ignored; leaving goes through the viewer's close callback.
	 */
	@Override
	public void onBackPressed() {

	}
	

}
