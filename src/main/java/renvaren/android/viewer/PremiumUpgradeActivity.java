/*
 * Runs the premium upgrade screen. When billing setup finishes, a background task checks existing
 * purchases and either marks the user premium or looks up the premium item so its price becomes
 * the purchase button's label. Purchases reported to onPurchasesUpdated are acknowledged, then
 * verified up to three times off the main thread before changePremiumUser stores the premium flag
 * and closes the screen. Verification runs a native check, then a POST to a natively supplied URL,
 * and falls back to a certificate mark kept in default shared preferences. Network work runs in
 * AsyncTasks while UI changes are posted through mHandler, and sendUsageData separately posts
 * device and setting values to another natively supplied URL.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.a;
import com.android.billingclient.api.b;
import com.android.billingclient.api.c;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import renvaren.android.utils.Base64;
import renvaren.android.utils.Base64DecoderException;
import renvaren.android.utils.Utils;

/**
 * Implements k, whose onPurchasesUpdated callback receives purchase results because initialize
 * passes this activity to the billing client builder.
 */
public class PremiumUpgradeActivity extends Activity implements k {

    /**
     * The product id sent in the details query and matched against returned details; getSkuType
     * maps exactly this id to "inapp".
     */
    private static final String SKU_PREMIUM = "premium";

    static {
        // Loads the native libraries once when the class is initialized, so the native methods
        // declared below can be resolved on their first call.
        System.loadLibrary("usb100");
        System.loadLibrary("uvc");
        System.loadLibrary("UVCCamera");
        System.loadLibrary("easycap");
    }

    /**
     * The purchase button's tag holds the premium item's details object once the details query
     * returns it, and the click handler reads that tag back.
     */
    Button mPurchaseBtn;

    c mBillingClient;

    /**
     * Holds the most recently shown progress dialog; posted runnables cancel whichever dialog it
     * references when they run.
     */
    ProgressDialog mProgDlg;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and background tasks post UI work through it.
     */
    Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.preminum_upgrade_main);

        initialize();
    }

    public void onDestroy() {
        super.onDestroy();
        if (mBillingClient != null) {
            mBillingClient.a();
        }
    }

    /**
     * Handle a callback that purchases were updated from the BillingClient
     */
    @Override
    public void onPurchasesUpdated(g responseCode,final List<j> purchases) {
        // Only a zero result with a non-null list is processed; other results fall through to the
        // error branch below.
        if (responseCode.a() == 0 && purchases != null) {
            for (final j purchase : purchases) {
                // acknowledge purchased items that are not acknowledged yet, then verify them
                if (purchase.c() == 1) {
                    if (!purchase.d()) {
                        a acknowledgePurchaseParams =
                                a.b()
                                        .a(purchase.b()).a();
                        mBillingClient.a(acknowledgePurchaseParams, new b() {
                            @Override
                            public void onAcknowledgePurchaseResponse(g billingResult) {
                                // A nonzero acknowledge result ends here silently: no verification
                                // runs and no dialog is shown.
                                if(billingResult.a() != 0)
                                    return;

                                mProgDlg = showProgressDialog(PremiumUpgradeActivity.this);

                                // Verification opens network connections, so it runs in an
                                // AsyncTask rather than on the thread delivering this callback.
                                final AsyncTask<Void,Void,Void> thread = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        boolean success = false;
                                        int i = 0;
                                        // Up to three attempts, with a 3000 ms sleep after every
                                        // attempt, including a successful one. A first-try success
                                        // still waits 3 s, and three failures take at least 9 s
                                        // plus request time, each request allowing 15 s to connect
                                        // and 15 s to read.
                                        while (!success && i < 3) {
                                            i++;
                                            try {
                                                // isFirstRun true selects the nativeGetURL endpoint
                                                // in verifyPurchaseFromAppServer; exceptions are
                                                // swallowed so the loop simply tries again.
                                                success = verifyPurchase(PremiumUpgradeActivity.this,
                                                        purchase.e(),
                                                        purchase.f(), true);
                                            } catch (Exception e) {
                                                // ignore exception
                                            }
                                            try {
                                                Thread.sleep(3000);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        final boolean isSuccess = success;
                                        // Cancelling the dialog and showing the error dialog need
                                        // the main thread, so the result is copied into the final
                                        // isSuccess and posted there.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgDlg.cancel();
                                                if(isSuccess) {
                                                    changePremiumUser();
                                                } else
                                                    errorDialog(false,"error_2000");
                                            }
                                        });
                                        return null;
                                    }
                                };

                                thread.execute();
                            }
                        });
                    }
                }
            }
        } else if (responseCode.a() != 1) {
            // response 1 (user canceled the purchase flow) is not reported
            errorDialog(false,"purchases updated : " + responseCode.a());
        }
    }

    /**
     * Wires both buttons, keeps the purchase button disabled, builds the billing client with this
     * activity as its listener and starts the connection whose callbacks drive the rest of the
     * screen.
     */
    private void initialize() {
        mPurchaseBtn = (Button) findViewById(R.id.premium_purchase_btn);

        mPurchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag stays null until the details response for SKU_PREMIUM arrives, so clicks
                // before then do nothing.
                l skuDetails = (l) mPurchaseBtn.getTag();
                if(skuDetails != null) {
                    purchaseItem(PremiumUpgradeActivity.this,skuDetails);
                }
            }
        });

        Button restorePremiumBtn = (Button) findViewById(R.id.restore_premium_btn);

        restorePremiumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restoring only shows a notice; existing purchases are actually picked up by the
                // purchase check that runs after billing setup.
                new AlertDialog.Builder(PremiumUpgradeActivity.this)
                        .setTitle(R.string.dialog_notifications)
                        .setMessage(R.string.restore_premium_notice)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }
        });

        // Stays disabled until onSkuDetailsResponse enables it for the premium item.
        setEnablePurchaseButton(false);

        mBillingClient = c.a(this)
                .a()
                .a(this)
                .b();
        mBillingClient.a(new e() {
            @Override
            public void onBillingSetupFinished(g responseCode) {
                // responseCode is not examined; the work goes into an AsyncTask because
                // getPurchaseSkuType and isServerAlive open network connections.
                final AsyncTask<Void,Void,Void> thread = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The activity may already be finishing by the time setup completes, in
                        // which case nothing is shown.
                        if(isFinishing() || mBillingClient == null)
                            return null;

                        // Posted so the dialog is built on the main thread; the handler runs posts
                        // in order, so this show precedes any cancel posted later in this task.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgDlg = showProgressDialog(PremiumUpgradeActivity.this);
                            }
                        });

                        // Non-null means at least one purchased item passed verifyPurchase;
                        // changePremiumUser then stores the flag and finishes, and the details
                        // query is skipped.
                        if(getPurchaseSkuType(PremiumUpgradeActivity.this,mBillingClient) != null) {
                            changePremiumUser();
                        } else {
                            // When isServerAlive returns false, an error dialog with exit true
                            // closes the screen on OK, yet the details query below is still
                            // posted.
                            if (!isServerAlive()) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mProgDlg.cancel();
                                        } catch(Exception e) {
                                        }
                                        errorDialog(true, "error_100");
                                    }
                                });
                            }

                            // The details request is built and sent from the main thread; its
                            // listener fills in the purchase button.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    n skuDetailsResponseListener = new n() {
                                        @Override
                                        public void onSkuDetailsResponse(g responseCode, List<l> skuDetailsList) {
                                            // Only the entry whose id equals SKU_PREMIUM enables
                                            // the button, with its price string as the label; the
                                            // progress dialog is cancelled on every outcome,
                                            // including an error result.
                                            if (responseCode.a() == 0
                                                    && skuDetailsList != null) {
                                                for (l skuDetails : skuDetailsList) {
                                                    String sku = skuDetails.b();
                                                    String price = skuDetails.d();
                                                    if (SKU_PREMIUM.equals(sku)) {
                                                        mPurchaseBtn.setEnabled(true);
                                                        mPurchaseBtn.setText(price);
                                                        mPurchaseBtn.setTag(skuDetails);
                                                    }
                                                }
                                            }
                                            try {
                                                mProgDlg.cancel();
                                            } catch (Exception e) {
                                            }
                                        }
                                    };

                                    List<String> skuList = new ArrayList<>();
                                    skuList.add(SKU_PREMIUM);

                                    // One request for the "inapp" type holding a single-item id
                                    // list.
                                    m.a params = m.c();
                                    params.a(skuList).a("inapp");

                                    mBillingClient.a(params.a(), skuDetailsResponseListener);
                                }
                            });
                        }
                        return null;
                    }
                };

                thread.execute();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // exit true makes the dialog finish the activity once OK is pressed.
                if(!isFinishing())
                    errorDialog(true,"Billing Service Disconnected");
            }
        });
    }

    /**
     * Native entry points: purchase checks, certificate mark bytes and the server URLs all come
     * from the loaded libraries.
     */
    private static native boolean nativeVerifyPurchase(String purchaseData, String signature);

    private static native boolean nativeVerifyCertMark(Object activity, byte[] mark);
    private static native byte[] nativeGetCertMark(Object activity);

    private static native String  nativeGetURL();
    private static native String  nativeGetURL3();
    public static native String  nativeGetURL2(Object context);

    /**
     * Returns false only when the HEAD request fails to yield 200 and the port 80 socket connect
     * also fails. For example, a 404 followed by a successful connect returns true, while a 404
     * followed by a connect exception returns false.
     */
    final boolean isServerAlive() {
        boolean retValue = true;

        boolean serverAlive = false;
        try {
            URL url = new URL(nativeGetURL());
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            // Both timeouts are 3000 ms, and any exception leaves serverAlive false so the socket
            // attempt runs.
            huc.setConnectTimeout(3000); //set timeout to 3 seconds
            huc.setReadTimeout(3000);
            huc.setRequestMethod("HEAD");
            huc.setRequestProperty("Accept-Encoding","");
            int responseCode = huc.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
                serverAlive = true;
            else
                serverAlive = false;
        } catch(Exception e) {
        }

        if(!serverAlive) {
            try(Socket sock = new Socket()) {
                sock.connect(new InetSocketAddress(nativeGetURL(), 80),3000);
                serverAlive = true;
            } catch(IOException unused) {
                retValue = serverAlive;
            }
        }

        return retValue;
    }

    /**
     * Launches the purchase flow for the given details; the outcome arrives later in
     * onPurchasesUpdated rather than being returned here.
     */
    final void purchaseItem(Activity activity,l skuDetails) {
        f flowParams = f.e()
                .a(skuDetails)
                .a();
        mBillingClient.a(activity, flowParams);
    }


    /**
     * Blocks on network I/O through verifyPurchase, so callers must run it off the main thread.
     * Returns the getSkuType value of the first purchase that verifies, or null when the list is
     * null, empty or nothing verifies.
     */
    public static String getPurchaseSkuType(Context context,c billingClient) {
        // check consumable items
        String skuType = null;
        List<j> purchaseList = new ArrayList<j>();

        j.a purchaseResult = billingClient.a("inapp");
        List<j> purchases = purchaseResult.a();

        if(purchases != null) {
            for (int i = 0; i < purchases.size(); ++i) {
                j purchase = purchases.get(i);
                // Only purchases whose c() equals 1 are collected for verification.
                if (purchase.c() == 1)
                    purchaseList.add(purchase);
            }
        }

        for(int i = 0;i < purchaseList.size();i++) {
            j purchase = purchaseList.get(i);
            // isFirstRun false makes the server check use the nativeGetURL3 endpoint; the loop
            // stops at the first purchase that passes.
            if(verifyPurchase(context,purchase.e(),purchase.f(), false)) {
                skuType = getSkuType(purchase.a());
                break;
            }
        }

        return skuType;
    }

    /**
     * For example, "premium" maps to "inapp" and any other id maps to "subs"; a null sku throws a
     * NullPointerException.
     */
    private static String getSkuType(String sku) {
        if(sku.equals(SKU_PREMIUM))
            return "inapp";
        else
            return "subs";
    }

    /**
     * A failed native check returns false without contacting the server. A reply that does not
     * contain "true" returns false with no fallback, and only an exception from the server call
     * falls back to the saved certificate mark.
     */
    static boolean verifyPurchase(Context context,String purchaseData, String signature, boolean isFirstRun) {
        boolean hasLicense = verifyPurchaseFromNDK(purchaseData,signature);
        if(hasLicense) {
            try {
                // preVerified is always true here, because this line is reached only after the
                // native check passed, so the server always receives ndkResult "true".
                hasLicense = verifyPurchaseFromAppServer(context, purchaseData, signature, hasLicense,isFirstRun);
                if (hasLicense) {
                    // save certificate token when verified from server
                    saveCertMark(context);
                }
            } catch(Exception e) {
                // server not reachable: fall back to the saved certificate mark
                hasLicense = verifyCertMark(context);
            }
        }
        return hasLicense;
    }

    /**
     * Writes only when no mark is stored yet, so the first successful server check fixes the mark
     * and later checks leave it unchanged; commit writes synchronously.
     */
    private static void saveCertMark(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sharedPref.getString(context.getString(R.string.pref_key_cert_mark), null);
        if(value == null) {
            value = Base64.encode(nativeGetCertMark(context));
            if(value != null)
                sharedPref.edit().putString(context.getString(R.string.pref_key_cert_mark), value).commit();
        }
    }

    /**
     * Returns false when no mark is stored or the stored text fails to Base64-decode; otherwise
     * the native check decides.
     */
    private static boolean verifyCertMark(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sharedPref.getString(context.getString(R.string.pref_key_cert_mark), null);
        if(value != null) {
            try {
                return nativeVerifyCertMark(context, Base64.decode(value));
            } catch(Base64DecoderException e) {
            }
        }
        return false;
    }

    /**
     * Throws on a non-200 status and on any I/O failure, which verifyPurchase turns into the
     * certificate-mark fallback.
     */
    private static boolean verifyPurchaseFromAppServer(Context context,String purchaseData,String signature,boolean preVerified, boolean isFirstRun) throws Exception {
        URL url = null;
        if(isFirstRun)
            url = new URL(nativeGetURL());
        else
            url = new URL(nativeGetURL3());

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(15000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        HashMap<String,String> params = new HashMap<String,String>();

        PackageInfo packageInfo = context.getPackageManager().
                getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);

        params.put("appVersionCode", packageInfo.versionCode + "");
        params.put("androidVersion", Build.VERSION.SDK_INT + "");
        params.put("apkSignature", getApkSignature(context));
        params.put("ndkResult", preVerified ? "true" : "false");
        // "rooting" is "1" when Utils.findBinary("su") returns true, otherwise "0".
        params.put("rooting",Utils.findBinary("su") ? "1" : "0");

        params.put("purchaseData", purchaseData);
        params.put("signature", signature);

        writer.write(Utils.getPostDataString(params));
        writer.flush();
        writer.close();
        os.close();

        // Reading the response code completes the request after the body has been written and the
        // streams closed.
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String reply = "";
            String line;
            while((line = br.readLine()) != null) {
                reply += line;
            }
            // Lines are joined without separators, and any occurrence of "true" anywhere in the
            // body counts, so a reply of "true" returns true and "false" returns false.
            return reply.contains("true");
        }
        throw new Exception("server connection error");
    }

    /**
     * Hashes the first signing certificate with SHA-1: 20 bytes become 28 Base64 characters. Flag
     * 0 is the default mode, which appends a line break, so newlines are stripped; any failure
     * returns an empty string.
     */
    private static String getApkSignature(Context context) {
        String apkSig = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sig = packageInfo.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(sig.toByteArray());
            apkSig = android.util.Base64.encodeToString(md.digest(), 0);
            apkSig = apkSig.replace("\n", "");
        } catch (Exception e) {
        }
        return apkSig;
    }

    private static boolean verifyPurchaseFromNDK(String purchaseData, String signature) {
        return nativeVerifyPurchase(purchaseData,signature);
    }

    /**
     * Called from background tasks as well, so the preference write happens directly while the
     * toast, result and finish go through runOnUiThread.
     */
    final void changePremiumUser() {
        PreferenceManager.getDefaultSharedPreferences(PremiumUpgradeActivity.this).edit().
                putBoolean(getString(R.string.pref_key_premium_user),true).commit();

        // update user type for AD
        AdManager.setUserType(1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PremiumUpgradeActivity.this,R.string.premium_upgrade_complete_purchase_msg,
                        Toast.LENGTH_LONG).show();

                // RESULT_OK lets the activity that started this screen see that the upgrade
                // completed.
                setResult(RESULT_OK);

                finish();
            }
        });
    }

    public static String getEncryptedText(String text) {
        return text;
    }

    public static String getDecrytedText(String str) {
        return str;
    }

    private void setEnablePurchaseButton(boolean state) {
        mPurchaseBtn.setEnabled(state);
    }

    /**
     * Must run on the main thread. For example, msg "error_100" gives the base error text, a blank
     * line, then "error_100", and a null msg gives the base text alone; exit true finishes the
     * activity when OK is pressed.
     */
    final void errorDialog(final boolean exit, String msg) {
        msg = getString(R.string.premium_upgrade_error_msg) + (msg != null ? ("\n\n" + msg) : "");
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_notifications)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if(exit)
                            finish();
                    }
                })
                .show();
    }

    /**
     * A BadTokenException from show is caught so a dialog is still returned for callers to cancel.
     * It is non-cancelable, so only code can dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog progDlg = new ProgressDialog(context);
        try {
            progDlg.show();
        } catch(WindowManager.BadTokenException e) {
        }

        progDlg.setCancelable(false);
        progDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progDlg.setContentView(R.layout.progress_dialog);
        return progDlg;
    }

    /**
     * Runs synchronously with 15 s timeouts, so callers must invoke it off the main thread. Every
     * exception is swallowed and nothing is returned.
     */
    public static void sendUsageData(final Context context,final int vid,final int pid,final long playTime, final boolean hasRecordString) {
        try {
            URL url = new URL(nativeGetURL2(context));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            HashMap<String,String> params = new HashMap<String,String>();

            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(),0);

            params.put("usbVender", vid + "");
            params.put("usbProduct", pid + "");
            params.put("appVersionCode", packageInfo.versionCode + "");
            params.put("androidVersion", Build.VERSION.SDK_INT + "");
            params.put("userType",AdManager.getUserType() + "");
            params.put("playTime", playTime + "");
            params.put("device", Build.MODEL);
            params.put("apkSignature", getApkSignature(context));

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // Boolean preferences are sent as "1" or "0", with false as the default when a
            // preference is unset.
            params.put("alwaysTop",(sharedPref.getBoolean(context.getString(R.string.pref_key_always_on_top),
                    false) ? 1 : 0) + "");

            params.put("screenMode",sharedPref.getInt(context.getString(R.string.pref_key_screen_mode), 0) + "");
            params.put("audio",(sharedPref.getBoolean(context.getString(R.string.pref_key_enable_audio),
                    false) ? 1 : 0) + "");

            // Recording settings are added only when hasRecordString is true.
            if(hasRecordString) {
                params.put("autoRec",(sharedPref.getBoolean(context.getString(R.string.pref_key_auto_record),
                        false) ? 1 : 0) + "");
                String recQuality = sharedPref.getString(context.getString(R.string.pref_key_record_quality),
                        context.getString(R.string.array_item_record_quality_middle_value));
                params.put("recQuality",recQuality);

                // Reported as 1 only when the SD card preference is on and the second entry
                // returned by getRecordFolderPath is non-null.
                boolean hasSdCard = sharedPref.getBoolean(context.getString(R.string.pref_key_record_save_sdcard), false) &&
                        ViewerScreen.getRecordFolderPath(context)[1] != null;

                params.put("recSdcard",(hasSdCard ? 1 : 0) + "");
            }

            // The high frame rate setting is added only for this single vendor and product pair.
            if(vid == 0x1b71 && pid == 0x3002) {
                params.put("hiFps",(sharedPref.getBoolean(context.getString(R.string.pref_key_high_frame_rate),
                        false) ? 1 : 0) + "");
            }

            writer.write(Utils.getPostDataString(params));

            writer.flush();
            writer.close();
            os.close();

            // The response code is read so the request completes; the body is ignored and the
            // connection is closed.
            conn.getResponseCode();
            conn.disconnect();
        } catch(Exception e) {
        }
    }
};
