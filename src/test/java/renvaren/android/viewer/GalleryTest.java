/*
 * Checks the gallery page of ViewerMainActivity against the media store that AppHost installs.
 * Each test writes zero-filled video files, scans them in, starts the app and turns the pager to
 * page 1. It then inspects the fragment's list and views, the dialogs it opens, the intents it
 * starts, the stored sort preference, and the files and media rows left behind. JUnit builds a new
 * instance for each test, so each test gets its own host.
 */
package renvaren.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renvaren.android.utils.Utils;

/** The gallery page (issue "Gallery"). */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * A new host per test also resets the app's static state, as the host's constructor does.
     */
    private final AppHost host = new AppHost();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(host.app);
    /**
     * Videos written here are listed by the gallery. A sibling folder holds the files it must
     * leave out.
     */
    private final String folder = ViewerScreen.getRecordFolderPath(host.app)[0];

    /** A video file of that size and time, scanned into the media store as the system would. */
    private Uri video(String dir, String name, int size, long time) throws IOException {
        File file = new File(dir, name);
        // Creates the target folder, such as the sibling folder, when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // Set before the scan so the media row picks up this time. Times are in milliseconds, and
        // only their order matters to the sorting tests.
        file.setLastModified(time);
        // The provider answers the scan_file call with the new row's content Uri under
        // EXTRA_STREAM.
        Bundle result = host.app.getContentResolver().call(Uri.parse("content://media"), "scan_file", file.getPath(), null);
        return result.getParcelable(Intent.EXTRA_STREAM);
    }

    private ViewerMainActivity.GalleryFragment gallery() {
        // The launcher chain must end on ViewerMainActivity, or the cast fails.
        ViewerMainActivity main = (ViewerMainActivity) host.startApp();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Runs pending main-looper work so the page's fragment is created and has loaded its list.
        AppHost.idle(0);
        return (ViewerMainActivity.GalleryFragment) main.mSectionsPagerAdapter.getRegisteredFragment(1);
    }

    private List<String> titles(ViewerMainActivity.GalleryFragment gallery) {
        List<String> titles = new ArrayList<>();
        for (ViewerMainActivity.GalleryFragment.MediaItem item : gallery.mGalleryList) {
            titles.add(item.title);
        }
        return titles;
    }

    private int noVideoVisibility(ViewerMainActivity.GalleryFragment gallery) {
        return gallery.mView.findViewById(R.id.no_video_text).getVisibility();
    }

    @Test
    public void listsRecordFolderVideosNewestFirstInThreeColumns() throws IOException {
        // Sizes play no part here. a (3000 s) is newer than b (2000 s), so it comes first, and
        // elsewhere.mp4 is left out because it is not in the record folder.
        video(folder, "b.mp4", 10, 2000_000);
        video(folder, "a.mp4", 30, 3000_000);
        video(new File(folder).getParent() + "/Other", "elsewhere.mp4", 10, 1000_000);

        ViewerMainActivity.GalleryFragment gallery = gallery();
        assertEquals("[a, b]", titles(gallery).toString());
        assertEquals(View.GONE, noVideoVisibility(gallery));
        // Three columns is the portrait count; the landscape test expects five.
        assertEquals(3, ((GridView) gallery.mView.findViewById(R.id.gallery_gridview)).getNumColumns());
    }

    @Test
    public void emptyGalleryInLandscapeShowsNoVideoTextInFiveColumns() {
        // Adds landscape to the current configuration before the app starts, so the layout is
        // chosen for it.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        ViewerMainActivity.GalleryFragment gallery = gallery();
        // With no video, the empty-list text shows.
        assertEquals(View.VISIBLE, noVideoVisibility(gallery));
        assertEquals(5, ((GridView) gallery.mView.findViewById(R.id.gallery_gridview)).getNumColumns());
    }

    @Test
    public void sortDialogSortsAndStoresEachOfTheSixOrders() throws IOException {
        video(folder, "b.mp4", 10, 3000_000);
        video(folder, "a.mp4", 30, 2000_000);
        video(folder, "c.mp4", 20, 1000_000);
        ViewerMainActivity.GalleryFragment gallery = gallery();
        // Files as (size, time): a (30, 2000 s), b (10, 3000 s), c (20, 1000 s). Orders 0 to 5 are
        // oldest first, newest first, name up, name down, size up (10, 20, 30 gives b, c, a) and
        // size down.
        String[] expected = {"[c, a, b]", "[b, a, c]", "[a, b, c]", "[c, b, a]", "[b, c, a]", "[a, c, b]"};
        for (int order = 0; order < 6; order++) {
            // clickMenuItem returns true only when the activity handled the sort item.
            assertTrue(shadowOf(gallery.getActivity()).clickMenuItem(R.id.menu_gallery_sort));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(6, dialog.getListView().getAdapter().getCount());
            shadowOf(dialog).clickOnItem(order);
            assertEquals(expected[order], titles(gallery).toString());
            // Choosing entry n must both reorder the list and store n under the sort key; -1 would
            // mean nothing was stored.
            assertEquals(order, pref.getInt(host.app.getString(R.string.pref_key_gallery_sort_type), -1));
        }
    }

    @Test
    public void tapOpensWithChooserAndMenuOpensWithout() throws IOException {
        video(folder, "a.mp4", 10, 1000_000);
        ViewerMainActivity.GalleryFragment gallery = gallery();
        GridView grid = gallery.mView.findViewById(R.id.gallery_gridview);
        grid.performItemClick(null, 0, 0);
        // getNextStartedActivity hands back the oldest intent not yet taken, so each check reads
        // the intent from the action just before it.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("file://" + folder + "/a.mp4", view.getDataString());

        // Long-press menu entry 0 opens the video at once with ACTION_VIEW, with no chooser around
        // it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.app).getNextStartedActivity().getAction());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Entry 2 shares: a chooser wrapping ACTION_SEND with the file Uri as EXTRA_STREAM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.parse("file://" + folder + "/a.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAfterConfirmationRemovesRowFileAndItem() throws IOException {
        video(folder, "a.mp4", 10, 1000_000);
        ViewerMainActivity.GalleryFragment gallery = gallery();
        GridView grid = gallery.mView.findViewById(R.id.gallery_gridview);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Entry 1 asks before deleting.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the title, a blank line, then the confirmation text.
        assertEquals("a\n\n" + host.app.getString(R.string.gallery_item_delete_confirm), shadowOf(confirm).getMessage().toString());
        // Cancelling leaves the item in place.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, gallery.mGalleryList.size());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any work queued by the delete finish before the checks.
        AppHost.idle(0);
        assertEquals(0, gallery.mGalleryList.size());
        assertFalse(new File(folder, "a.mp4").exists());
        // The media row goes too, not only the file and the list item.
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // An empty list brings back the no-video text.
        assertEquals(View.VISIBLE, noVideoVisibility(gallery));
    }

    private void rename(ViewerMainActivity.GalleryFragment gallery, String newName) {
        // Calls the rename step directly instead of going through the long-press menu.
        gallery.renameFile(gallery.mGalleryList.get(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is a LinearLayout whose first child is the name field.
        EditText edit = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        // The field is prefilled with the current name without its extension.
        assertEquals(Utils.getFileNameWithNoExtension(gallery.mGalleryList.get(0).path), edit.getText().toString());
        edit.setText(newName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
    }

    @Test
    public void renameKeepsTheExtensionAndIgnoresAnEmptyOrTakenName() throws IOException {
        video(folder, "clip.mp4", 10, 1000_000);
        ViewerMainActivity.GalleryFragment gallery = gallery();
        // An empty name changes nothing.
        rename(gallery, "");
        assertTrue(new File(folder, "clip.mp4").exists());
        // other.mp4 exists only on disk, not in the media store, yet renaming onto it is still
        // refused and the path stays.
        new File(folder, "other.mp4").createNewFile();
        rename(gallery, "other");
        assertTrue(new File(folder, "clip.mp4").exists());
        assertEquals(folder + "/clip.mp4", gallery.mGalleryList.get(0).path);

        // The extension is added back, so holiday becomes holiday.mp4. The file, the list item and
        // the media row's DATA and TITLE all follow.
        rename(gallery, "holiday");
        assertTrue(new File(folder, "holiday.mp4").exists());
        assertEquals("holiday", gallery.mGalleryList.get(0).title);
        assertEquals(folder + "/holiday.mp4", gallery.mGalleryList.get(0).path);
        try (Cursor row = host.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(folder + "/holiday.mp4", row.getString(row.getColumnIndex(MediaStore.Video.Media.DATA)));
            assertEquals("holiday", row.getString(row.getColumnIndex(MediaStore.Video.Media.TITLE)));
        }
    }

    @Test
    public void detailsShowPathSizeResolutionTypeAndDuration() throws IOException {
        // 5 * 1048576 + 10486 = 5253366 bytes, which is 5.0100 in units of 1048576, shown as
        // 5.01MB.
        video(folder, "a.mp4", 5 * 1048576 + 10486, 1000_000);
        String path = folder + "/a.mp4";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        // 3725400 ms is 3725.4 s, or 1 h 2 min 5.4 s, shown as 01:02:05 with the fraction dropped.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3725400");
        ViewerMainActivity.GalleryFragment gallery = gallery();
        GridView grid = gallery.mView.findViewById(R.id.gallery_gridview);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Entry 4 of the long-press menu opens the details view.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        View details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(path, text(details, R.id.media_details_path_text));
        // The date is the file's modification time in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new java.util.Date(1000_000)), text(details, R.id.media_details_date_text));
        assertEquals("5.01MB", text(details, R.id.media_details_size_text));
        assertEquals("720x480", text(details, R.id.media_details_resolution_text));
        assertEquals("video/mp4", text(details, R.id.media_details_minetype_text));
        assertEquals("01:02:05", text(details, R.id.media_details_duration_text));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newVideoBroadcastAddsItInItsSortedPlace() throws IOException {
        video(folder, "old.mp4", 10, 1000_000);
        video(folder, "new.mp4", 10, 3000_000);
        ViewerMainActivity.GalleryFragment gallery = gallery();
        // Scanned after the gallery loaded, so only the broadcast can add it. At 2000 s it sits
        // between new (3000 s) and old (1000 s) in the default newest-first order.
        Uri middle = video(folder, "middle.mp4", 10, 2000_000);
        host.app.sendBroadcast(new Intent(ViewerMainActivity.ACTION_NEW_VIDEO).putExtra(ViewerMainActivity.EXTRA_NEW_VIDEO_URI, middle.toString()));
        AppHost.idle(0);
        assertEquals("[new, middle, old]", titles(gallery).toString());
        // A toast confirms the addition.
        assertEquals(host.app.getString(R.string.edit_text_register_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addNewVideoRefusesNonMediaUrisAndVideosOutsideTheFolder() throws IOException {
        ViewerMainActivity.GalleryFragment gallery = gallery();
        gallery.addNewVideo(Uri.parse("file://" + folder + "/x.mp4"));
        gallery.addNewVideo(video(new File(folder).getParent() + "/Other", "outside.mp4", 10, 1000_000));
        assertEquals(0, gallery.mGalleryList.size());
        gallery.addNewVideo(video(folder, "inside.mp4", 10, 1000_000));
        assertEquals(1, gallery.mGalleryList.size());
    }

    @Test
    public void thumbnailsLoadWriteToTheCacheAndReadBack() throws IOException {
        video(folder, "a.mp4", 10, 1000_000);
        // what the host's decoder would find in the file: its size, its length and a frame halfway
        String path = folder + "/a.mp4";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Frame times are in microseconds: 1000_000 is 1 s into the 2000 ms clip.
        ShadowMediaMetadataRetriever.addFrame(path, 1000_000, android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888));
        ViewerMainActivity.GalleryFragment gallery = gallery();
        ViewerMainActivity.GalleryFragment.MediaItem item = gallery.mGalleryList.get(0);
        // The thumbnail is made in the background. waitFor idles in 50 ms steps, for up to five
        // seconds, until the thumbnail exists and has been written to the cache.
        AppHost.waitFor(() -> item.thumbnail != null && item.thumbnailCache, 5000);
        File cached = new File(ThumbnailManager.getInstance().getPublicThumbnailPath(item));
        // The cached file lies in the thumbnails folder and is not empty.
        assertEquals(ViewerScreen.getThumbnailsFolderPath(host.app), cached.getParent());
        assertTrue(cached.length() > 0);

        // A fresh item with only a path and an id has no thumbnail of its own. A non-null result
        // and thumbnailCache set to true show it came back from the cache.
        ViewerMainActivity.GalleryFragment.MediaItem again = new ViewerMainActivity.GalleryFragment().new MediaItem();
        again.path = item.path;
        again.id = item.id;
        assertNotNull(ThumbnailManager.getInstance().getPublicMediaThumbnail(gallery.getActivity(), 0, again, true, true));
        assertTrue(again.thumbnailCache);
    }

    @Test
    public void fileNameHelpersTakeANameOrAPath() {
        assertEquals("clip", Utils.getFileNameWithNoExtension("clip.mp4"));
        // Only the last dot splits off the extension, so clip.old.mp4 gives clip.old and mp4.
        assertEquals("clip.old", Utils.getFileNameWithNoExtension("/sdcard/DCIM/clip.old.mp4"));
        assertEquals("mp4", Utils.getFileExtension("/sdcard/DCIM/clip.old.mp4"));
        // A name with no dot has an empty extension.
        assertEquals("", Utils.getFileExtension("README"));
    }
}
