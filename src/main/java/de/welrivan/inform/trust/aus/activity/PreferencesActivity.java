package de.welrivan.inform.trust.aus.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.welrivan.inform.trust.aus.R;

/**
 * The Customize tab: the settings the app reads, stored in the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

	/**
	 * The tab that MainActivity opens on: 0 is the Info tab.
	 */
	public static int SELECTED_ACTIVITY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
