/*
 * Builds the settings screen from R.xml.preferences through addPreferencesFromResource, which is
 * deprecated, hence the suppressed warning.
 */
package me.brasanor.android.ninepatch;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings screen for the preferences the editor reads.
 */
public class PreferenceActivity extends SherlockPreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
