/*
 * Builds the tabbed main screen with four tabs, Info, Spread, Customize and Log. Each tab hosts
 * its own activity through an intent, and the tab whose index is held in
 * PreferencesActivity.SELECTED_ACTIVITY opens first.
 */
package de.welrivan.inform.trust.aus.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import de.welrivan.inform.trust.aus.R;

/**
 * Creates the app's main menu with tabs.
 *
 */
public class MainActivity extends TabActivity{
	public static TabSpec tabSpecPrefs;
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Resources res = getResources();

		TabHost tabHost = getTabHost();

		Intent intentInfo = new Intent(this, BaseActivity.class);
		Intent intentUpload = new Intent(this, UploadActivity.class);
		Intent intentPref = new Intent(this, PreferencesActivity.class);
		Intent intentLog = new Intent(this, LogActivity.class);

		TabSpec spec = tabHost.newTabSpec("android").setIndicator("Info",res.getDrawable(R.drawable.tab_info)).setContent(intentInfo);
		tabHost.addTab(spec);
		
		TabSpec spec2 = tabHost.newTabSpec("android2").setIndicator("Spread",res.getDrawable(R.drawable.tab_net)).setContent(intentUpload);
		tabHost.addTab(spec2);

		// Stored in a static field so other classes can reach the preferences tab; each run of
		// onCreate replaces it.
		tabSpecPrefs = tabHost.newTabSpec("android3").setIndicator("Customize",res.getDrawable(R.drawable.tab_prefs)).setContent(intentPref);
		tabHost.addTab(tabSpecPrefs);

		TabSpec spec4 = tabHost.newTabSpec("android4").setIndicator("Log",res.getDrawable(R.drawable.tab_log)).setContent(intentLog);
		tabHost.addTab(spec4);
		
		// Indexes follow the order tabs were added, 0 Info, 1 Spread, 2 Customize and 3 Log, so a
		// value of 2 opens Customize.
		tabHost.setCurrentTab(PreferencesActivity.SELECTED_ACTIVITY);
	}
}
