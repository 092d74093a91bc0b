/*
 * Asks the user for runtime permissions and reports the outcome through a listener.
 * PermissionHandler.requestPermissions checks the permissions itself: if all are held, the
 * listener hears at once. Otherwise it parks the listener in the static sPendingListener and
 * starts PermissionActivity with the names as an extra. The activity requests them in onCreate,
 * then in onRequestPermissionsResult collects the denied ones, clears the parked listener,
 * finishes and calls it.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent activity that asks Android for runtime permissions and hands the answer to the
 * PermissionHandler's listener, then finishes.
 */
public class PermissionActivity extends Activity {

    /**
     * Extra key carrying the String[] of permission names from the handler to the activity.
     */
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity.requestPermissions shows the system prompt, and the answer comes back in
        // onRequestPermissionsResult.
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<String>();
        boolean canReRequest = false;
        for (int i = 0; i < permissions.length; i++) {
            // Missing grant entries count as denied: with permissions [A, B] and results
            // [GRANTED], B lands in denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // True if the system reports a rationale for at least one denied permission, so
                // asking again may still show the prompt.
                canReRequest |= shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        PermissionHandler.PermissionListener listener = PermissionHandler.sPendingListener;
        // The parked listener is taken and cleared first, so a later request starts with an empty
        // slot and this answer reaches one listener only.
        PermissionHandler.sPendingListener = null;
        finish();
        // With no listener parked, the activity simply closes.
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied.toArray(new String[0]), canReRequest);
        }
    }

    public static class PermissionHandler {

        public interface PermissionListener {
            void onPermissionGranted();
            void onPermissionDenied(String[] permissions, boolean canReRequest);
        }

        /**
         * One slot shared by every handler: a second request made before the first is answered
         * overwrites it, and the first listener is never called.
         */
        static PermissionListener sPendingListener;

        private final Context mContext;

        private PermissionHandler(Context context) {
            mContext = context;
        }

        public static PermissionHandler getInstance(Context context) {
            return new PermissionHandler(context);
        }

        /** All granted already: the listener hears it at once, without the activity. */
        public void requestPermissions(String[] permissions, PermissionListener listener) {
            // The &= operator keeps checking every permission. An empty array leaves this true, so
            // the listener is told at once.
            boolean allGranted = true;
            for (String permission : permissions) {
                allGranted &= mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (allGranted) {
                listener.onPermissionGranted();
                return;
            }
            sPendingListener = listener;
            Intent intent = new Intent(mContext, PermissionActivity.class);
            intent.putExtra(EXTRA_PERMISSIONS, permissions);
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        }

        /** Explains why the permissions are needed; OK opens the app's settings page. Either way the activity closes. */
        public static void showAllowPermissionsDialog(final Activity activity, String[] permissions) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_notifications)
                    .setMessage(activity.getString(R.string.request_allow_permissions_text) + "\n\n"
                            + activity.getString(R.string.request_allow_permissions_text_path))
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName())));
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // Also runs after OK, so the given activity closes whether or not the
                            // settings page was opened.
                            activity.finish();
                        }
                    })
                    .show();
        }

        public static boolean canDrawOverlays(Context context) {
            // Below Android M there is no runtime overlay permission to check, so the answer is
            // true.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        }
    }
}
