/*
 * Covers the premium upgrade screen, the billing results it gets, licence-server errors, ad
 * banners and interstitial-free sessions, the ad-enable check, and two utility encoders. A
 * LicenceServerStandIn is started before each test and stopped after, so a test that needs the
 * server down stops it itself. Premium status is read back from the premium flag in default
 * preferences. message() exposes the latest dialog that is still showing. openPremiumScreen
 * reaches the upgrade screen through the settings list, so each purchase test runs the same start
 * and click path as a user.
 */
package renvaren.android.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.billingclient.api.c;
import com.android.billingclient.api.g;
import com.android.billingclient.api.j;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

import renvaren.android.utils.Base64;
import renvaren.android.utils.Base64DecoderException;
import renvaren.android.utils.Utils;

/** Premium upgrade, billing, licence and ads (issue "Premium upgrade, billing, licence and ads"). */
@RunWith(RobolectricTestRunner.class)
public class PremiumAndAdsTest {

    private final AppHost host = new AppHost();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(host.app);
    /**
     * Started in startLicenceServer and stopped in stopLicenceServer for every test.
     */
    private LicenceServerStandIn licenceServer;

    @Before
    public void startLicenceServer() throws Exception {
        licenceServer = LicenceServerStandIn.start();
    }

    @After
    public void stopLicenceServer() {
        licenceServer.stop();
    }

    /**
     * The stored premium flag, false when the key is absent.
     */
    private boolean premium() {
        return pref.getBoolean(host.app.getString(R.string.pref_key_premium_user), false);
    }

    /**
     * Returns null both when no dialog was created and when the latest one was dismissed, so a
     * closed dialog counts as no message.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Settings, then "Premium upgrade", as a user goes. */
    private PremiumUpgradeActivity openPremiumScreen() {
        // Starts the app, then scans the settings list on page 0 for the premium-upgrade row and
        // clicks it.
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        ListView list = main.mSectionsPagerAdapter.getRegisteredFragment(0).getView().findViewById(android.R.id.list);
        // The loop does not stop at the first match. It clicks every row with that key.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            Object item = list.getAdapter().getItem(row);
            if (item instanceof android.preference.Preference
                    && host.app.getString(R.string.pref_key_premium_upgrade).equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(null, row, row);
            }
        }
        // follow returns the activity the click started, cast to the upgrade screen.
        return (PremiumUpgradeActivity) host.follow();
    }

    /**
     * Builds a new j with fixed arguments on every call, so no test shares one instance with
     * another.
     */
    private static j purchase() {
        return new j("premium", "token-1", 1, false, "{\"productId\":\"premium\"}", "signature");
    }

    /**
     * Once the price query finishes, the purchase button is enabled and shows "US$ 2.99". A press
     * that reports no purchase leaves the screen open, the flag unset and no dialog.
     */
    @Test
    public void unpaidUserSeesThePriceAndACancelledPurchaseChangesNothing() {
        PremiumUpgradeActivity screen = openPremiumScreen();
        Button purchase = screen.findViewById(R.id.premium_purchase_btn);
        // waitFor polls until the button is enabled, giving up after 5000.
        AppHost.waitFor(purchase::isEnabled, 5000);
        assertEquals("US$ 2.99", purchase.getText().toString());
        purchase.performClick();
        AppHost.idle(0);
        assertFalse(screen.isFinishing());
        assertFalse(premium());
        assertNull(message());

        // The restore button shows the restore notice as the dialog message.
        screen.findViewById(R.id.restore_premium_btn).performClick();
        assertEquals(host.app.getString(R.string.restore_premium_notice), message());
    }

    /**
     * With the licence server stopped before the screen opens, a dialog whose message ends in
     * "error_100" appears within 10000. Its OK button finishes the screen.
     */
    @Test
    public void serverDownShowsError100AndOkClosesTheScreen() {
        licenceServer.stop();
        PremiumUpgradeActivity screen = openPremiumScreen();
        AppHost.waitFor(() -> message() != null && message().endsWith("error_100"), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertTrue(screen.isFinishing());
    }

    /**
     * c.setPurchaseForTest makes the press report this purchase. Right after the click, d() on it
     * is true. The flow then ends in a dialog ending "error_2000", with no premium flag and the
     * screen still open.
     */
    @Test
    public void reportedPurchaseIsAcknowledgedVerifiedAndRefused() {
        PremiumUpgradeActivity screen = openPremiumScreen();
        Button purchase = screen.findViewById(R.id.premium_purchase_btn);
        AppHost.waitFor(purchase::isEnabled, 5000);
        j bought = purchase();
        c.setPurchaseForTest(bought);
        purchase.performClick();
        assertTrue(bought.d());
        AppHost.waitFor(() -> message() != null && message().endsWith("error_2000"), 15000);
        assertFalse(premium());
        assertFalse(screen.isFinishing());

        // other error codes are reported, a cancel is not
        screen.onPurchasesUpdated(new g(5), null);
        // A g built with 5 yields a dialog that reports that number.
        assertTrue(message().endsWith("purchases updated : 5"));
    }

    /**
     * A purchase already reported when the screen opens does not grant premium either.
     * getPurchaseSkuType returns null for the c chain's result.
     */
    @Test
    public void purchaseFoundAtStartIsRefusedToo() {
        c.setPurchaseForTest(purchase());
        PremiumUpgradeActivity screen = openPremiumScreen();
        AppHost.waitFor(((Button) screen.findViewById(R.id.premium_purchase_btn))::isEnabled, 5000);
        assertFalse(premium());
        assertNull(PremiumUpgradeActivity.getPurchaseSkuType(screen, c.a(screen).a().a((g result, java.util.List<j> list) -> { }).b()));
    }

    /**
     * A free user's main screen gets one banner in the ad layout within 3000. Pausing and resuming
     * the activity through host.controllers pauses and resumes the banner.
     */
    @Test
    public void freeUserGetsTheBannerWhichFollowsPauseAndResume() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        ViewGroup adLayout = main.findViewById(R.id.ad_layout);
        AppHost.waitFor(() -> adLayout.getChildCount() == 1, 3000);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        AdView banner = (AdView) adLayout.getChildAt(0);
        host.controllers.get(main).pause();
        assertTrue(banner.isPaused());
        host.controllers.get(main).resume();
        assertFalse(banner.isPaused());

        // AtomicReference gives the anonymous listener a final holder to write into.
        AtomicReference<String> received = new AtomicReference<>();
        FrameLayout layout = new FrameLayout(main);
        // loadAd with true fills the layout with a NativeExpressAdView. The listener has already
        // fired when loadAd returns, since the checks follow without an idle.
        AdManager.loadAd(layout, true, new AdManager.OnAdvertizeListener() {
            public void onAdmobAdReceived() {
                received.set("received");
            }

            public void onAdmobAdReceiveFailed() {
            }

            public void onAdClicked(String adNetwName) {
            }
        });
        assertTrue(layout.getChildAt(0) instanceof NativeExpressAdView);
        assertEquals("received", received.get());
    }

    /**
     * In the viewer of a free user, show_ad is set and an AdView is the last child of the menu
     * layout.
     */
    @Test
    public void viewerOfAFreeUserLoadsItsBannerUnderTheMenu() {
        ViewerActivity viewer = (ViewerActivity) host.plugIn(AppHost.easycap());
        AppHost.idle(100);
        assertTrue(ViewerScreen.show_ad);
        ViewGroup menu = viewer.findViewById(R.id.menu_layout);
        assertTrue(menu.getChildAt(menu.getChildCount() - 1) instanceof AdView);
    }

    /**
     * A stored premium flag hides the main screen's ad layout, yet leaves the AdManager user type
     * at unknown.
     */
    @Test
    public void premiumFlagIsCheckedWithTheBillingClientAndShowsNoBanner() throws Exception {
        pref.edit().putBoolean(host.app.getString(R.string.pref_key_premium_user), true).commit();
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        AppHost.idle(500);
        assertEquals(View.GONE, main.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(AdManager.USER_TYPE_UNKNOWN, AdManager.getUserType());

        // a viewer session without ads logs its seconds
        ViewerActivity viewer = (ViewerActivity) host.plugIn(AppHost.easycap());
        // After 2100 of viewing without ads, at least 2 seconds are counted. Destroying the viewer
        // writes that count as a log line in the files directory.
        AppHost.idle(2100);
        assertFalse(ViewerScreen.show_ad);
        assertTrue(AdManager.determineSecondsWithoutAd() >= 2);
        host.destroy(viewer);
        File log = new File(host.app.getFilesDir(), FileUtil.LOG_FILE_NAME);
        AppHost.waitFor(log::exists, 2000);
        String line = new String(Files.readAllBytes(log.toPath())).trim();
        // The line holds a date and time, "[play release]" and a single-digit second count between
        // 2 and 9.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[play release\\] record time\\(sec\\): [2-9]"));
    }

    /**
     * Three branches of checkAdEnable. Unknown type with no stored flag gives TRUE and sets the
     * type to free. A premium type gives FALSE. Unknown type with the flag stored gives no answer
     * within 300.
     */
    @Test
    public void adCheckBranches() {
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The cast picks the listener interface for the method reference.
        AdManager.checkAdEnable(host.app, handler, (AdManager.AdEnableCheckListener) result::set);
        AppHost.idle(0);
        assertEquals(Boolean.TRUE, result.get());
        assertEquals(AdManager.USER_TYPE_FREE, AdManager.getUserType());

        AdManager.setUserType(AdManager.USER_TYPE_PREMIUM);
        AdManager.checkAdEnable(host.app, handler, (AdManager.AdEnableCheckListener) result::set);
        AppHost.idle(0);
        assertEquals(Boolean.FALSE, result.get());

        // result is cleared first so that a late or missing call shows up as null.
        result.set(null);
        AdManager.setUserType(AdManager.USER_TYPE_UNKNOWN);
        pref.edit().putBoolean(host.app.getString(R.string.pref_key_premium_user), true).commit();
        AdManager.checkAdEnable(host.app, handler, (AdManager.AdEnableCheckListener) result::set);
        AppHost.idle(300);
        assertNull(result.get());
    }

    @Test
    public void postDataIsUrlEncoded() throws Exception {
        // LinkedHashMap keeps insertion order, so the parameters come out in a fixed order.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("device", "Pixel 8");
        params.put("data", "{\"a\":1}&b=2");
        // Form encoding turns the space into "+" and percent-encodes the braces, quotes, colon,
        // ampersand and equals sign inside the value.
        assertEquals("device=Pixel+8&data=%7B%22a%22%3A1%7D%26b%3D2", Utils.getPostDataString(params));
    }

    @Test
    public void base64BothWaysAndItsDecodeError() throws Exception {
        // 5 bytes are 40 bits. They fill 7 six-bit characters, and one "=" pads the result to 8.
        byte[] data = {0, 1, 2, (byte) 0xfe, (byte) 0xff};
        assertEquals("AAEC/v8=", Base64.encode(data));
        assertArrayEquals(data, Base64.decode("AAEC/v8="));
        assertNull(Base64.encode(null));
        try {
            // If decode returns normally, the AssertionError fails the test. Only
            // Base64DecoderException is caught.
            Base64.decode("not base64!");
            throw new AssertionError("decoded");
        } catch (Base64DecoderException expected) {
        }
    }
}
