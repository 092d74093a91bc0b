/*
 * Decides whether ads should be shown and builds AdMob ad views. The checkAdEnable overloads share
 * the static user type. The Runnable overload resolves an unknown type, first from a default
 * shared preference and, when that flag is set, from a purchase lookup on a background thread. It
 * then calls itself again so the branch for the resolved type runs. Only the free branch posts the
 * runnable to the caller's handler, so listeners fire on that handler's thread. loadAd and the
 * getAdmob factories create, attach and load views, returning null when memory runs out.
 */
package renvaren.android.viewer;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.android.billingclient.api.c;
import com.android.billingclient.api.e;
import com.android.billingclient.api.g;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class AdManager {
    public static final int USER_TYPE_UNKNOWN = -1;
    public static final int USER_TYPE_FREE = 0;
    public static final int USER_TYPE_PREMIUM = 1;
    public static final String PREMIUM_USER = "premium_user";
    private static final String AD_APP_ID_ADMOB_APP =
            "ca-app-pub-0000000000000000~0000000000";

    private static final String AD_APP_ID_ADMOB_UNIT_NATIVE =
            "ca-app-pub-0000000000000000/0000000003";

    private static final String AD_APP_ID_ADMOB_UNIT_BANNER =
            "ca-app-pub-0000000000000000/0000000001";
    private static final String AD_APP_ID_ADMOB_UNIT_INTERSTITIAL =
            "ca-app-pub-0000000000000000/0000000002";


    /**
     * Process-wide user type read by every checkAdEnable call; once it leaves UNKNOWN it is not
     * read from preferences again unless setUserType changes it.
     */
    private static int sUserType = USER_TYPE_UNKNOWN;

    /** When the viewer's ad check began; determineSecondsWithoutAd counts from here. */
    private static long sAdCheckStartTime;

    public interface AdEnableCheckListener {
        void onFinished(boolean adEnable);
    }

    public interface OnAdEnableListener {
        void onEnable();
    }

    public interface OnAdvertizeListener {
        void onAdmobAdReceived();
        void onAdmobAdReceiveFailed();
        void onAdClicked(String adNetwName);
    }

    /** Reports true for a free user and false for a premium one; nothing while the type is unknown. */
    public static void checkAdEnable(final Context context, final Handler handler, final AdEnableCheckListener listener) {
        // A type already known as premium posts false without a check; any other type goes through
        // the Runnable overload, whose premium branch posts nothing, so onFinished(true) runs only
        // once the type is free.
        if (sUserType == USER_TYPE_PREMIUM) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onFinished(false);
                }
            });
            return;
        }
        checkAdEnable(context, handler, new Runnable() {
            public void run() {
                listener.onFinished(true);
            }
        });
    }

    public static void checkAdEnable(final Context context, final Handler handler, final OnAdEnableListener listener) {
        // Set before the check starts, so the count begins even if onEnable is never posted; no
        // other overload sets it.
        sAdCheckStartTime = System.currentTimeMillis();
        checkAdEnable(context, handler, new Runnable() {
            public void run() {
                listener.onEnable();
            }
        });
    }

    public static long determineSecondsWithoutAd() {
        // Integer division truncates to whole seconds, so 2,500 ms gives 2. Before any
        // OnAdEnableListener check the start time is 0, so the result counts from the epoch.
        return (System.currentTimeMillis() - sAdCheckStartTime) / 1000;
    }

    /** Puts a banner (or the native ad view) in the layout and loads it. */
    public static void loadAd(final FrameLayout layout, final boolean isNativeAd, final OnAdvertizeListener listener) {
        // One listener serves both view types; an opened ad is reported as a click on the network
        // named "admob".
        final AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdmobAdReceived();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdmobAdReceiveFailed();
            }

            @Override
            public void onAdOpened() {
                listener.onAdClicked("admob");
            }
        };
        // Clearing first keeps repeated calls from stacking ad views; if the view then cannot be
        // built, the layout stays empty and no listener callback fires.
        layout.removeAllViews();
        if (isNativeAd) {
            NativeExpressAdView adView = getAdmobNativeAdView(layout.getContext());
            if (adView == null) return;
            // The listener is attached before the view is added and loaded, so the load result
            // reaches it.
            adView.setAdListener(adListener);
            layout.addView(adView);
            adView.loadAd(getAdmobAdRequest());
        } else {
            AdView adView = getAdmobAdView(layout.getContext());
            if (adView == null) return;
            adView.setAdListener(adListener);
            layout.addView(adView);
            adView.loadAd(getAdmobAdRequest());
        }
    }

    public static void checkAdEnable(final Context context, final Handler handler, final Runnable runnable) {
        if (sUserType == USER_TYPE_UNKNOWN) {

            // A false or absent premium preference settles on free, and the recursive call then
            // posts the runnable.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_premium_user), false)) {
                setUserType(USER_TYPE_FREE);
                checkAdEnable(context, handler, runnable);
                return;
            }

            //Premium flag is set: confirm the purchase through the billing client
            new Thread() {
                // The lookup runs off the caller's thread; the runnable is reached only through
                // the recursive call, which for a premium type posts nothing.
                public void run() {
                    final c billingClient = c.a(context)
                            .a()
                            .a(new k() {
                                @Override
                                public void onPurchasesUpdated(final g responseCode, final List<j> purchases) {
                                    //Purchase updates are not needed here; the listener is required to build the client.
                                }
                            }).b();
                    billingClient.a(new e() {
                        @Override
                        public void onBillingSetupFinished(g responseCode) {
                            String sku = PremiumUpgradeActivity.getPurchaseSkuType(context, billingClient);
                            // A non-null SKU marks the user premium; a null one leaves the type
                            // UNKNOWN, so nothing is posted and the next call repeats the lookup.
                            if (sku != null) {

                                setUserType(USER_TYPE_PREMIUM);

                                //Re-run the check now that the user type is known
                                checkAdEnable(context, handler, runnable);
                            }
                            // Runs whether or not a SKU was found, after any recursive call has
                            // returned.
                            billingClient.a();

                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
                }
            }.start();

        } else if (sUserType == USER_TYPE_FREE) {
            handler.post(runnable);
        }
    }

    /**
     * No range check: any int is stored, and a value other than the three constants makes the
     * Runnable overload post nothing.
     */
    public static void setUserType(final int userType) {
        sUserType = userType;
    }

    public static int getUserType() {
        return sUserType;
    }

    public static AdView getAdmobAdView(final Context context) {
        AdView adView = null;

        try {
            // Initialization repeats on every view creation. Each factory catches only
            // OutOfMemoryError and then returns null, so callers must check for null, as loadAd
            // does.
            MobileAds.initialize(context, AD_APP_ID_ADMOB_APP);
            adView = new AdView(context);
            adView.setAdUnitId(AD_APP_ID_ADMOB_UNIT_BANNER);
            // Full-width banner 60 dp tall; the native view below uses 80 dp.
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 60));
        } catch (OutOfMemoryError e) {
            adView = null;
        }
        return adView;
    }

    public static AdRequest getAdmobAdRequest() {
        return new AdRequest.Builder()
            .build();
    }

    public static NativeExpressAdView getAdmobNativeAdView(final Context context) {
        NativeExpressAdView adView = null;
        try {
            MobileAds.initialize(context, AD_APP_ID_ADMOB_APP);
            adView = new NativeExpressAdView(context);
            adView.setAdUnitId(AD_APP_ID_ADMOB_UNIT_NATIVE);
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 80));
        } catch (OutOfMemoryError e) {
            adView = null;
        }
        return adView;
    }

    public static InterstitialAd getAdmobInterstitialAdView(final Context context) {
        InterstitialAd adView = null;
        try {
            MobileAds.initialize(context, AD_APP_ID_ADMOB_APP);
            adView = new InterstitialAd(context);
            adView.setAdUnitId(AD_APP_ID_ADMOB_UNIT_INTERSTITIAL);
            // Unlike the banner and native factories, this view starts loading here, before it is
            // returned, with no listener attached.
            adView.loadAd(getAdmobAdRequest());
        } catch (OutOfMemoryError e) {
            adView = null;
        }
        return adView;
    }
}
