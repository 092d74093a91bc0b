package renvaren.android.viewer;

import android.preference.PreferenceActivity;

/*  設定画面 */
public class ViewerPreferenceActivity
    extends PreferenceActivity {

}
