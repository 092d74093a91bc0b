/*
 * Reveals hidden settings when the app-info row of the preference list is long-pressed, by adding
 * three preferences, held since construction, to a category. The pressed item is looked up through
 * the ListView's adapter, and any other row leaves the list unchanged.
 */
package renvaren.android.viewer;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

class ViewerPreferenceLongClickListener implements AdapterView.OnItemLongClickListener {

    final ViewerMainActivity.ViewerPreferenceFragment fragment;
    private final PreferenceCategory category;
    private final Preference         hiFpsRecPref;
    private final Preference         showFpsPref;
    private final Preference         showRecordMarkPref;

    ViewerPreferenceLongClickListener( final ViewerMainActivity.ViewerPreferenceFragment fragment,
                                       final PreferenceCategory category,
                                       final Preference hiFpsRecPref,
                                       final Preference showFpsPref,
                                       final Preference showRecordMarkPref ) {
        this.fragment = fragment;
        this.category = category;
        this.hiFpsRecPref = hiFpsRecPref;
        this.showFpsPref = showFpsPref;
        this.showRecordMarkPref = showRecordMarkPref;
    }

    @Override
    public boolean onItemLongClick( final AdapterView<?> parent,
				    final View view,
				    final int position,
				    final long id ) {
	// The cast assumes the listener is attached to a ListView; any other AdapterView throws
	// ClassCastException here.
	final ListAdapter la =
	        ( ( ListView ) parent ).getAdapter();
	final Object item = la.getItem( position );
	boolean ret = false;
	// instanceof is already false for null, so headers or non-preference rows fall through with
	// ret false.
	if ( item != null && item instanceof Preference ) {
	    final Preference pref = ( Preference ) item;
	    if ( fragment.getString( R.string.pref_key_app_info ).equals( pref.getKey() ) ) {
		// アプリ情報プリファレンスの長押しで隠し項目をカテゴリに追加
		category.addPreference( hiFpsRecPref );
		category.addPreference( showFpsPref );
		category.addPreference( showRecordMarkPref );
		// True consumes the long press; false lets the list handle it normally.
		ret = true;
	    }
        }
	return ret;
    }
}
