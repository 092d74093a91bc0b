/*
 * Shows the recording preferences from an XML resource. When the save-to-SD-card preference is
 * clicked and its stored value reads true, it pops up a notice dialog and then lets the base class
 * handle the click as usual.
 */
package renvaren.android.viewer;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class ViewerPreferenceRecordActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_record);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if(preference.getKey().equals(getString(R.string.pref_key_record_save_sdcard))) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The notice is shown only when the stored value is true at click time; if no value
            // has been stored yet, false is used.
            boolean value = sharedPreferences.getBoolean(getString(R.string.pref_key_record_save_sdcard), false);
            if(value) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_notifications)
                        .setMessage(R.string.record_save_in_sd_card_notice)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }
        }
        // Passing the click on to the base class keeps the default handling, such as opening
        // nested screens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
