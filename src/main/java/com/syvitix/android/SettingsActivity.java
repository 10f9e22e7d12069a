/*
 * Shows the preference screen built from R.xml.preferences; PreferenceActivity stores each change
 * in the default shared preferences as the user makes it.
 */
package com.syvitix.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Writes the default preferences, which MainActivity reads again when it resumes after this
 * screen.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
