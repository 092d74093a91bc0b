/*
 * Black, title-less full-screen activity that stays open until a broadcast with
 * ACTION_FINISH_VIEWER_FULLSCREEN_ACTIVITY arrives. On that broadcast it shows a loaded
 * interstitial, when ads are enabled, and finishes after the ad closes; otherwise it finishes at
 * once. The receiver is registered in onCreate and unregistered in onDestroy, so the two stay
 * paired.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class ViewerFullScreenHelperActivity extends Activity {

	public static final String ACTION_FINISH_VIEWER_FULLSCREEN_ACTIVITY = "ACTION_FINISH_VIEWER_FULLSCREEN_ACTIVITY";
	InterstitialAd mIntsAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		// From API 28, lets the window extend into a display cutout on the short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		registerReceiver(mFinishReceiver, new IntentFilter(ACTION_FINISH_VIEWER_FULLSCREEN_ACTIVITY));		
		AdManager.checkAdEnable(ViewerFullScreenHelperActivity.this, new Handler(), new Runnable() {
			public void run() {
				mIntsAdView = AdManager.getAdmobInterstitialAdView(ViewerFullScreenHelperActivity.this);			
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Unlike ViewerActivity, also sets SYSTEM_UI_FLAG_FULLSCREEN, which hides the status bar
		// as well as the navigation bar.
		final int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	/**
	 * Field initializer, so it exists before onCreate registers it.
	 */
	private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(ViewerScreen.show_ad && mIntsAdView != null && mIntsAdView.isLoaded()) {
				mIntsAdView.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						ViewerFullScreenHelperActivity.this.finish();
					}
				});
				mIntsAdView.show();
			}else
				ViewerFullScreenHelperActivity.this.finish();
		}
	};
}
