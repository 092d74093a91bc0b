/*
 * Launch screen that asks for external storage write permission and opens the main viewer only
 * once it is granted; a denial either hands the denied permissions to the handler's dialog or
 * closes this screen.
 */
package renvaren.android.viewer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionActivity.PermissionHandler.getInstance(this).requestPermissions( new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionActivity.PermissionHandler.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(StartActivity.this, ViewerMainActivity.class);
                startActivity(intent);
                // Finishing here drops this screen from the back stack, so Back from the viewer
                // does not return to it.
                StartActivity.this.finish();
            }
            @Override
            public void onPermissionDenied(String[] strings, boolean canReRequest) {
                // Only a re-requestable denial is passed on; otherwise the activity closes without
                // starting the viewer.
                if(canReRequest) {
                    PermissionActivity.PermissionHandler.showAllowPermissionsDialog(StartActivity.this, strings);
                } else {
                    StartActivity.this.finish();
                }
            }
        });
    }
}
