/*
 * Hosts a two-page pager, with a settings page and a gallery of recorded videos, and an action-bar
 * button that opens the viewer with an attached USB capture device. SectionsPagerAdapter builds
 * the pages and keeps a map of the fragments that are live, so menu items and broadcast receivers
 * can reach the gallery page when it exists. USB attach, detach and permission broadcasts update
 * the button or start ViewerLauncherActivity, and a new-video broadcast adds one entry to the
 * gallery. Default shared preferences hold state across launches: the last page, first-run time,
 * app version, rating flag, premium flag and gallery sort order. The gallery lists videos from the
 * MediaStore and from extra folders, then sorts, opens, shares, renames, deletes and describes
 * them in place.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.serenegiant.usb.DeviceFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import renvaren.android.utils.Utils;

public class ViewerMainActivity extends Activity {

    /**
     * Action of the PendingIntent passed to UsbManager.requestPermission. The answer comes back as
     * a broadcast with this action, and mUsbReceiver starts the viewer only when the grant extra
     * is true.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.fpviewer.USB_PERMISSION";

    /**
     * Broadcast that announces a newly registered video. The sender puts the video's content URI,
     * as a string, under EXTRA_NEW_VIDEO_URI, and mNewVideoReceiver passes it to the gallery page.
     */
    public static final String ACTION_NEW_VIDEO = "com.android.fpviewer.ACTION_NEW_VIDEO";
    public static final String EXTRA_NEW_VIDEO_URI = "EXTRA_NEW_VIDEO_URI";

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. It is passed to the ad-enable check.
     */
    Handler mHandler = new Handler();

    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Default shared preferences, assigned in onCreate. Menu and receiver callbacks read it, so
     * they depend on onCreate having run first.
     */
    SharedPreferences mPref;
    /**
     * Action view of the connect menu item. It is null until the menu is first built and is
     * replaced each time onCreateOptionsMenu runs.
     */
    private Button mDeviceConnectBtn;
    private ViewPager mViewPager;
    private BroadcastReceiver mNewVideoReceiver;
    /**
     * Registered in onCreate, and unregistered and cleared in onDestroy.
     */
    private BroadcastReceiver mUsbReceiver;


    /**
     * Runs when the menu is first shown and again after each invalidateOptionsMenu from the page
     * listener. Each run rebinds the connect button and recomputes its state from a fresh USB
     * scan.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            try {
                //Bypass FileUriExposedException of build version N(+).
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MenuInflater m = getMenuInflater();
        m.inflate(R.menu.main_menu, menu);

        MenuItem connectMenu = menu.findItem(R.id.menu_device_connect);
        mDeviceConnectBtn = (Button)connectMenu.getActionView();
        boolean isConnected = getConnectedDevice() != null;
        setDeviceState(isConnected);
        // Premium users take the USB path. If a matching device has no permission yet, a request
        // is sent and the viewer starts later from mUsbReceiver. If it already has permission, the
        // viewer starts now. Non-premium users, and premium users with no matching device, start
        // the viewer with a null device.
        mDeviceConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPref.getBoolean(getString(R.string.pref_key_premium_user), false)){
                    UsbDevice d = getConnectedDevice();
                    if(d != null) {
                        UsbManager u = (UsbManager)getSystemService(Context.USB_SERVICE);
                        boolean hasPermission = u.hasPermission(d);
                        if(!hasPermission){
                            u.requestPermission(d, PendingIntent.getBroadcast(ViewerMainActivity.this, 0, new Intent(ACTION_USB_PERMISSION), 0));
                        }else{
                            ViewerMainActivity.this.startViewer(d);
                        }
                    }else{
                        ViewerMainActivity.this.startViewer(null);
                    }
                }else {
                    ViewerMainActivity.this.startViewer(null);
                }
            }
        });

        // Sorting applies to the gallery on page 1. With only two pages, any page other than 0 is
        // the gallery.
        MenuItem sortMenu = menu.findItem(R.id.menu_gallery_sort);
        sortMenu.setVisible(mViewPager.getCurrentItem() != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clicks on the connect item go to the listener on its action view, set in
        // onCreateOptionsMenu, so this case only consumes the event.
        switch (item.getItemId()){
            case R.id.menu_device_connect:

                break;
            case R.id.menu_gallery_sort:
                // The gallery fragment may not be instantiated yet. instanceof also rejects null,
                // so in that case no dialog appears.
                Fragment f = mSectionsPagerAdapter.getRegisteredFragment(1);
                if(f instanceof GalleryFragment){
                    GalleryFragment galleryFragment = (GalleryFragment)f;
                    galleryFragment.showSortDialog();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewer_main);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        //instantiates the adapter which will return a fragment for each of the two sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        //set up the viewpager with the sections adapter.
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        // 10-pixel gap between adjacent pages.
        mViewPager.setPageMargin(10);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        //restore last page.
        mViewPager.setCurrentItem(mPref.getInt(getString(R.string.pref_key_last_viewpager_page), 0));
        // The listener is attached after the restore above, so restoring the page does not write
        // the same value back. Each later page change is saved and rebuilds the menu, so the sort
        // item's visibility follows the page.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mPref.edit().putInt(getString(R.string.pref_key_last_viewpager_page), position).commit();
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //USB event listener.
        mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // This is the reply to the request sent from the connect button. The device is
                // taken from the intent because the grant applies to that device. If permission is
                // refused, nothing happens.
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            startViewer(device);
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Attach and detach both rescan every device instead of using the one in the
                    // intent. Detaching an unrelated device therefore leaves the button showing
                    // connected while a matching device remains.
                    setDeviceState(getConnectedDevice() != null);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    setDeviceState(getConnectedDevice() != null);
                }
            }
        };
        // One filter covers the permission reply and the system attach and detach broadcasts, and
        // all three go to mUsbReceiver.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);


        // A stored time of 0 marks the first launch.
        long lastFirstRunTime = mPref.getLong(getString(R.string.pref_key_first_run_time), 0);
        // On the first launch the current versionCode is stored. showUpdateHistoryDlg runs only on
        // later launches, so release notes appear only after versionCode rises above that value.
        // If the package lookup fails, no version is stored and later reads return 0.
        if(lastFirstRunTime == 0) {
            //Save first run time and app version.
            long firstRunTime = System.currentTimeMillis();
            mPref.edit().putLong(getString(R.string.pref_key_first_run_time), firstRunTime).commit();
            try {
                PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
                mPref.edit().putInt(getString(R.string.pref_key_app_version), i.versionCode).commit();
            } catch (Exception e) {}
        }else{
            //Check that user to rate Play Store.
            final boolean doneRating = mPref.getBoolean(getString(R.string.pref_key_done_play_store_rating), false);
            // The rating prompt comes back on every launch until OK is pressed, because only the
            // OK handler sets the done flag. 432000000 ms is 5 × 24 × 60 × 60 × 1000, so the
            // prompt waits until more than five days have passed since the stored first-run time.
            if(!doneRating){
                // 5 days after the first run.
                if (System.currentTimeMillis() - lastFirstRunTime > 432000000L) {
                    View ratingView = LayoutInflater.from(this).inflate(R.layout.play_store_rating_view, null);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_play_store_rating)
                            .setView(ratingView)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mPref.edit().putBoolean(getString(R.string.pref_key_done_play_store_rating), true).commit();
                                    ViewerMainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                }
                            }).show();
                }
            }
            // Runs on every launch except the first.
            showUpdateHistoryDlg();
        }

        //Add video registered event listener
        mNewVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the extra is missing, handling ends with no toast.
                String uriString = intent.getStringExtra(EXTRA_NEW_VIDEO_URI);
                if(uriString == null) return;
                Uri uri = Uri.parse(uriString);
                // Page 1 is always created by getItem as a GalleryFragment, so the cast holds. The
                // lookup returns null while the gallery page is not instantiated. Only the toast
                // shows then, and the next getVideoList run can still find the video through its
                // MediaStore query.
                GalleryFragment galleryFragment = (GalleryFragment)mSectionsPagerAdapter.getRegisteredFragment(1);
                if(galleryFragment != null)
                    galleryFragment.addNewVideo(uri);
                Toast.makeText(ViewerMainActivity.this, R.string.edit_text_register_complete, Toast.LENGTH_SHORT).show();
            }
        };
        registerReceiver(mNewVideoReceiver, new IntentFilter(ACTION_NEW_VIDEO));

        // The ad layout keeps its layout-defined visibility unless the check reports ads enabled.
        // In that case it is shown and an ad load is started.
        AdManager.checkAdEnable(ViewerMainActivity.this, mHandler, new AdManager.AdEnableCheckListener() {
            @Override
            public void onFinished(boolean adEnable) {
                if(adEnable){
                    ViewGroup adLayout = (ViewGroup)findViewById(R.id.ad_layout);
                    adLayout.setVisibility(View.VISIBLE);
                    loadAd();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle to the ad view, so it runs only while the activity is in front.
        setAdResume(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setAdResume(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The USB receiver is guarded by the null check and cleared afterwards, and
        // the new-video receiver is guarded by the catch.
        if(mUsbReceiver != null){
            unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
        try {
            unregisterReceiver(mNewVideoReceiver);
        }catch (Exception e){}
        // Pairs with the ThumbnailManager init done in GalleryFragment.onCreateView.
        ThumbnailManager.release();
    }


    /**
     * Called from the menu build and from USB attach and detach broadcasts. Broadcasts can arrive
     * before the menu exists, so a null button is ignored. The state is picked up when
     * onCreateOptionsMenu scans again.
     */
    final void setDeviceState(boolean connState){
        if(mDeviceConnectBtn != null) {
            mDeviceConnectBtn.setText(connState ? R.string.device_state_conn_text:R.string.device_state_disconn_text);
            mDeviceConnectBtn.setBackgroundResource(connState ? R.drawable.device_conn_background : R.drawable.device_disconn_background);

        }
    }

    /**
     * Loads the filter list from R.xml.device_filter on every call, then walks the attached
     * devices. It returns the first device that matches any filter, trying filters in list order
     * for each device. It returns null when no device is attached, none matches, or the filter
     * list is empty.
     */
    final UsbDevice getConnectedDevice(){
        List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(ViewerMainActivity.this, R.xml.device_filter);
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> deviceIterator = manager.getDeviceList().values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            int count = filters.size();
            for(int i=0;i<count;i++) {
                if(filters.get(i).matches(device))
                    return device;
            }
        }
        return null;
    }

    /**
     * device may be null, in which case the launcher receives a null EXTRA_DEVICE.
     */
    final void startViewer(UsbDevice device){
        Intent i = new Intent(ViewerMainActivity.this, ViewerLauncherActivity.class);
        i.putExtra(UsbManager.EXTRA_DEVICE, device);
        startActivity(i);
    }

    /**
     * Shows release notes when the stored versionCode is below the installed one. The stored value
     * is raised only when OK is pressed, so closing the dialog any other way shows it again on the
     * next launch. Any exception, including a failed package lookup or a malformed notes string,
     * ends the method silently with no dialog.
     */
    private void showUpdateHistoryDlg() {
        try {
            PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = i.versionCode;
            int lastVersion = mPref.getInt(getString(R.string.pref_key_app_version), 0);

            // For example, a stored 7 and an installed 8 show the dialog, while a stored 8 returns
            // here.
            if (lastVersion >= currentVersion) return;

            // adds extra space below the version title line.
            class MyLineHeightSpan implements LineHeightSpan {
                private final int mHeight;

                MyLineHeightSpan(int height) {
                    mHeight = height;
                }

                @Override
                public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
                    // Raising both bottom and descent by mHeight pixels adds that much space below
                    // the line that carries the span. Version titles use 12 pixels.
                    fm.bottom += mHeight;
                    fm.descent += mHeight;
                }
            }

            TextView textView = new TextView(this);
            String updateContent = getString(R.string.update_history_content);
            // StringTokenizer treats "##" as a set of delimiter characters and skips runs of them.
            // Any single '#' therefore also splits entries, and empty entries disappear. For
            // example, "1.1@@Fix A##1.0@@First" gives "1.1@@Fix A" and "1.0@@First".
            StringTokenizer versions = new StringTokenizer(updateContent, "##");
            while (versions.hasMoreElements()) {
                String version = versions.nextToken();
                // separate version and change contents.
                StringTokenizer versionContents = new StringTokenizer(version, "@@");
                // version appending.
                SpannableStringBuilder versionSpannable = new SpannableStringBuilder(versionContents.nextToken());
                // The first token split on '@' is the version title, such as "1.1". It is drawn
                // green, at 1.1 times the size, with 12 pixels of extra space below. An entry with
                // no second token makes the change-text read throw NoSuchElementException, and the
                // outer catch then drops the whole dialog.
                versionSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lollipopGreen)), 0, versionSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                versionSpannable.setSpan(new RelativeSizeSpan(1.1f), 0, versionSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                versionSpannable.setSpan(new MyLineHeightSpan(12), 0, versionSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.append(versionSpannable);
                textView.append("\n");
                // add change content.
                SpannableStringBuilder changeSpannable = new SpannableStringBuilder(versionContents.nextToken());
                // The change text is only the second token, so any further '@' in it cuts the text
                // short at that point.
                changeSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, changeSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.append(changeSpannable);
                textView.append("\n\n");
            }

            // 10 dp above and below and 20 dp at the sides, converted to pixels for setPadding.
            int pixelTop = Utils.pixelFromDP(this, 10);
            int pixelSide = Utils.pixelFromDP(this, 20);
            textView.setPadding(pixelSide, pixelTop, pixelSide, pixelTop);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_history_title)
                    .setView(textView)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor e = mPref.edit();
                            // currentVersion is captured from the lookup above, so the value
                            // recorded is the one the dialog was shown for.
                            e.putInt(ViewerMainActivity.this.getString(R.string.pref_key_app_version), currentVersion);
                            e.commit();
                        }
                    }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Waits 500 ms on a worker thread, then starts the ad load on the UI thread, where view
     * lookups and ad view changes must run. An interrupt only cuts the wait short.
     */
    final void loadAd(){
        //Ad Load task run delay.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        AdManager.loadAd((FrameLayout) findViewById(R.id.ad_layout), false, new AdManager.OnAdvertizeListener() {
                            public void onAdmobAdReceived() {
                            }

                            public void onAdmobAdReceiveFailed() {
                            }

                            public void onAdClicked(String adNetwName) {
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Only the first child of ad_layout is treated as the ad. An empty layout, or a child of any
     * other type, is left alone.
     */
    private void setAdResume(boolean resume){
        ViewGroup adLayout = (ViewGroup)findViewById(R.id.ad_layout);
        View ad = adLayout.getChildAt(0);
        if(ad != null){
            if(ad instanceof AdView){
                if(resume)((AdView)ad).resume();
                else ((AdView)ad).pause();
            }else if(ad instanceof NativeExpressAdView){
                if(resume)((NativeExpressAdView)ad).resume();
                else ((NativeExpressAdView)ad).pause();
            }
        }
    }

    /**
     * Hides the ad area. The settings page calls this after a premium upgrade.
     */
    public void removeAd(){
        findViewById(R.id.ad_layout).setVisibility(View.GONE);
    }

    /**
     * FragmentPagerAdapter reuses fragments already held by the FragmentManager instead of calling
     * getItem again. References are therefore taken in instantiateItem, and mRegisteredFragments
     * holds only the fragments currently attached, keyed by page position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SparseArray<Fragment> mRegisteredFragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the manager has no fragment for that position yet. Positions above 1
         * return null, and getCount keeps them from being requested.
         */
        @Override
        public Fragment getItem(int position) {
            if(position == 0) {
                return new ViewerPreferenceFragment();
            }else if(position == 1) {
                return new GalleryFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Settings / Gallery.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Settings";
                case 1:
                    return "Gallery";
            }
            return null;
        }

        /**
         * super returns either a new fragment from getItem or one the FragmentManager restored.
         * Both are recorded, so getRegisteredFragment also sees restored pages.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mRegisteredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * The entry is removed before super, so lookups never return a fragment that is being torn
         * down.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mRegisteredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position that is not currently instantiated. Callers in this activity
         * check for that.
         */
        public Fragment getRegisteredFragment(int position) {
            return mRegisteredFragments.get(position);
        }
    }

    /**
     * Settings page inflated from R.xml.preferences. It keeps the video-format summary matched to
     * its value and holds back the always-on-top switch until overlay permission is granted. It
     * starts the info, upgrade and record-settings screens, and shows a completed upgrade in the
     * upgrade item's title and the ad banner.
     */
    public static class ViewerPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener
            ,Preference.OnPreferenceChangeListener{

        /**
         * Request codes that onActivityResult matches.
         */
        private static final int REQUEST_CODE_PREMIUM_UPGRADE = 0;
        private static final int REQUEST_CODE_RECORD_SETTINGS = 1;
        private static final int REQUEST_CODE_SYSTEM_OVERLAY = 2;

        private SharedPreferences mPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The summary and title setup below need the preferences to exist, so inflation comes
            // first.
            addPreferencesFromResource(R.xml.preferences);
            mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            updateEasycapVideoFormatSummary();

            changePremiumPrefTitle(mPref.getBoolean(getString(R.string.pref_key_premium_user), false));

            // findPreference returns null when the key is not on this screen. The resulting
            // NullPointerException is swallowed and no listener is set.
            try{
                findPreference(getString(R.string.pref_key_always_on_top)).setOnPreferenceChangeListener(this);
            }catch(Exception e){}
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Relies on onCreate having already inflated the preferences, because findPreference
            // is used below.
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if(v != null){
                // set pref item padding.
                ListView list = (ListView)v.findViewById(android.R.id.list);
                // 15 dp at the sides, 5 dp at the top and none at the bottom.
                list.setPadding(Utils.pixelFromDP(container.getContext(), 15), Utils.pixelFromDP(container.getContext(), 5)
                        , Utils.pixelFromDP(container.getContext(), 15), 0);

                // hidden record preferences, shown again by a long click.
                final PreferenceCategory cate = (PreferenceCategory)findPreference(getString(R.string.pref_key_cate_easycap));
                final Preference rootPref = findPreference(getString(R.string.pref_key_high_frame_rate_record));
                final Preference recordFpsPref= findPreference(getString(R.string.pref_key_show_fps));
                final Preference showRecordMarkPref = findPreference(getString(R.string.pref_key_show_record_mark));
                // The three preferences leave the category, but their references are kept and
                // passed to the long-click listener.
                cate.removePreference(rootPref);
                cate.removePreference(recordFpsPref);
                cate.removePreference(showRecordMarkPref);
                list.setOnItemLongClickListener(new ViewerPreferenceLongClickListener(
                        this, cate, rootPref, recordFpsPref, showRecordMarkPref));
            }
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while the page is resumed, so summary updates pause with it.
            // onCreate sets the summary once at start.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Turning always-on-top on without overlay permission opens the system overlay settings
         * and returns false, which keeps the box unchecked. onActivityResult checks the box once
         * the permission exists. If no activity handles that settings intent, the change is
         * accepted as it is. Turning the option off, or changing any other preference, is always
         * accepted.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if(preference.getKey().equals(getString(R.string.pref_key_always_on_top))){
                boolean checkBoxNewValue = (Boolean)newValue;
                if(checkBoxNewValue && !PermissionActivity.PermissionHandler.canDrawOverlays(getActivity())){
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(i, REQUEST_CODE_SYSTEM_OVERLAY);
                        return false;
                    }catch(ActivityNotFoundException e){}
                }
            }
            return true;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the video-format key needs handling here.
            if(key.equals(getString(R.string.pref_key_easycap_video_format))) {
                updateEasycapVideoFormatSummary();
            }
        }

        /**
         * Dispatches by key. A premium user who taps the upgrade item starts nothing. super still
         * runs for every click, so normal preference handling continues.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if (preference.getKey().equals(getString(R.string.pref_key_app_info))) {
                startActivity(new Intent(getActivity(), AppInfoActivity.class));
            }else if (preference.getKey().equals(getString(R.string.pref_key_premium_upgrade))) {
                boolean isPremiumUser = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean(getString(R.string.pref_key_premium_user), false);
                if (!isPremiumUser) {
                    Intent preIntent = new Intent(getActivity(), PremiumUpgradeActivity.class);
                    startActivityForResult(preIntent, REQUEST_CODE_PREMIUM_UPGRADE);
                }
            }else if (preference.getKey().equals(getString(R.string.pref_key_record_settings))) {
                Intent reIntent = new Intent(getActivity(), ViewerPreferenceRecordActivity.class);
                startActivityForResult(reIntent, REQUEST_CODE_RECORD_SETTINGS);
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled upgrade leaves the title unchanged.
            if(requestCode == REQUEST_CODE_PREMIUM_UPGRADE){
                if(resultCode == Activity.RESULT_OK){
                    changePremiumPrefTitle(true);

                    if(AdManager.getUserType() == 1){
                        //Remove Ad Banner.
                        ViewerMainActivity activity = (ViewerMainActivity)getActivity();
                        activity.removeAd();
                    }
                }
            }else if(requestCode == REQUEST_CODE_SYSTEM_OVERLAY){
                // Checks the permission itself rather than the result code. setChecked does not
                // pass through onPreferenceChange, so this does not reopen the settings screen.
                if(PermissionActivity.PermissionHandler.canDrawOverlays(getActivity())){
                    CheckBoxPreference always_on_top_pref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_always_on_top));
                    always_on_top_pref.setChecked(true);
                }
            }
        }

        /**
         * The summary shows the raw stored value, not the entry label.
         */
        private void updateEasycapVideoFormatSummary(){
            ListPreference pref = (ListPreference)findPreference(getString(R.string.pref_key_easycap_video_format));
            String currentValue = pref.getValue();
            pref.setSummary(currentValue);
        }

        /**
         * Premium users see the premium_user title, and everyone else sees the upgrade prompt.
         */
        private void changePremiumPrefTitle(boolean isPremiumUser){
            Preference premiumUpgrade = findPreference(getString(R.string.pref_key_premium_upgrade));
            premiumUpgrade.setTitle(isPremiumUser ? R.string.premium_user : R.string.pref_title_premium_upgrade);
        }
    }

    /**
     * Gallery page. mGalleryList is the backing list of the adapter and is also passed to
     * ThumbnailManager. Adds, removals and sorts therefore change the grid directly, and each one
     * is followed by notifyDataSetChanged.
     */
    public static class GalleryFragment extends Fragment {

        /**
         * These values are also the checked index passed to the sort dialog, so entry i of
         * R.array.array_sort_menu matches value i.
         */
        private static final int SORT_TYPE_DATE_ASCENDING	= 0;
        private static final int SORT_TYPE_DATE_DESCENDING	= 1;
        private static final int SORT_TYPE_NAME_ASCENDING	= 2;
        private static final int SORT_TYPE_NAME_DESCENDING	= 3;
        private static final int SORT_TYPE_SIZE_ASCENDING	= 4;
        private static final int SORT_TYPE_SIZE_DESCENDING	= 5;

        List<MediaItem> mGalleryList;
        private GridView mVideoGalleryGridView;
        VideoArrayAdapter mVideoGalleryAdapter;
        View mView;
        /**
         * Current sort order. It is read from preferences in onCreateView and reused when a new
         * video is added.
         */
        int mSortType;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.gallery_layout, container, false);

            //GridView mapping.
            mVideoGalleryGridView = (GridView)mView.findViewById(R.id.gallery_gridview);

            //load video item list.
            mGalleryList = getVideoList();
            // The empty-state text is hidden only when at least one video was found.
            if(mGalleryList.size() > 0){
                TextView noVideoText = (TextView)mView.findViewById(R.id.no_video_text);
                noVideoText.setVisibility(View.GONE);
            }

            //sort video item list.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Newest first is the default.
            mSortType = pref.getInt(getString(R.string.pref_key_gallery_sort_type), SORT_TYPE_DATE_DESCENDING);
            sortGalleryItem(mGalleryList, mSortType);


            mVideoGalleryAdapter = new VideoArrayAdapter(getActivity(), R.layout.video_gridview_item, mGalleryList);
            mVideoGalleryGridView.setAdapter(mVideoGalleryAdapter);

            // ThumbnailManager receives the same adapter and list, and its scroll listener is
            // installed on the grid.
            ThumbnailManager.getInstance().init(getActivity(), new Handler(), mVideoGalleryAdapter, mGalleryList, true);
            mVideoGalleryGridView.setOnScrollListener(ThumbnailManager.getInstance().getOnScrollListener());

            mVideoGalleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Grid positions index straight into mGalleryList, because the adapter shows
                    // that same list in the same order.
                    MediaItem item = mGalleryList.get(position);
                    openVideo(item, true);
                }
            });

            mVideoGalleryGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    MediaItem item = mGalleryList.get(position);
                    showVideoMenu(item);
                    return true;
                }
            });

            //Set GridView layout num column.
            int orientation = getResources().getConfiguration().orientation;
            // 3 columns in portrait and 5 otherwise. The count is set each time the view is
            // created, so a rotation that recreates the view picks up the new count.
            if(orientation == Configuration.ORIENTATION_PORTRAIT){
                mVideoGalleryGridView.setNumColumns(3);
            }else {
                mVideoGalleryGridView.setNumColumns(5);
            }

            return mView;
        }

        /**
         * Adds one video from a MediaStore content URI. Other schemes or authorities, a null list
         * before the view exists, a null or empty cursor, a null path, and a path neither on the
         * SD card nor under the primary record folder are all ignored. A URI already in the list
         * is added again, since no existing entry is checked.
         */
        public void addNewVideo(Uri uri){
            if(uri == null || mGalleryList == null) return;
            if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    || !MediaStore.AUTHORITY.equals(uri.getAuthority())) return;

            MediaItem item = null;
            Cursor cursor = getActivity().getContentResolver().query(uri, getVideoProjection(), null, null, null);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    item = getMediaItemFromCursor(cursor);
                }
                cursor.close();

                if (item == null || item.path == null) return;
                boolean inSdcard = ViewerScreen.isInSdcard(getActivity(), item.path);
                // folderPath[0] is the primary record folder, and getVideoList applies the same
                // prefix test to MediaStore rows.
                if (!inSdcard && !item.path.startsWith(ViewerScreen.getRecordFolderPath(getActivity())[0])) return;

                if (inSdcard)
                    item = getMediaItemFromFile(new File(item.path));

                // When the first item arrives, the empty-state text is hidden.
                if (mGalleryList.size() == 0) {
                    TextView noVideoText = (TextView) mView.findViewById(R.id.no_video_text);
                    noVideoText.setVisibility(View.GONE);
                }
                mGalleryList.add(item);
                // Re-sorting after the append moves the new item to the place the current order
                // gives it, instead of leaving it at the end.
                sortGalleryItem(mGalleryList, mSortType);
                mVideoGalleryAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The columns getMediaItemFromCursor reads by name. Each call builds a new array.
         */
        private String[] getVideoProjection() {
            return new String[] {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.BUCKET_ID,
                    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.TITLE,
                    MediaStore.Video.VideoColumns.DATE_TAKEN,
                    MediaStore.Video.VideoColumns.MIME_TYPE,
                    MediaStore.Video.VideoColumns.DURATION };
        }

        /**
         * Fills an item from the cursor's current row. The row must come from a query that used
         * getVideoProjection, so that every getColumnIndex finds its column. Date and size come
         * from the file on disk, not from the row. A missing file gives 0 for both through
         * File.lastModified and File.length, so it sorts as the oldest and smallest.
         */
        private MediaItem getMediaItemFromCursor(Cursor cursor) {
            MediaItem item = new MediaItem();
            item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
            item.bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));
            item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            item.bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
            item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
            item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE));
            item.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
            File file = new File(item.path);
            item.dateTaken = file.lastModified();
            item.size = file.length();
            return item;
        }

        /**
         * Builds an item for a file found by a folder scan. id, the bucket fields, mime type and
         * duration keep their defaults. The title is the file name without its extension, and
         * inSdcard makes the grid show the SD-card badge.
         */
        private MediaItem getMediaItemFromFile(File file){
            MediaItem item = new MediaItem();
            item.path = file.getAbsolutePath();
            item.title = Utils.getFileNameWithNoExtension(item.path);
            item.dateTaken = file.lastModified();
            item.size = new File(item.path).length();
            item.inSdcard = true;
            return item;
        }

        /**
         * Picks a comparator by sortType and sorts the list in place. An unknown sortType leaves
         * the order unchanged.
         */
        final void sortGalleryItem(List<MediaItem> itemList, int sortType){
            Comparator<MediaItem> comp = null;
            switch (sortType){
                case SORT_TYPE_NAME_ASCENDING:
                    comp = new Comparator<MediaItem>() {
                        public int compare(MediaItem item1, MediaItem item2) {
                            // A pair in which either title is null counts as equal.
                            if(item1.title == null || item2.title == null) return 0;
                            return item1.title.compareTo(item2.title);
                        }
                    };
                    break;
                case SORT_TYPE_NAME_DESCENDING:
                    comp = new Comparator<MediaItem>() {
                        public int compare(MediaItem item1, MediaItem item2) {
                            if(item1.title == null || item2.title == null) return 0;
                            return item2.title.compareTo(item1.title);
                        }
                    };
                    break;
                case SORT_TYPE_DATE_ASCENDING:
                    comp = new Comparator<MediaItem>() {
                        public int compare(MediaItem item1, MediaItem item2) {
                            // Only the sign of the difference is returned. For example, dateTaken
                            // values 1000 and 2000 give -1000, which returns -1, so the older item
                            // comes first.
                            long val = item1.dateTaken - item2.dateTaken;
                            if(val > 0) return 1;
                            else if(val == 0) return 0;
                            else return -1;
                        }
                    };
                    break;
                case SORT_TYPE_DATE_DESCENDING:
                    comp = new Comparator<MediaItem>() {
                        public int compare(MediaItem item1, MediaItem item2) {
                            // With the operands swapped, the newer item comes first.
                            long val = item2.dateTaken - item1.dateTaken;
                            if(val > 0) return 1;
                            else if(val == 0) return 0;
                            else return -1;
                        }
                    };
                    break;
                case SORT_TYPE_SIZE_ASCENDING:
                    comp = new Comparator<MediaItem>() {
                        public int compare(MediaItem item1, MediaItem item2) {
                            // Sizes are in bytes, and the smaller item comes first.
                            long val = item1.size - item2.size;
                            if(val > 0) return 1;
                            else if(val == 0) return 0;
                            else return -1;
                        }
                    };
                    break;
                case SORT_TYPE_SIZE_DESCENDING:
                    comp = new Comparator<MediaItem>() {
                        public int compare(MediaItem item1, MediaItem item2) {
                            long val = item2.size - item1.size;
                            if(val > 0) return 1;
                            else if(val == 0) return 0;
                            else return -1;
                        }
                    };
                    break;
            }

            if(comp == null) return;

            // Collections.sort throws IllegalArgumentException when it detects a comparator
            // breaking its contract. The exception is swallowed here and the sort call just ends.
            try {
                Collections.sort(itemList, comp);
            }catch(IllegalArgumentException e){}
        }

        /**
         * The checked row is the current mSortType, and GallerySortClickListener handles the
         * choice.
         */
        public void showSortDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_sort);
            builder.setSingleChoiceItems(R.array.array_sort_menu, mSortType, new GallerySortClickListener(this));
            builder.setNegativeButton(R.string.dialog_cancel, null);
            builder.show();
        }

        final void openVideo(MediaItem item, boolean isShowAppList) {
            Uri uri = Uri.parse("file://" + item.path);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                if(isShowAppList) intent = Intent.createChooser(intent, item.title);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }

        final void showVideoMenu(final MediaItem item) {
            // The order of this array fixes the values of which handled below: 0 open, 1 delete, 2
            // share, 3 rename and 4 details.
            final CharSequence[] items = new CharSequence[] {
                    getString(R.string.gallery_video_menu_open),
                    getString(R.string.gallery_video_menu_delete),
                    getString(R.string.gallery_video_menu_share),
                    getString(R.string.gallery_video_menu_rename),
                    getString(R.string.gallery_video_menu_details)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(item.title);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case 0:
                            // Opens the video without the chooser, unlike a tap on the grid.
                            openVideo(item, false);
                            break;
                        case 1:
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(item.title + "\n\n" + getString(R.string.gallery_item_delete_confirm))
                                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The MediaStore row matching the exact path is
                                            // removed first, then the file. The result of
                                            // File.delete is not checked, so the item leaves the
                                            // list either way.
                                            getActivity().getContentResolver().delete(
                                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                    MediaStore.Video.Media.DATA + "=?",
                                                    new String[]{item.path});
                                            File f = new File(item.path);
                                            f.delete();

                                            mGalleryList.remove(item);
                                            // When the last item is removed, the empty-state text
                                            // shows again.
                                            if (mGalleryList.size() == 0) {
                                                TextView noVideoText = (TextView) mView.findViewById(R.id.no_video_text);
                                                noVideoText.setVisibility(View.VISIBLE);
                                            }
                                            mVideoGalleryAdapter.notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_no, null).show();
                            break;
                        case 2:
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(item.mimeType);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + item.path));
                            startActivity(Intent.createChooser(intent, getString(R.string.gallery_video_menu_share)));
                            break;
                        case 3:
                            renameFile(item);
                            break;
                        case 4:
                            showMediaDetails(item);
                            break;
                        default:
                            break;
                    }

                }
            });
            builder.show();

        }

        /**
         * Each detail comes from a different source: the path, the EXIF date, the file size, and
         * MediaMetadataRetriever for resolution, a MIME type fallback and duration. If
         * ExifInterface throws IOException, every field after it is skipped, but the dialog still
         * shows with the layout's default texts.
         */
        final void showMediaDetails(final MediaItem item){
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.media_details, null);
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(item.path);

                ((TextView) itemView.findViewById(R.id.media_details_path_text)).setText(item.path);

                TextView dateTakenText = ((TextView) itemView.findViewById(R.id.media_details_date_text));
                Date now = new Date(item.dateTaken);
                // The EXIF date in "yyyy:MM:dd HH:mm:ss" form is shown again with dots as
                // "yyyy.MM.dd HH:mm:ss". When the date is missing or cannot be parsed, the file
                // modification time in item.dateTaken is shown instead.
                String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
                SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                if(date != null) {
                    SimpleDateFormat exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    try {
                        Date exifDate = exifFormat.parse(date);
                        dateTakenText.setText(targetFormat.format(exifDate));
                    }catch(ParseException e){
                        dateTakenText.setText(targetFormat.format(now));
                    }
                }else{
                    dateTakenText.setText(targetFormat.format(now));
                }


                TextView mediaSizeText = ((TextView) itemView.findViewById(R.id.media_details_size_text));
                File file = new File(item.path);
                if(file != null){
                    // Converts bytes to MiB with two decimals; for example, 5,242,880 bytes gives
                    // "5.00MB". String.format uses the default locale, so the decimal mark may be
                    // a comma.
                    mediaSizeText.setText(String.format("%.2f", file.length() / 1048576f) + "MB");
                }

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(item.path);

                TextView resolutionText = ((TextView) itemView.findViewById(R.id.media_details_resolution_text));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    try {
                        // Both values are strings, and a null one prints as "null" in the
                        // concatenation.
                        String resolutionW = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String resolutionH = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        resolutionText.setText(resolutionW + "x" + resolutionH);
                    } catch (Exception e) {

                    }
                }

                TextView mimeTypeText = ((TextView) itemView.findViewById(R.id.media_details_minetype_text));
                // A type from the MediaStore is preferred. Items built from files fall back to the
                // retriever.
                if (item.mimeType != null) {
                    mimeTypeText.setText(item.mimeType);
                } else {
                    try {
                        String mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                        mimeTypeText.setText(mimeType);
                    }catch(Exception e){}
                }

                TextView durationText = ((TextView) itemView.findViewById(R.id.media_details_duration_text));
                try {
                    // Duration metadata is in milliseconds and is cut to whole seconds. For
                    // example, 3,725,400 ms gives 3725 s, which is 1 hour, 2 minutes and 5
                    // seconds, shown as "01:02:05". A missing value makes parseInt throw, and the
                    // field stays unset.
                    int d = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                    int hours = d / 3600;
                    int minutes = (d % 3600) / 60;
                    int seconds = ((d % 3600) % 60);
                    durationText.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }catch(Exception e){}
                mmr.release();
            } catch (IOException e) {
                // Do nothing..
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(item.title)
                    .setView(itemView)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
        }

        /**
         * Renames the file inside its own folder and keeps its extension, so "clip.mp4" renamed to
         * "trip" becomes "trip.mp4". A null item, or a file that no longer exists, ends the method
         * with no dialog.
         */
        final void renameFile(final MediaItem item){
            if(item == null) return;
            final File videoFile = new File(item.path);
            if(!videoFile.exists()) return;
            LinearLayout editLayout = new LinearLayout(getActivity());
            final EditText editFileName = new EditText(getActivity());
            // The current name without its extension is preselected, so typing replaces it.
            editFileName.setText(Utils.getFileNameWithNoExtension(videoFile.getName()));
            editFileName.selectAll();
            LinearLayout.LayoutParams editFileNameLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These margins are 20 pixels on each side, not dp.
            editFileNameLP.rightMargin = 20;
            editFileNameLP.leftMargin = 20;
            editFileName.setLayoutParams(editFileNameLP);
            editLayout.addView(editFileName);

            AlertDialog d = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.gallery_video_menu_rename)
                    .setView(editLayout)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Empty input closes the dialog with nothing changed.
                            if(TextUtils.isEmpty(editFileName.getText())) return;
                            String newFileName = editFileName.getText().toString();
                            String newFilePath = new File(videoFile.getParentFile(), newFileName + "." + Utils.getFileExtension(videoFile.getName())).getAbsolutePath();
                            // When the name is taken or the rename fails, neither the MediaStore
                            // row nor the item is touched. The row is matched by the old path, so
                            // item.path must be updated only after the update call.
                            if(new File(newFilePath).exists() || !videoFile.renameTo(new File(newFilePath))) return;
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Video.Media.DATA, newFilePath);
                            values.put(MediaStore.Video.Media.TITLE, newFileName);
                            getActivity().getContentResolver().update(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    values,
                                    MediaStore.Video.Media.DATA + "=?",
                                    new String[]{item.path});
                            item.path = newFilePath;
                            item.title = newFileName;
                            // The list is not re-sorted, so in a name-ordered grid the item keeps
                            // its old position until the next sort.
                            mVideoGalleryAdapter.notifyDataSetChanged();

                        }

                    })
                    .setNegativeButton(R.string.dialog_cancel, null).create();
            d.show();
            // Asks for the soft keyboard to show together with the dialog.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }

        /**
         * Gathers videos from two sources. First come MediaStore rows whose path starts with the
         * primary record folder, then every mp4 or avi file, in any letter case, directly inside
         * each further folder from getRecordFolderPath. Subfolders are not scanned. If the
         * MediaStore query returns no cursor, the folder scan is skipped too and the list is
         * empty. The result is unsorted.
         */
        private List<MediaItem> getVideoList() {
            List<MediaItem> mediaItemList = new ArrayList<MediaItem>();
            Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    getVideoProjection(),
                    null,
                    null,
                    null);
            if(cursor != null){
                String[] folderPath = ViewerScreen.getRecordFolderPath(getActivity());
                while(cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    if(path == null || !path.startsWith(folderPath[0])) continue;
                    mediaItemList.add(getMediaItemFromCursor(cursor));
                }
                cursor.close();

                // Index 0 was handled by the MediaStore pass. Later entries may be null or not
                // directories, and those are skipped.
                for(int i=1;i<folderPath.length;i++){
                    if(folderPath[i] == null) continue;
                    File sdPath = new File(folderPath[i]);
                    if(sdPath.isDirectory()){
                        File[] files = sdPath.listFiles();
                        // listFiles returns null on an I/O error or when the directory cannot be
                        // read.
                        if(files == null) continue;
                        for(File f : files){
                            if(!f.isFile()) continue;
                            String ex = Utils.getFileExtension(f.getName());
                            if(ex.equalsIgnoreCase("mp4") || ex.equalsIgnoreCase("avi")){
                                mediaItemList.add(getMediaItemFromFile(f));
                            }
                        }
                    }
                }
            }
            return mediaItemList;
        }

        /**
         * One gallery entry. size is in bytes and dateTaken is the file's modification time in
         * milliseconds; both feed the sort comparators. A null thumbnail makes the grid show a
         * plain placeholder, and selection draws a coloured frame.
         */
        public class MediaItem {
            /** Primary Key. */
            public long id;
            public long bucketId;
            public long size;
            public long dateTaken;
            public long duration;
            public String path;
            public String bucketName;
            public String title;
            public String mimeType;
            public boolean inSdcard;

            public String thumbFilePath;

            public Bitmap thumbnail;
            public boolean thumbnailCache;
            public String newFilePath;
            public String newFileName;
            public boolean selection;
        }

        /**
         * Grid adapter over the gallery list. Rows reuse their child views through ViewHolder.
         */
        public static class VideoArrayAdapter extends ArrayAdapter<MediaItem> {
            protected int mRes;
            protected boolean mIsSelectMode;
            protected int mSelectionSize;
            protected int mUnloadBackColor;
            protected int mSelectionColor;

            public class ViewHolder {
                ImageView imageView;
                ImageView sdcardImageView;
                TextView textView;
                CheckBox checkBox;
                View selectLayout;
            }

            /**
             * The selection frame is 2 dp thick, converted to pixels once here.
             */
            public VideoArrayAdapter(Context context, int res, List<MediaItem> videoItems) {
                super(context, res, videoItems);
                mRes = res;
                // select item maker.
                mUnloadBackColor = Color.parseColor("#FF191919");
                mSelectionColor = Color.parseColor("#FF33B5E5");
                mSelectionSize = Utils.pixelFromDP(context, 2f);
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ViewHolder holder;
                // A new row is inflated and its views are cached in a ViewHolder stored as the
                // tag. Recycled rows get the holder back from the tag.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(mRes, null);
                    holder = new ViewHolder();
                    holder.imageView = (ImageView) view.findViewById(R.id.video_imageview);
                    holder.textView = (TextView)view.findViewById(R.id.video_name_text);
                    holder.sdcardImageView = (ImageView)view.findViewById(R.id.video_sdcard_imageview);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                MediaItem mi = getItem(position);

                // Each branch below sets its state explicitly, because a recycled row still
                // carries the previous item's image, badge, background and padding.
                if (mi.thumbnail != null) {
                    holder.imageView.setImageBitmap(mi.thumbnail);
                }else{
                    ColorDrawable unloadColorDrawable = new ColorDrawable(mUnloadBackColor);
                    holder.imageView.setImageDrawable(unloadColorDrawable);
                }

                // Resource 0 clears the badge for items that are not on the SD card.
                holder.sdcardImageView.setImageResource(mi.inSdcard ? R.drawable.ic_sdcard : 0);
                // The coloured background shows only in the padding around the bitmap, which forms
                // a frame mSelectionSize pixels wide.
                if(mi.selection) {
                    holder.imageView.setBackgroundColor(mSelectionColor);
                    holder.imageView.setPadding(mSelectionSize, mSelectionSize, mSelectionSize, mSelectionSize);
                }else{
                    holder.imageView.setBackgroundColor(Color.TRANSPARENT);
                    holder.imageView.setPadding(0, 0, 0, 0);
                }
                holder.textView.setText(mi.title);
                return view;
            }
        }

    }

}
