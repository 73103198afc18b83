/*
 * Shows the app's settings screen, which the framework builds from the preferences XML resource
 * when the activity is created.
 */
package com.oblevik.appsharer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
