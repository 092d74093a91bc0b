/*
 * Applies a pick from the gallery sort dialog: the item index becomes the fragment's sort type,
 * the list is re-sorted, the adapter and thumbnails are refreshed, and then the index is saved and
 * the dialog dismissed.
 */
package renvaren.android.viewer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class GallerySortClickListener implements
		DialogInterface.OnClickListener {

    final ViewerMainActivity.GalleryFragment      fragment;

    GallerySortClickListener( final ViewerMainActivity.GalleryFragment fragment ) {
	this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
	fragment.mSortType = which;
	fragment.sortGalleryItem( fragment.mGalleryList, which );
        fragment.mVideoGalleryAdapter.notifyDataSetChanged();
	ThumbnailManager.getInstance().refresh();
	final SharedPreferences pref =
	        PreferenceManager.getDefaultSharedPreferences( fragment.getActivity() );
	// The raw dialog index is stored as the sort type, and commit() writes it synchronously before
	// the dialog is dismissed.
	pref.edit().putInt( fragment.getString( R.string.pref_key_gallery_sort_type ),
			    fragment.mSortType ).commit();
	dialog.dismiss();
    }
}
