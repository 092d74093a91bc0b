/*
 * Runs the premium-upgrade screen. It binds the in-app billing service in the background, and on
 * connection it checks the owned items for an active premium purchase: a verified one marks the
 * user premium at once, otherwise the product price is loaded onto the purchase button. A purchase
 * launches the service's pending buy intent, and its result comes back through onActivityResult,
 * where the purchase JSON is checked and then verified off the UI thread. Verification chains a
 * native check, a POST to a server URL supplied by native code, and a fallback to a stored cert
 * mark when that request throws. mService and mProgDlg are shared by the UI thread, the async
 * tasks and the service connection; a static helper also posts usage and settings data to another
 * native-supplied URL.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import renvaren.android.utils.Base64;
import renvaren.android.utils.Base64DecoderException;
import renvaren.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumUpgradeActivity2 extends Activity {
	
	/**
	 * Passed to startIntentSenderForResult so that onActivityResult can recognise the purchase
	 * flow's result by this value.
	 */
	private static final int REQUEST_CODE_PURCHASE_PREMIUM = 1000;
	private static final String SKU_PREMIUM = "premium";
	/**
	 * Response codes compared against service replies: 0 is success, and 1 (user cancelled) is
	 * ignored without a dialog.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/**
	 * Null until onServiceConnected sets it and again after a disconnect; onDestroy unbinds only
	 * while it is non-null.
	 */
	IInAppBillingService mService;
	/**
	 * Replaced each time a progress dialog is shown; every cancel() is wrapped in a try because
	 * showProgressDialog may have thrown and left this null.
	 */
	ProgressDialog mProgDlg;
	Button mPurchaseBtn;
	
	static {
		// Runs once when the class initialises, so the libraries behind the native methods below
		// are loaded before any of them is called; a missing library makes class initialisation
		// fail.
		System.loadLibrary("usb100");
		System.loadLibrary("uvc");
		System.loadLibrary("UVCCamera");
		System.loadLibrary("easycap");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.preminum_upgrade_main);
		mPurchaseBtn = (Button) findViewById(R.id.premium_purchase_btn);
		mPurchaseBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Failures such as a null mService or "Response error : 5" end up here; the dialog
				// does not finish the activity, so the user can try again, and a null message just
				// omits the detail text.
				try {
					purchaseItem(SKU_PREMIUM, "inapp", REQUEST_CODE_PURCHASE_PREMIUM, null);
				} catch (Exception e) {
					errorDialog(false, e.getMessage());
				}
			}
			
		});
		
		// Restoring does no billing work here; an existing purchase is picked up by the
		// owned-items check that runs after the service connects.
		Button restoreBtn = (Button) findViewById(R.id.restore_premium_btn);
		restoreBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(PremiumUpgradeActivity2.this)
						.setTitle(R.string.dialog_notifications).setMessage(R.string.restore_premium_notice)
								.setPositiveButton(R.string.dialog_ok, null).show();
			}
		});
		
		// Stays disabled until loadPremiumProductList finds the premium entry and enables the
		// button with its price.
		setEnablePurchaseButton(false);
		try {
			mProgDlg = showProgressDialog(this);
		} catch (Throwable e) {}
		
		// Binding runs off the UI thread after a 200 ms pause; when bindService returns false, the
		// progress dialog is closed and a dialog that finishes the activity is shown on the UI
		// thread.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... param) {
				// short delay before binding the billing service
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {}
				if (!bindService(getInAppBillingServiceIntent(), mServiceConn, Context.BIND_AUTO_CREATE)) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								mProgDlg.cancel();
							} catch (Exception e) {}
							errorDialog(true, "Bind error");
						}
					});
				}
				return null;
			}
		}.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
	
	/**
	 * Billing calls are binder IPC, so the work after connecting runs in an AsyncTask rather than
	 * in the callback itself.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.a(service);
			
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... param) {
					try {
						// On a verified premium purchase, changePremiumUser finishes the activity
						// and the task returns early. Any exception from the owned-items check is
						// swallowed, so the task falls through and still offers the purchase.
						boolean hasPurchasePremiumSku = hasPurchasePremiumSku(PremiumUpgradeActivity2.this, mService);
						if (hasPurchasePremiumSku) {
							changePremiumUser();
							return null;
						}
					} catch (Exception e) {}
					
					try {
						// A failure shows a dialog that finishes the activity and disables the
						// button; the progress dialog is still cancelled by the block that
						// follows.
						loadPremiumProductList();
					} catch (final Exception e) {
						runOnUiThread(new Runnable() {
							public void run() {
								errorDialog(true, e.getMessage());
								setEnablePurchaseButton(false);
							}
						});
					}
					
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								mProgDlg.cancel();
							} catch (Exception e) {}
						}
					});
					return null;
				}
			}.execute();
		}
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success requires both RESULT_OK and a billing response of 0; a response of 1 is silent,
		// and any other response is reported with its code.
		if (requestCode == REQUEST_CODE_PURCHASE_PREMIUM) {
			if (data == null) {
				errorDialog(false, "Data is null");
			} else {
				// A missing RESPONSE_CODE extra counts as 0, so a result carrying only purchase
				// data is treated as successful.
				int responseCode = getResponseCodeFromIntent(data);
				
				if (resultCode == RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
					final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					
					if (purchaseData != null && dataSignature != null) {
						try {
							JSONObject jo = new JSONObject(purchaseData);
							String sku = jo.getString("productId");
							int purchaseState = jo.getInt("purchaseState");
							// A purchaseState of 0 means purchased. A different SKU or any other
							// state stops here before the costlier verification runs.
							if (!sku.equals(SKU_PREMIUM) || purchaseState != 0) {
								errorDialog(false, "error_1000");
								return;
							}
						} catch (JSONException e) {
							errorDialog(false, "JSONException");
							return;
						}
						
						try {
							mProgDlg = showProgressDialog(PremiumUpgradeActivity2.this);
						} catch (Throwable e) {}
						
						// verifyPurchase does network I/O, so it runs in the background with
						// checkServer true, which selects the nativeGetURL endpoint; the outcome
						// is applied on the UI thread.
						new AsyncTask<Void, Void, Void>() {
							protected Void doInBackground(Void... param) {
								final boolean result = verifyPurchase(PremiumUpgradeActivity2.this, purchaseData, dataSignature, true);
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											mProgDlg.cancel();
										} catch (Exception e) {}
										
										if (result) {
											changePremiumUser();
										} else {
											errorDialog(false, "error_2000");
										}
									}
								});
								return null;
							}
						}.execute();
					} else {
						errorDialog(false, "Unknown error");
					}
				} else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
					// the user canceled the purchase, nothing to report
				} else {
					errorDialog(false, "Response error : " + responseCode);
				}
			}
		}
	}
	
	/**
	 * Called from a worker thread, so button updates are posted to the UI thread. Every failure is
	 * rethrown as a plain Exception whose message ends up in the error dialog.
	 */
	final void loadPremiumProductList() throws Exception {
		try {
			ArrayList<String> skuList = new ArrayList<String> (); 
			skuList.add(SKU_PREMIUM);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle skuDetails = mService.a(3, getPackageName(), "inapp", querySkus);
			int response = getResponseCodeFromBundle(skuDetails);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new Exception("Response error : " + response);
			}
				
			if (!skuDetails.containsKey("DETAILS_LIST")) {
				throw new Exception("DETAILS_LIST isn't contains");
			}
				
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			// Entries for other SKUs are ignored; if no premium entry arrives, the button stays
			// disabled and no error is raised. One malformed entry aborts the whole loop.
			for (String thisResponse : responseList) {
				try {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					final String price = object.getString("price");
					
					if (sku.equals(SKU_PREMIUM)) {
						runOnUiThread(new Runnable() {
							public void run() {
								mPurchaseBtn.setText(price);
								mPurchaseBtn.setEnabled(true);
							}
						});
					}
				} catch (JSONException e) {
					// getString also throws when productId or price is absent, so such an entry
					// ends up here as well.
					throw new Exception("JSONException");
				}
			}
		} catch (RemoteException e) {
			throw new Exception("RemoteException");
		}
	}
	
	/**
	 * purchaseData is handed straight to the service call; the click handler passes null.
	 */
	final void purchaseItem(String itemid, String inappType, int requestCode, String purchaseData) throws Exception {
		try {
			Bundle purchaseIntentBundle = mService.a(3, getPackageName(), itemid, inappType, purchaseData);
			
			int response = getResponseCodeFromBundle(purchaseIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new Exception("Response error : " + response);
			}
			
			// A reply without BUY_INTENT gives null here, and the resulting NullPointerException
			// is not caught by the two handlers below, so it reaches the caller as is.
			PendingIntent pendingIntent = purchaseIntentBundle.getParcelable("BUY_INTENT");
			// The flags arguments are all zero; the purchase UI's result comes back to
			// onActivityResult tagged with requestCode.
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					requestCode, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));
		} catch (IntentSender.SendIntentException e) {
			throw new Exception("SendIntentException");
		} catch (RemoteException e) {
			throw new Exception("RemoteException");
		}
	}
	
	public static String getEncryptedText( String plainText )
	{		
		return plainText;
	}

	public static String getDecrytedText( String encryptedText )
	{		
		return encryptedText;
	}
	
	/**
	 * Implemented in the native libraries loaded in the static block above.
	 */
	private static native boolean nativeVerifyPurchase(String data, String signature);
	private static native String nativeGetURL();
	private static native String nativeGetURL3();
	public static native String nativeGetURL2(Object context);
	private static native byte[] nativeGetCertMark(Object context);
	private static native boolean nativeVerifyCertMark(Object context, byte[] data);
	
	final void setEnablePurchaseButton(boolean enabled) {
		mPurchaseBtn.setEnabled(enabled);
	}
	
	final void changePremiumUser() {
		// commit() writes the flag synchronously before the UI is touched; this method may run on
		// a worker thread, so the toast and finish are posted to the UI thread.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.pref_key_premium_user), true).commit();
		AdManager.setUserType(1);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(PremiumUpgradeActivity2.this, R.string.premium_upgrade_complete_purchase_msg, Toast.LENGTH_LONG).show();
				// Tells the launching activity that the upgrade completed before this screen
				// closes.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Maps RESPONSE_CODE to an int: absent gives 0 (OK), Integer 5 gives 5, Long 5L gives 5, and
	 * any other type gives -1, which matches neither OK nor cancel.
	 */
	public static int getResponseCodeFromBundle(Bundle bundle) {
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null) return BILLING_RESPONSE_RESULT_OK;
		if (responseCode instanceof Integer) return ((Integer) responseCode).intValue();
		if (responseCode instanceof Long) return (int) ((Long) responseCode).longValue();
		return -1;
	}
	
	/**
	 * Applies the same mapping as getResponseCodeFromBundle to the result intent's extras.
	 */
	private int getResponseCodeFromIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null) return BILLING_RESPONSE_RESULT_OK;
		if (responseCode instanceof Integer) return ((Integer) responseCode).intValue();
		if (responseCode instanceof Long) return (int) ((Long) responseCode).longValue();
		return -1;
	}
	
	/**
	 * When the native check fails, the result is false and no network call is made. Otherwise the
	 * server's answer decides, and a true answer also stores a cert mark. If the server request
	 * throws, for example on a timeout or a non-200 status, the stored mark decides instead. A
	 * server answer of false gives false with no fallback.
	 */
	static boolean verifyPurchase(Context context, String data, String signature, boolean checkServer) {
		boolean valid = verifyPurchaseFromNDK(data, signature);
		if (valid == true) {
			try {
				valid = verifyPurchaseFromAppServer(context, data, signature, valid, checkServer);
				if (valid) {
					saveCertMark(context);
				}
			} catch (Exception e) {
				valid = verifyCertMark(context);
			}
		}
		return valid;
	}
	
	private static void saveCertMark(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The mark is written only when none is stored yet, so the first successful verification
		// fixes it; a null encoding stores nothing.
		if (sp.getString(context.getString(R.string.pref_key_cert_mark), null) == null) {
			byte[] mark = nativeGetCertMark(context);
			String encodeMark = Base64.encode(mark);
			if (encodeMark != null) {
				sp.edit().putString(context.getString(R.string.pref_key_cert_mark), encodeMark).commit();
			}
		}
	}
	
	/**
	 * Returns false when no mark is stored or when it fails to decode; otherwise the native check
	 * on the decoded bytes decides.
	 */
	private static boolean verifyCertMark(Context context) {
		boolean valid = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String markEnrypt = sp.getString(context.getString(R.string.pref_key_cert_mark), null);
		if (markEnrypt != null) {
			try {
				byte[] mark = Base64.decode(markEnrypt);
				valid = nativeVerifyCertMark(context, mark);
			} catch (Base64DecoderException e) {}
		}
		return valid;
	}
	
	private static boolean verifyPurchaseFromAppServer(Context context, String data, String signature, boolean isValidFromNDK, boolean checkServer) throws Exception {
		URL postURL;
		// The purchase-result flow passes true and the owned-items check passes false, so each
		// uses its own native-supplied endpoint.
		if (checkServer) {
			postURL = new URL(nativeGetURL());
		} else {
			postURL = new URL(nativeGetURL3());
		}
		
		HttpURLConnection conn = (HttpURLConnection) postURL.openConnection();
		// 15-second connect and read timeouts; an expiry throws, which sends verifyPurchase to the
		// cert-mark fallback.
		conn.setReadTimeout(15 * 1000);
		conn.setConnectTimeout(15 * 1000);
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		
		OutputStream os = conn.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

		HashMap<String, String> request_params = new HashMap<String, String>();
		
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        request_params.put("appVersionCode", packageInfo.versionCode + "");
        request_params.put("androidVersion", Build.VERSION.SDK_INT + "");
        request_params.put("apkSignature", getApkSignature(context));
        request_params.put("ndkResult", isValidFromNDK ? "true" : "false");
        // Sends "1" when Utils.findBinary finds an su binary, otherwise "0".
        request_params.put("rooting", Utils.findBinary("su") ? "1" : "0");
        request_params.put("purchaseData", data);
        request_params.put("signature", signature);
        String postData = Utils.getPostDataString(request_params);
        
		writer.write(postData);
		writer.flush();
		writer.close();
		os.close();
		
		// Lines are joined without separators, and any body containing the substring "true" counts
		// as valid, for example {"valid":true}. A non-200 status throws rather than returning
		// false.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			String resultJson = "";
			while ((line = reader.readLine()) != null) {
				resultJson += line;
			}
			
			return resultJson.contains("true");
		} else {
			throw new Exception("server connection error");
		}
	}
	
	/**
	 * Returns the SHA-1 of the first signing certificate, Base64-encoded; DEFAULT encoding appends
	 * a newline, which is removed. Any failure yields an empty string.
	 */
	private static String getApkSignature(Context context) {
		String signatureCode = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			byte[] cert = signatures[0].toByteArray();
			
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(cert);
			signatureCode = android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT);
			signatureCode = signatureCode.replace("\n", "");
		} catch (Exception e) {}
		
		return signatureCode;
	}
	
	private static boolean verifyPurchaseFromNDK(String data, String signature) {
		return nativeVerifyPurchase(data, signature);
	}
	
	/**
	 * The message is added after a blank line when non-null. finish=true closes the activity on OK
	 * and is used for setup failures the screen cannot recover from.
	 */
	final void errorDialog(final boolean finish, String msg) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_notifications)
				.setMessage(getString(R.string.premium_upgrade_error_msg) + (msg != null ? "\n\n" + msg : ""))
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (finish) {
									finish();
								}
							}
						}).show();
	}
	
	public static Intent getInAppBillingServiceIntent() {
		Intent ii = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Binding needs an explicit package, since bindService rejects implicit service intents
		// from Android 5.0 on.
		ii.setPackage("com.android.vending");
		return ii;
	}
	
	public static ProgressDialog showProgressDialog(Context context) {
		ProgressDialog pd = new ProgressDialog(context);
		try {
			// BadTokenException is swallowed so that a dialog requested for a window that is gone
			// does not crash the caller.
			pd.show();
		} catch (WindowManager.BadTokenException e) {}
		// Not cancellable, so the user cannot dismiss it while billing or verification work is
		// running; the transparent background and custom layout are applied after show().
		pd.setCancelable(false);
		pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pd.setContentView(R.layout.progress_dialog);
		return pd;
	}
	
	/**
	 * Returns the purchaseToken of the first premium entry in state 0, or null when there is none,
	 * without verifying it. Every failure, including a RemoteException or bad JSON, becomes an
	 * Exception with the message "UnknownError".
	 */
	public static String getPurchaseToken(Context context, IInAppBillingService service) throws Exception {
		try {
			Bundle ownedItems = service.a(3, context.getPackageName(), "inapp", (String) null);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new Exception("UnknownError");
			}
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
					!ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
							!ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				throw new Exception("UnknownError");
			}
			
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					int purchaseState = jo.getInt("purchaseState");
					String purchaseToken = jo.getString("purchaseToken");
					
					if (sku.equals(SKU_PREMIUM) && purchaseState == 0) {
						return purchaseToken;
					}
				} catch (JSONException e) {
					throw new Exception("UnknownError");
				}
			}
		} catch (RemoteException e) {
			throw new Exception("UnknownError");
		}
		
		return null;
	}
	
	/**
	 * Unlike getPurchaseToken, pairs each purchase entry with the signature at the same index.
	 * Only the first premium entry in state 0 is verified, with checkServer false, and its result
	 * is returned. False means no such entry; failures throw "UnknownError".
	 */
	public static boolean hasPurchasePremiumSku(Context context, IInAppBillingService service) throws Exception {
		try {
			Bundle ownedItems = service.a(3, context.getPackageName(), "inapp", (String) null);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new Exception("UnknownError");
			}
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
					!ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
							!ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				throw new Exception("UnknownError");
			}
			
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			
			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					int purchaseState = jo.getInt("purchaseState");
					
					if (sku.equals(SKU_PREMIUM) && purchaseState == 0) {
						return verifyPurchase(context, purchaseData, signature, false);
					}
				} catch (JSONException e) {
					throw new Exception("UnknownError");
				}
			}
		} catch (RemoteException e) {
			throw new Exception("UnknownError");
		}
		
		return false;
	}

	/**
	 * Fire-and-forget: every exception is swallowed, so callers never learn whether the data was
	 * sent.
	 */
	public static void sendUsageData(Context context, int vendIdValue, int prodIdValue,
			long sumPlayTime, boolean isRecOccured) {
		try {
	        URL url = new URL(nativeGetURL2(context));

	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setReadTimeout(15 * 1000);
	        conn.setConnectTimeout(15 * 1000);
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);

	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

	        HashMap<String,String> request_params = new HashMap<String,String>();
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        request_params.put("usbVender", vendIdValue + "");
	        request_params.put("usbProduct", prodIdValue + "");
	        request_params.put("appVersionCode", packageInfo.versionCode + "");
	        request_params.put("androidVersion", Build.VERSION.SDK_INT + "");
	        request_params.put("userType", AdManager.getUserType() + "");
	        request_params.put("playTime", sumPlayTime + "");
	        request_params.put("device", Build.MODEL);
	        request_params.put("apkSignature", getApkSignature(context));
	        
	        SharedPreferences defSP = PreferenceManager.getDefaultSharedPreferences(context); 
	        request_params.put("alwaysTop", defSP.getBoolean(context.getString(R.string.pref_key_always_on_top), false) ? "1" : "0");
	        request_params.put("screenMode", defSP.getInt(context.getString(R.string.pref_key_screen_mode), 0) + "");
	        request_params.put("audio", defSP.getBoolean(context.getString(R.string.pref_key_enable_audio), false) ? "1" : "0");
	        
	        // The recording settings are sent only when a recording happened. recSdcard is "1"
	        // only when the preference is on and ViewerScreen reports a non-null second folder
	        // path.
	        if (isRecOccured == true) {
		        request_params.put("autoRec", defSP.getBoolean(context.getString(R.string.pref_key_auto_record), 
		        		false) ? "1" : "0");
		        request_params.put("recQuality", defSP.getString(
		                context.getString(R.string.pref_key_record_quality),
		                context.getString(R.string.array_item_record_quality_middle_value)));
		        boolean sdcardRecord = defSP.getBoolean(
		        		context.getString(R.string.pref_key_record_save_sdcard), false) &&
								ViewerScreen.getRecordFolderPath(context)[1] != null;
		        request_params.put("recSdcard", sdcardRecord ? "1" : "0");
			}
	        
	        // The high-frame-rate setting is reported only for this exact vendor/product id pair.
	        if (vendIdValue == 7025 && prodIdValue == 12290)
		        request_params.put("hiFps", defSP.getBoolean(context.getString(R.string.pref_key_high_frame_rate), false) ? "1" : "0");
	        
	        String postData = Utils.getPostDataString(request_params);
	        
	        writer.write(postData);
	        writer.flush();
	        writer.close();
	        os.close();
	        
	        // Asking for the response code completes the request; its value and the response body
	        // are ignored.
	        conn.getResponseCode();
	        conn.disconnect();
		} catch (Exception e) {}
	}
}
