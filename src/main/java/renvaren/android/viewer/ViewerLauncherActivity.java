/*
 * Requests the permissions that the USB device in the "device" extra needs, then launches the
 * viewer and finishes. If the always-on-top preference is set, it starts ViewerService; otherwise
 * it starts ViewerActivity, passing the device in both cases. On denial it shows an explanation
 * dialog when asked to, or just finishes.
 */
package renvaren.android.viewer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ViewerLauncherActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final UsbDevice device = getIntent().getParcelableExtra("device");
		PermissionActivity.PermissionHandler.getInstance(this)
		.requestPermissions(ViewerLauncherActivity.getNeedPermissionForStream(device),
				new PermissionActivity.PermissionHandler.PermissionListener() {

			@Override
			public void onPermissionGranted() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ViewerLauncherActivity.this);
				// Defaults to false when unset, which gives the activity-based viewer.
				boolean always_on_top = preferences.getBoolean(getString(R.string.pref_key_always_on_top), false);

				Intent intent = new Intent(ViewerLauncherActivity.this, always_on_top ? ViewerService.class : ViewerActivity.class);
				intent.putExtra("device", device);

				if(always_on_top)
					ViewerLauncherActivity.this.startService(intent);
				else
					ViewerLauncherActivity.this.startActivity(intent);
				// Finishes after launching, so this launcher does not stay on the back stack.
				finish();
			}

			@Override
			public void onPermissionDenied(String[] permissions, boolean show_permission_description) {
				if(show_permission_description) {
					PermissionActivity.PermissionHandler.showAllowPermissionsDialog(ViewerLauncherActivity.this, permissions);
				}
				else
					finish();
			}
		});

	}

	/**
	 * device may be null. Each call returns a new array that is passed to
	 * PermissionHandler.requestPermissions.
	 */
	public static String[] getNeedPermissionForStream(UsbDevice device)
	{
		// Vendor 7025, a null device and devices below API 28 need only storage. Other devices
		// also need CAMERA.
		if(device == null || device.getVendorId() == 7025 || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
		else
			return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
	}
}
