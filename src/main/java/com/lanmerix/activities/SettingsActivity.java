package com.lanmerix.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanmerix.R;

/**
 * The preferences Settings reads, and the Reset entries.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
