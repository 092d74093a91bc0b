/*
 * Drives the app's start flow, main screen pager, USB connect button, launch-time dialogs and
 * settings screen under Robolectric, all through an AppHost built fresh for each test. The app
 * reads the same default SharedPreferences that the tests seed before calling startApp, so the
 * stored values decide which dialog or branch appears. host.chain lists the activity names in the
 * order they started. After an action that opens another screen, tests call host.follow() and
 * check the activity it returns. The key, settings, row and click helpers turn preference key
 * resources into list rows and click them the way a user would.
 */
package renvaren.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.serenegiant.usb.DeviceFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/** Start, main screen and settings (issues "Build" and "Start, main screen and settings"). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own AppHost and
     * preferences handle.
     */
    private final AppHost host = new AppHost();
    /**
     * The app's default preferences, written before startApp to set first-run time, stored version
     * or the premium flag.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * Preference keys and expected UI texts are string resources, so comparing against resolved
     * resources keeps the tests independent of literal text.
     */
    private String key(int id) {
        return host.app.getString(id);
    }

    /**
     * On a plain start, both the start and permission screens must be finishing once the main
     * screen is up, and the pager must hold the settings fragment at page 0 and the gallery at
     * page 1.
     */
    @Test
    public void startWithStorageGrantedOpensMainScreenWithItsTwoPages() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        // PermissionActivity shows up in the chain here. In permissionHandlerOutcomes it is absent
        // when storage was granted beforehand.
        assertEquals("[StartActivity, PermissionActivity, ViewerMainActivity]", host.chain.toString());
        assertTrue(host.activities.get(0).isFinishing());
        assertTrue(host.activities.get(1).isFinishing());
        assertEquals("Settings", main.mSectionsPagerAdapter.getPageTitle(0));
        assertEquals("Gallery", main.mSectionsPagerAdapter.getPageTitle(1));
        assertTrue(main.mSectionsPagerAdapter.getRegisteredFragment(0) instanceof ViewerMainActivity.ViewerPreferenceFragment);
        assertTrue(main.mSectionsPagerAdapter.getRegisteredFragment(1) instanceof ViewerMainActivity.GalleryFragment);
    }

    /**
     * Three outcomes in one test: granted before start, refused while the system may ask again,
     * and refused for good.
     */
    @Test
    public void permissionHandlerOutcomes() {
        // already granted: at once, without the activity
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted before start, so the chain goes straight from StartActivity to the
        // main screen.
        host.startApp();
        assertEquals("[StartActivity, ViewerMainActivity]", host.chain.toString());

        // refused while Android can ask again: the explanation dialog
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the request refused and canAskAgain still at its default, the app shows its
        // explanation dialog. That dialog's positive button leads outside the app.
        host.allowPermissions = false;
        host.startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(key(R.string.request_allow_permissions_text)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.follow();
        // host.external collects intents aimed outside the app. Entry 0 here is the app-details
        // settings screen opened by the dialog.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.external.get(0).getAction());

        // refused for good: the app closes
        host.canAskAgain = false;
        // StartActivity is launched directly with canAskAgain false. It must finish on its own.
        Activity start = host.launch(StartActivity.class, new Intent());
        host.follow();
        assertTrue(start.isFinishing());
        // The whole chain contains one main screen, the one from the first case, so neither
        // refusal opened another.
        assertEquals(1, host.chain.stream().filter("ViewerMainActivity"::equals).count());
    }

    /**
     * The last pager page is remembered across starts, and the gallery sort item follows the
     * current page.
     */
    @Test
    public void lastPageComesBackAndSortItemShowsOnGalleryOnly() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        assertFalse(AppHost.menu(main).findItem(R.id.menu_gallery_sort).isVisible());
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Idling the main looper lets the page change reach the options menu before its items are
        // checked again.
        AppHost.idle(0);
        assertTrue(AppHost.menu(main).findItem(R.id.menu_gallery_sort).isVisible());
        main.finish();

        // A second start after finish comes back on page 1, the page left open.
        ViewerMainActivity again = (ViewerMainActivity) host.startApp();
        assertEquals(1, ((android.support.v4.view.ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /**
     * The connect button's text follows the set of attached devices that match the filter. Each
     * attach or detach broadcast is followed by an idle so the receiver runs first.
     */
    @Test
    public void connectButtonFollowsMatchingDevices() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        Button connect = (Button) AppHost.menu(main).findItem(R.id.menu_device_connect).getActionView();
        assertEquals(key(R.string.device_state_disconn_text), connect.getText().toString());

        // This device's vendor and product ids, with interface class 3, match neither filter
        // tested in deviceFilterMatchesVendorProductOrVideoInterface, so attaching it leaves the
        // button disconnected.
        UsbDevice other = AppHost.usbDevice(0x1234, 0x5678, 3);
        shadowOf((UsbManager) main.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(other, true);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        AppHost.idle(0);
        assertEquals(key(R.string.device_state_disconn_text), connect.getText().toString());

        UsbDevice easycap = AppHost.easycap();
        shadowOf(main.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(easycap, true);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        AppHost.idle(0);
        assertEquals(key(R.string.device_state_conn_text), connect.getText().toString());

        // Removing the matching device and broadcasting a detach turns the text back to
        // disconnected.
        shadowOf(main.getSystemService(UsbManager.class)).removeUsbDevice(easycap);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        AppHost.idle(0);
        assertEquals(key(R.string.device_state_disconn_text), connect.getText().toString());
    }

    /**
     * A free user's press starts a viewer that finishes at once. A premium user's press hands the
     * device to the viewer. Without USB permission, the press first asks for it.
     */
    @Test
    public void connectPressGivesFreeUserTheClosingViewerAndPremiumUserTheDevice() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        UsbDevice easycap = AppHost.easycap();
        shadowOf(main.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(easycap, true);
        Button connect = (Button) AppHost.menu(main).findItem(R.id.menu_device_connect).getActionView();

        connect.performClick();
        Activity viewer = host.follow();
        assertTrue(viewer instanceof ViewerActivity);
        assertTrue(viewer.isFinishing());

        // commit writes the flag synchronously, so the next press already sees premium.
        pref.edit().putBoolean(key(R.string.pref_key_premium_user), true).commit();
        connect.performClick();
        viewer = host.follow();
        // The viewer receives the attached device under the "device" extra.
        assertEquals(easycap, viewer.getIntent().getParcelableExtra("device"));
        assertFalse(viewer.isFinishing());
        viewer.finish();

        // without USB permission: asked first, the viewer starts when the granted broadcast comes back
        shadowOf(main.getSystemService(UsbManager.class)).revokePermission(easycap, main.getPackageName());
        // With permission revoked, the press only requests it. follow returns the same finished
        // viewer, so no new activity started.
        connect.performClick();
        assertEquals(viewer, host.follow());
        // The permission result arrives as a broadcast with the device and granted extras. The
        // test checks that the new viewer holds that very device object (identity, not equals).
        main.sendBroadcast(new Intent("com.android.fpviewer.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, easycap)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(host.follow().getIntent().getParcelableExtra("device") == easycap);
    }

    /**
     * getNeedPermissionForStream returns one permission for the easycap device and for null. For
     * the device with interface class 14, the second entry is the camera permission.
     */
    @Test
    public void neededPermissionsPerDevice() {
        assertEquals(1, ViewerLauncherActivity.getNeedPermissionForStream(AppHost.easycap()).length);
        assertEquals(1, ViewerLauncherActivity.getNeedPermissionForStream(null).length);
        String[] uvc = ViewerLauncherActivity.getNeedPermissionForStream(AppHost.usbDevice(0x046d, 0x0825, 14));
        assertEquals(Manifest.permission.CAMERA, uvc[1]);
    }

    /**
     * R.xml.device_filter yields two filters. The first matches easycap but not a different vendor
     * and product. The second accepts the same ids only with interface class 14, not 3.
     */
    @Test
    public void deviceFilterMatchesVendorProductOrVideoInterface() {
        List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(host.app, R.xml.device_filter);
        assertEquals(2, filters.size());
        assertTrue(filters.get(0).matches(AppHost.easycap()));
        assertFalse(filters.get(0).matches(AppHost.usbDevice(0x1b71, 0x3003, 255)));
        assertTrue(filters.get(1).matches(AppHost.usbDevice(0x046d, 0x0825, 14)));
        assertFalse(filters.get(1).matches(AppHost.usbDevice(0x046d, 0x0825, 3)));
    }

    /**
     * A first start stores a positive first-run time and version 2. With no earlier version
     * stored, no dialog appears.
     */
    @Test
    public void firstRunStoresTimeAndVersionAndShowsNoDialog() {
        host.startApp();
        assertTrue(pref.getLong(key(R.string.pref_key_first_run_time), 0) > 0);
        // 2 is the version value the app stores after a start here. Other tests seed it to pick a
        // dialog.
        assertEquals(2, pref.getInt(key(R.string.pref_key_app_version), 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The rating dialog appears once the first run is more than five days old. A day is 24 × 3600
     * × 1000 = 86,400,000 ms, so the seeded ages are 4 and 6 days.
     */
    @Test
    public void ratingDialogAfterFiveDaysOnly() {
        long day = 24L * 3600 * 1000;
        // The stored version is seeded as 2 so that the update-history dialog stays out of the
        // way.
        pref.edit().putLong(key(R.string.pref_key_first_run_time), System.currentTimeMillis() - 4 * day)
                .putInt(key(R.string.pref_key_app_version), 2).commit();
        host.startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        pref.edit().putLong(key(R.string.pref_key_first_run_time), System.currentTimeMillis() - 6 * day).commit();
        host.startApp();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(key(R.string.dialog_title_play_store_rating), shadowOf(rating).getTitle().toString());
        // Accepting records that the rating was done and opens the store page as the first outside
        // intent.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.follow();
        assertTrue(pref.getBoolean(key(R.string.pref_key_done_play_store_rating), false));
        assertEquals("market://details?id=renvaren.android.viewer", host.external.get(0).getDataString());
    }

    /**
     * A stored version of 1 brings up the update history, newest version first. Pressing OK stores
     * version 2.
     */
    @Test
    public void updateHistoryListsEachVersionUntilOk() {
        pref.edit().putLong(key(R.string.pref_key_first_run_time), System.currentTimeMillis())
                .putInt(key(R.string.pref_key_app_version), 1).commit();
        host.startApp();
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(key(R.string.update_history_title), shadowOf(history).getTitle().toString());
        String text = ((TextView) shadowOf(history).getView()).getText().toString();
        // Each entry is its version name, a line of notes and a blank line, so the text ends in
        // two newlines.
        assertEquals("1.1\nRecording with audio, always on top viewer.\n\n1.0\nFirst release.\n\n", text);
        history.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertEquals(2, pref.getInt(key(R.string.pref_key_app_version), 0));
    }

    /**
     * The settings fragment registered at pager page 0.
     */
    private ViewerMainActivity.ViewerPreferenceFragment settings(ViewerMainActivity main) {
        return (ViewerMainActivity.ViewerPreferenceFragment) main.mSectionsPagerAdapter.getRegisteredFragment(0);
    }

    /**
     * The preference ListView also holds category rows, so the row index for a key is found by
     * scanning the adapter. An AssertionError is thrown if no preference has that key.
     */
    private int row(ListView list, int keyId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key(keyId).equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row " + key(keyId));
    }

    /**
     * Clicks go through performItemClick with the adapter's item id, the same path a tap on the
     * row takes.
     */
    private void click(ViewerMainActivity.ViewerPreferenceFragment fragment, int keyId) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int row = row(list, keyId);
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
    }

    /**
     * The video format summary starts as the stored default "NTSC" and changes right after
     * setValue, without a restart.
     */
    @Test
    public void videoFormatSummaryFollowsTheStoredValue() {
        ViewerMainActivity.ViewerPreferenceFragment fragment = settings((ViewerMainActivity) host.startApp());
        ListPreference format = (ListPreference) fragment.findPreference(key(R.string.pref_key_easycap_video_format));
        assertEquals("NTSC", format.getSummary());
        format.setValue("PAL");
        assertEquals("PAL", format.getSummary());
    }

    /**
     * Without overlay permission, clicking always-on-top opens the overlay permission screen and
     * leaves the box unchecked. The box becomes checked only when that screen returns with
     * permission granted.
     */
    @Test
    public void alwaysOnTopAsksForOverlayPermissionFirst() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        ViewerMainActivity.ViewerPreferenceFragment fragment = settings(main);
        ShadowSettings.setCanDrawOverlays(false);
        click(fragment, R.string.pref_key_always_on_top);
        Intent overlay = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(key(R.string.pref_key_always_on_top));
        assertFalse(box.isChecked());

        ShadowSettings.setCanDrawOverlays(true);
        // The result is delivered for the same intent the activity started, so its request code
        // matches.
        shadowOf(main).receiveResult(overlay, Activity.RESULT_OK, null);
        assertTrue(box.isChecked());
    }

    /**
     * The app-info row opens AppInfoActivity showing "version 1.1". Its open-source button shows a
     * dialog titled with the open_source_text resource.
     */
    @Test
    public void appInfoShowsVersionAndOpenSourceDialog() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        click(settings(main), R.string.pref_key_app_info);
        Activity info = host.follow();
        assertTrue(info instanceof AppInfoActivity);
        assertEquals("version 1.1", ((TextView) info.findViewById(R.id.version_text)).getText().toString());
        info.findViewById(R.id.open_source_btn).performClick();
        assertEquals(key(R.string.open_source_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * A free user's click opens PremiumUpgradeActivity. A premium result changes the row's title
     * and hides the ad layout. Once the premium flag is stored, the click starts nothing.
     */
    @Test
    public void premiumUpgradeOpensForFreeUserAndItsResultChangesTheTitle() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        ViewerMainActivity.ViewerPreferenceFragment fragment = settings(main);
        click(fragment, R.string.pref_key_premium_upgrade);
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        // The user type is set through a static call before the result comes back, so the result
        // handler sees a premium user.
        AdManager.setUserType(AdManager.USER_TYPE_PREMIUM);
        shadowOf(main).receiveResult(upgrade, Activity.RESULT_OK, null);
        assertEquals(key(R.string.premium_user), fragment.findPreference(key(R.string.pref_key_premium_upgrade)).getTitle());
        assertEquals(android.view.View.GONE, main.findViewById(R.id.ad_layout).getVisibility());
        // The type is put back to unknown before the last step, which depends on the stored flag.
        AdManager.setUserType(AdManager.USER_TYPE_UNKNOWN);

        pref.edit().putBoolean(key(R.string.pref_key_premium_user), true).commit();
        click(fragment, R.string.pref_key_premium_upgrade);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The record settings screen offers 5 quality entries. Clicking the save-to-SD-card row shows
     * its notice dialog.
     */
    @Test
    public void recordSettingsShowQualityAndSdCardNotice() {
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        click(settings(main), R.string.pref_key_record_settings);
        ViewerPreferenceRecordActivity record = (ViewerPreferenceRecordActivity) host.follow();
        ListPreference quality = (ListPreference) record.findPreference(key(R.string.pref_key_record_quality));
        assertEquals(5, quality.getEntries().length);
        ListView list = record.getListView();
        int row = row(list, R.string.pref_key_record_save_sdcard);
        // Here the row index doubles as the item id.
        list.performItemClick(null, row, row);
        assertEquals(key(R.string.record_save_in_sd_card_notice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The easycap category shows 2 preferences. A long press on another row changes nothing. A
     * long press on app info is consumed (returns true) and brings the category to 5 preferences,
     * three more.
     */
    @Test
    public void hiddenSettingsRevealedByLongPressOnAppInfoOnly() {
        ViewerMainActivity.ViewerPreferenceFragment fragment = settings((ViewerMainActivity) host.startApp());
        PreferenceCategory easycap = (PreferenceCategory) fragment.findPreference(key(R.string.pref_key_cate_easycap));
        assertEquals(2, easycap.getPreferenceCount());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int formatRow = row(list, R.string.pref_key_easycap_video_format);
        list.getOnItemLongClickListener().onItemLongClick(list, null, formatRow, formatRow);
        assertEquals(2, easycap.getPreferenceCount());
        int infoRow = row(list, R.string.pref_key_app_info);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, infoRow, infoRow));
        assertEquals(5, easycap.getPreferenceCount());
    }
}
