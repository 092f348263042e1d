/*
 * Drives the Info, Log and Customize tabs as activities under Robolectric and checks what they
 * show or store. The Info and Log screens reload when the app's UPDATE broadcast arrives; idle
 * runs the main looper so the receiver and the work it posts have finished before views are read.
 * text reads a TextView's text by id from any view root.
 */
package de.welrivan.inform.trust.aus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.welrivan.inform.trust.aus.activity.BaseActivity;
import de.welrivan.inform.trust.aus.activity.LogActivity;
import de.welrivan.inform.trust.aus.activity.PreferencesActivity;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.storage.BaseDataSource;
import de.welrivan.inform.trust.aus.storage.LogDataSource;
import de.welrivan.inform.trust.aus.util.CryptoUtil;
import de.welrivan.inform.trust.aus.util.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Info, Log and Customize tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The broadcast that makes the Info and Log screens reload their data.
	 */
	private static final String UPDATE = "de.welrivan.inform.trust.aus.processor.action.UPDATE";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void infoTabShowsBaseValuesAndRefreshesOnUpdate() {
		// The device id the Info tab shows only as its SHA-256 hash.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		BaseActivity info = Robolectric.setupActivity(BaseActivity.class);
		View root = info.getWindow().getDecorView();
		// Before any data, the counter shows "0" and both times show "-".
		assertEquals("0", text(root, R.id.baseCounter));
		assertEquals("-", text(root, R.id.lastUpdate));
		assertEquals("-", text(root, R.id.lastUpload));
		assertEquals(CryptoUtil.sha256("490154203237518"), text(root, R.id.imei));

		// The counter is raised in storage directly; the screen shows it only after the UPDATE
		// broadcast.
		new BaseDataSource(app).incCounter(3);
		app.sendBroadcast(new Intent(UPDATE));
		idle();
		assertEquals("3", text(root, R.id.baseCounter));
		assertFalse(text(root, R.id.lastUpdate).equals("-"));
		assertEquals("-", text(root, R.id.lastUpload));
	}

	@Test
	public void logTabListsNewestHundredAndClears() throws Exception {
		// Runs the screen's AsyncTasks inline, so loads finish within idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LogActivity log = Robolectric.setupActivity(LogActivity.class);
		View clear = log.findViewById(R.id.button1);
		ListView list = log.findViewById(R.id.listView);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.INVISIBLE, clear.getVisibility());

		List<FeatureGroup> groups = new ArrayList<FeatureGroup>();
		// 105 groups, more than the list shows; the one numbered 204 is the newest.
		for (int i = 100; i < 205; i++) {
			FeatureGroup fg = new FeatureGroup("SCREEN");
			fg.setValue("value " + i);
			fg.setDate("2026-12-16T12:00:" + i + "Z");
			groups.add(fg);
		}
		// a group without value and date cannot be kept: the log says so with null
		FeatureGroup unstored = new FeatureGroup("SCREEN");
		assertNull(new LogDataSource(app).addLogEntry(unstored));
		// Both LogDataSource classes refuse the incomplete group.
		assertNull(new de.welrivan.inform.trust.aus.sqlite.LogDataSource(app).addLogEntry(unstored));
		new LogDataSource(app).addLogEntries(groups);
		// The old cursor is kept to check that the reload closes it.
		Cursor before = ((CursorAdapter) list.getAdapter()).getCursor();
		app.sendBroadcast(new Intent(UPDATE));
		idle();
		assertTrue("the replaced cursor is closed", before.isClosed());

		// Only the newest hundred entries are listed, the newest first.
		assertEquals(100, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("2026-12-16T12:00:204Z", text(first, R.id.feature_date));
		assertEquals("SCREEN", text(first, R.id.feature_id));
		assertEquals("value 204", text(first, R.id.feature_value));
		assertEquals(View.VISIBLE, clear.getVisibility());

		clear.performClick();
		// Polls up to 100 times at 50 ms until the cleared list is empty.
		for (int i = 0; i < 100 && list.getAdapter().getCount() > 0; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.INVISIBLE, clear.getVisibility());
	}

	@Test
	public void customizeTabHoldsTheSettingsThatTheAppReads() {
		PreferencesActivity prefs = Robolectric.setupActivity(PreferencesActivity.class);
		for (String key : Arrays.asList("upload_url", "upload_port", "upload_path", "update_interval", "storage_path",
				"wakelock_wifi", "wakelock_gps", "wakelock_upload", "active_scan_gps")) {
			// The key is the failure message, naming any setting the screen lacks.
			assertNotNull(key, prefs.findPreference(key));
		}
		ListPreference interval = (ListPreference) prefs.findPreference("update_interval");
		// The stored values are the same strings the user sees, not codes.
		assertEquals(Arrays.asList("Never", "Every hour", "Once a day"), Arrays.asList(interval.getEntryValues()));
		// Once the screen is set up, the interval already reads "Never" from storage.
		assertEquals("Never", Preferences.getString(app, "update_interval", null));

		interval.setValue("Every hour");
		((EditTextPreference) prefs.findPreference("storage_path")).setText("/sdcard/study");
		((CheckBoxPreference) prefs.findPreference("wakelock_gps")).setChecked(true);
		// Each change made through a preference is written where Preferences reads it.
		assertEquals("Every hour", Preferences.getString(app, "update_interval", "Never"));
		assertEquals("/sdcard/study", Preferences.getString(app, "storage_path", null));
		assertTrue(Preferences.getBoolean(app, "wakelock_gps", false));
	}
}
