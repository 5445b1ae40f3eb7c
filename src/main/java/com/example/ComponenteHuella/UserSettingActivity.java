/*
 * Shows the settings screen from R.xml.settings. When "newURL" has no text, the defaults declared
 * in the XML are applied, but only if they were never applied before.
 */
package com.example.ComponenteHuella;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class UserSettingActivity extends PreferenceActivity {
	private EditTextPreference url;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		url = (EditTextPreference) findPreference("newURL");
		if(url.getText()==null ||url.getText().equals("")){
			PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		}

	}
}
