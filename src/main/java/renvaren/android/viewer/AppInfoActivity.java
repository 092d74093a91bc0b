/*
 * Shows an about screen with the installed version name and a button that opens an open-source
 * notice dialog.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

public class AppInfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //we don't need titlebar
		setContentView(R.layout.app_info_main);

		// If the package lookup fails, the exception is ignored and the version text keeps
		// whatever the layout defines.
		try{
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView)findViewById(R.id.version_text)).setText("version "+version);
		}catch(NameNotFoundException nnfe){
			
		}
		
		View btnOpenSource = findViewById(R.id.open_source_btn);
		btnOpenSource.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener on the positive button means OK only dismisses the dialog.
				new AlertDialog.Builder(AppInfoActivity.this)
						.setTitle(R.string.open_source_text)
						.setMessage(R.string.open_source_content_text)
						.setPositiveButton(R.string.dialog_ok, null).show();
			}
		});
    }   
}
