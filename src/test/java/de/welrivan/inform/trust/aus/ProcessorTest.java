/*
 * Feeds intents, shaped as Android or the app's own services send them, through the default
 * IntentProcessor under Robolectric and checks the FeatureGroups it returns: their ids, values,
 * dates and the category of their features. Each test goes through process, which stamps a fixed
 * TIMESTAMP extra so group dates can be compared, and picks results out by id with group and
 * feature. Some matchers keep state between calls: seen access points outlive the processor, a
 * Wi-Fi disconnect reuses the last connected BSSID, and traffic needs a previous sample. The order
 * of calls inside a test therefore matters. An intent no matcher knows gives null, not an empty
 * list.
 */
package de.welrivan.inform.trust.aus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import de.fhhannover.inform.trust.Feature;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.processor.IntentProcessor;
import de.welrivan.inform.trust.aus.service.BroadcastService;
import de.welrivan.inform.trust.aus.util.BaseInformation;
import de.welrivan.inform.trust.aus.util.CryptoUtil;
import de.welrivan.inform.trust.aus.util.ProcessorHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Each matcher, reached through the app's default IntentProcessor with intents shaped as the app
 * or Android sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessorTest {

	/**
	 * Prefix of the app's own processor actions; tests append the action name, as in ACTION +
	 * "NETWORK_TRAFFIC".
	 */
	private static final String ACTION = "de.welrivan.inform.trust.aus.processor.action.";
	/**
	 * Extra key the processor takes a group's date from; every group built through process should
	 * carry DATE as its date.
	 */
	private static final String TIMESTAMP = "de.welrivan.inform.trust.aus.TIMESTAMP";
	private static final String DATE = "2026-12-16T12:00:00Z";

	private Application app;
	private IntentProcessor processor;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted before any intent is processed, since the base information reads the IMEI and
		// the Wi-Fi matchers read the WifiManager.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		// A new default processor per test, so state held inside the processor starts over; the
		// access points already seen are kept outside it.
		processor = ProcessorHelper.getDefaultIntentProcessor();
	}

	private List<FeatureGroup> process(Intent intent) {
		// putExtra changes and returns the same intent, so the caller's intent keeps the timestamp
		// and a reused intent just gets it set again.
		return processor.processIntent(app, intent.putExtra(TIMESTAMP, DATE));
	}

	/**
	 * Returns the first group with that id, or null, so a missing group surfaces as a
	 * NullPointerException in the caller's assertion.
	 */
	private static FeatureGroup group(List<FeatureGroup> groups, String id) {
		for (FeatureGroup g : groups) {
			if (g.getId().equals(id))
				return g;
		}
		return null;
	}

	/**
	 * Same lookup within one group's features, again null when no feature has the id.
	 */
	private static Feature feature(FeatureGroup group, String id) {
		for (Feature f : group.getFeatures()) {
			if (f.getId().equals(id))
				return f;
		}
		return null;
	}

	@Test
	public void systemBaseInformationScreenRingerUserPresentAndLoad() {
		// The intent the app builds for its base information; processing it yields a list that
		// holds a BASE_INFORMATION group.
		List<FeatureGroup> base = process(BaseInformation.getBaseInformation(app));
		FeatureGroup info = group(base, "BASE_INFORMATION");
		assertEquals(Build.MODEL, feature(info, "MODEL").getValue());
		assertEquals(BaseInformation.getIMEI(app, true), feature(info, "IMEI").getValue());
		assertEquals("smartphone.system", feature(info, "MODEL").getCategory().getId());
		assertEquals(DATE, info.getDate());
		// The group value is derived from its feature count, e.g. "Count: 5" for a group with five
		// features.
		assertEquals("Count: " + info.getFeatures().size(), info.getValue());

		// Single-group events: screen off gives "OFF", the ringer mode is reported by its constant
		// name, and user present is checked by group id.
		assertEquals("OFF", process(new Intent(Intent.ACTION_SCREEN_OFF)).get(0).getValue());
		assertEquals("RINGER_MODE_SILENT", process(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
				.putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT)).get(0).getValue());
		assertEquals("USER_PRESENT", process(new Intent(Intent.ACTION_USER_PRESENT)).get(0).getId());

		// The app's memory-and-load action carries four extras; the value joins them in a fixed
		// order, load first, then available memory, low flag and threshold.
		FeatureGroup load = process(new Intent(ACTION + "ACTION_MEMORY_AND_LOAD_INFO")
				.putExtra("MEMORY_AVAILABLE", 1024L).putExtra("MEMORY_LOW", false)
				.putExtra("MEMORY_TRESHOLD", 512L).putExtra("CPU_LOAD", 0.5f)).get(0);
		assertEquals("load: 0.5 mavail: 1024 mlow: false mtresh: 512", load.getValue());
		// Memory features go to the memory subcategory while CPU load stays in the system
		// category.
		assertEquals("smartphone.system.memory", feature(load, "MEMORY_AVAILABLE").getCategory().getId());
		assertEquals("smartphone.system", feature(load, "CPU_LOAD").getCategory().getId());
	}

	@Test
	public void networkReportsEachAccessPointOnceAndWifiConnections() {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// One access point; its category id below is the scan category plus the BSSID with colons
		// turned into hyphens.
		ScanResult ap = ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -40, 2412);
		shadowOf(wm).setScanResults(Arrays.asList(ap));
		Intent scan = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		FeatureGroup found = process(scan).get(0);
		// Value format: SSID, level in dBm in brackets, then the capabilities string.
		assertEquals("home (-40 dBm) capabilities: [WPA2]", found.getValue());
		assertEquals("smartphone.communication.wifi.scan:00-11-22-33-44-55", found.getFeatures().get(0).getCategory().getId());
		// The same scan again yields nothing, since each access point is reported only the first
		// time it is seen.
		assertTrue(process(scan).isEmpty());
		// apseen.db remembers it for a new processor too
		assertTrue(ProcessorHelper.getDefaultIntentProcessor().processIntent(app, scan).isEmpty());
		ScanResult other = ShadowScanResult.newInstance("work", "66:77:88:99:aa:bb", "", -70, 5180);
		// Old and new access point together: only the new one produces a group, identified by its
		// BSSID feature.
		shadowOf(wm).setScanResults(Arrays.asList(ap, other));
		List<FeatureGroup> second = process(scan);
		assertEquals(1, second.size());
		assertEquals("66:77:88:99:aa:bb", feature(second.get(0), "BSSID").getValue());

		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				0, 0, true, NetworkInfo.State.CONNECTED);
		FeatureGroup state = process(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_BSSID, "00:11:22:33:44:55")
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)).get(0);
		// Value is the state followed by the BSSID in brackets.
		assertEquals("CONNECTED (00:11:22:33:44:55)", state.getValue());
		assertEquals("CONNECTED", feature(state, "STATE").getValue());
		assertNotNull(feature(state, "SSID"));
		// the disconnect names the last connected access point
		assertEquals("DISCONNECTED (00:11:22:33:44:55)", process(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)).get(0).getValue());
		// A network-state intent with neither BSSID nor network info gives an empty list.
		assertTrue(process(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).isEmpty());
	}

	@Test
	public void networkMobileDataCellsAndTraffic() {
		// The "state" extra of the data-state broadcast is reported as the value unchanged.
		assertEquals("CONNECTED", process(new Intent("android.intent.action.ANY_DATA_STATE")
				.putExtra("state", "CONNECTED")).get(0).getValue());
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		FeatureGroup change = process(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile)).get(0);
		assertEquals("CONNECTIVITY_CHANGE", change.getId());
		// A mobile network is filed under the 3g category, which the value names after the state.
		assertEquals("CONNECTED (smartphone.communication.3g)", change.getValue());
		// The cell id and location area code are written into the value, e.g. cellid=42 and
		// celllac=7.
		assertEquals("CELL_GSM_CHANGED: cellid=42, celllac=7", process(new Intent(ACTION + "GSM_CELLID_CHANGED")
				.putExtra("CELL_ID_GSM", 42).putExtra("CELL_GSM_LAC", 7)).get(0).getValue());
		// Five features come from a single extra here, so absent CDMA extras still yield features.
		assertEquals(5, process(new Intent(ACTION + "CDMA_CELLID_CHANGED")
				.putExtra("CELL_CDMA_BASESTATION_ID", 3)).get(0).getFeatures().size());

		Intent traffic = new Intent(ACTION + "NETWORK_TRAFFIC").putExtra("RX_3G", 500L).putExtra("TX_OTHER", 20L);
		// Without PREVIOUS_MEASURE_TIMESTAMP there is no interval to report, so no group.
		assertTrue("no interval without a previous sample", process(traffic).isEmpty());
		// With a previous timestamp there is one feature per counter given: RX_3G and TX_OTHER
		// make two.
		FeatureGroup fg = process(traffic.putExtra("PREVIOUS_MEASURE_TIMESTAMP", 1000L)).get(0);
		assertEquals(2, fg.getFeatures().size());
		assertEquals("500", feature(fg, "RX_3G").getValue());
	}

	@Test
	public void bluetoothReportsOnlySettledStateChanges() {
		// A change that ends in STATE_ON counts as settled and is reported by the state's name.
		Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON);
		assertEquals("STATE_ON", process(on).get(0).getValue());
		Intent turningOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
		// A change into STATE_TURNING_ON is a transition and yields nothing.
		assertTrue(process(turningOn).isEmpty());
		assertEquals("SCAN_MODE_NONE", process(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE)).get(0).getValue());
	}

	@Test
	public void powerBatteryAsForwardedAndPowerConnected() {
		// Battery level 45 of scale 100, voltage and a charging status, as the system sends them.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		// The service's receiver does not report the intent itself but starts a service with a
		// forwarded intent, which is taken from the started services.
		new BroadcastService.EventReceiver().onReceive(app, battery);
		Intent forwarded = shadowOf(app).getNextStartedService();

		// Called directly rather than through process, so the forwarded intent is used exactly as
		// the receiver built it.
		FeatureGroup fg = processor.processIntent(app, forwarded).get(0);
		assertEquals("BATTERY", fg.getId());
		// The level is divided by the scale: 45 / 100 gives "0.45".
		assertEquals("0.45", feature(fg, "LEVEL").getValue());
		assertEquals("BATTERY_STATUS_CHARGING", feature(fg, "STATUS").getValue());
		assertEquals("3900", feature(fg, "VOLTAGE").getValue());

		assertEquals("CONNECTED", process(new Intent(Intent.ACTION_POWER_CONNECTED)).get(0).getValue());
	}

	@Test
	public void appStaticInfoWithPermissionsAndRemoval() {
		// Cleared first so that only intents started by the service creation below are drained.
		shadowOf(app).clearStartedServices();
		// Creating BroadcastService starts service intents carrying APP_PACKAGE_NAME; the loop
		// drains them all and keeps the one for this app.
		Robolectric.buildService(BroadcastService.class).create();
		Intent own = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (app.getPackageName().equals(i.getStringExtra("APP_PACKAGE_NAME")))
				own = i;
		}
		List<FeatureGroup> groups = processor.processIntent(app, own);

		// An app's category is the app category plus the first 8 characters of the SHA-256 of its
		// package name.
		String cat = "smartphone.android.app:" + CryptoUtil.sha256(app.getPackageName()).substring(0, 8);
		// The app's own info group is the last in the list; the permission groups come before it.
		FeatureGroup info = groups.get(groups.size() - 1);
		assertEquals(app.getPackageName(), info.getValue());
		assertEquals(cat, feature(info, "PACKAGE_NAME").getCategory().getId());
		// No installer has been set for the package yet, so it is reported as "UNKNOWN".
		assertEquals("UNKNOWN", feature(info, "INSTALLER").getValue());
		FeatureGroup internet = null;
		for (FeatureGroup g : groups) {
			// Permission groups have the value "<permission> for ...", so the INTERNET group is
			// found by that prefix.
			if (g.getValue().startsWith(Manifest.permission.INTERNET + " for "))
				internet = g;
		}
		assertEquals("PERMISSION_REQUESTED", internet.getId());
		// A permission category nests under the app's category, with its own 8-character SHA-256
		// prefix of the permission name.
		assertEquals(cat + ".permission:" + CryptoUtil.sha256(Manifest.permission.INTERNET).substring(0, 8),
				internet.getFeatures().get(0).getCategory().getId());

		// the installer of an added package comes from the PackageManager; a change reports the same
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		// The package URI names the app and EXTRA_UID its uid; with an installer now set, the
		// processor reports it.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName()))
				.putExtra(Intent.EXTRA_UID, app.getApplicationInfo().uid);
		List<FeatureGroup> addedGroups = process(added);
		FeatureGroup addedInfo = group(addedGroups, "PACKAGE_ADDED");
		assertEquals("com.android.vending", feature(addedInfo, "INSTALLER").getValue());
		assertEquals(cat, feature(addedInfo, "PACKAGE_NAME").getCategory().getId());
		List<FeatureGroup> changed = process(new Intent("android.intent.action.PACKAGE_CHANGED",
				Uri.parse("package:" + app.getPackageName())).putExtra(Intent.EXTRA_UID, app.getApplicationInfo().uid));
		// PACKAGE_CHANGED produces as many groups as PACKAGE_ADDED, and its info group keeps the
		// id PACKAGE_ADDED.
		assertEquals(addedGroups.size(), changed.size());
		assertEquals(app.getPackageName(), feature(group(changed, "PACKAGE_ADDED"), "PACKAGE_NAME").getValue());

		// The removed package is not installed, so everything is derived from the package name in
		// the URI.
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
		FeatureGroup gone = process(removed).get(0);
		assertEquals("com.example.gone", gone.getValue());
		assertEquals("smartphone.android.app", gone.getFeatures().get(0).getCategory().getParent().getId());
		// the removal is filed under the category that the added app had
		assertEquals("smartphone.android.app:" + CryptoUtil.sha256("com.example.gone").substring(0, 8),
				gone.getFeatures().get(0).getCategory().getId());
		// A removal that is part of a replacement yields no group.
		assertTrue(process(removed.putExtra(Intent.EXTRA_REPLACING, true)).isEmpty());
	}

	@Test
	public void storageMediaStates() {
		// The media URI appears in brackets after the action name in the value.
		FeatureGroup mounted = process(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard"))
				.putExtra("read-only", true)).get(0);
		assertEquals("MEDIA_MOUNTED(file:///mnt/sdcard)", mounted.getValue());
		assertEquals("smartphone.system.storage", mounted.getFeatures().get(0).getCategory().getId());
		// The first feature of an eject group holds the action name.
		assertEquals("MEDIA_EJECT", process(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/sdcard")))
				.get(0).getFeatures().get(0).getValue());
	}

	@Test
	public void gpsDistance() {
		FeatureGroup fg = process(new Intent(ACTION + "LOCATION_CHANGED").putExtra("GPS_LONGITUDE", 9.7)
				.putExtra("GPS_LATITUDE", 52.4).putExtra("GPS_DISTANCE", 12.5f)).get(0);
		// Value format: distance, then latitude and longitude in brackets.
		assertEquals("Distance 12.5 (52.4,9.7)", fg.getValue());
		assertEquals("12.5", feature(fg, "LOCATION_DISTANCE").getValue());
		assertEquals("smartphone.sensor.gps", feature(fg, "LOCATION_DISTANCE").getCategory().getId());
		// An action no matcher handles returns null instead of an empty list.
		assertNull(processor.processIntent(app, new Intent("unknown.action")));
	}
}
