/*
 * Starts each sampling service the way its alarm would, with create followed by startCommand, and
 * checks the intents it sends on to SensorService. nextSensorIntent runs pending main-looper work
 * first, then takes the next started service and asserts it targets SensorService; null means
 * nothing more was sent. setUp makes AsyncTasks run inline, so a round has finished when
 * startCommand returns, except in the active-scan test, which uses a real background thread. Two
 * shadows supply what Robolectric lacks: a LocationManager that accepts GpsStatus listeners and an
 * ActivityManager with per-process memory info. TrafficStats counters are static and are reset
 * after each test.
 */
package de.welrivan.inform.trust.aus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.os.Debug;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;

import de.welrivan.inform.trust.aus.service.BroadcastService;
import de.welrivan.inform.trust.aus.service.CpuMemoryService;
import de.welrivan.inform.trust.aus.service.LocationService;
import de.welrivan.inform.trust.aus.service.NetworkMonitorService;
import de.welrivan.inform.trust.aus.service.SensorService;
import de.welrivan.inform.trust.aus.service.WifiService;
import de.welrivan.inform.trust.aus.util.Preferences;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The samplers, each started as its alarm starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SamplerTest {

	/**
	 * Prefix of the actions the samplers send; tests compare against it plus the action name.
	 */
	private static final String ACTION = "de.welrivan.inform.trust.aus.processor.action.";

	/**
	 * Stands in for the platform, which accepts a GpsStatus listener from an app of this target;
	 * Robolectric's own shadow refuses it on every SDK above 30.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusLocationManager extends ShadowLocationManager {
		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Accepts the listener without keeping it, so no GPS status events are ever delivered
			// to it.
			return true;
		}
	}

	/**
	 * Stands in for the platform's per-process memory report, which Robolectric does not give.
	 */
	@Implements(ActivityManager.class)
	public static class ProcessMemoryActivityManager extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// One empty MemoryInfo per pid, so the result has the same length as the pids it was
			// asked for.
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
			}
			return infos;
		}
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
		// AsyncTasks run synchronously on the calling thread, so a sampling round is complete once
		// startCommand returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// The shadow traffic counters are static and would carry into the next test otherwise.
		ShadowTrafficStats.restoreDefaults();
	}

	private Intent nextSensorIntent() {
		// Runs work posted to the main looper before looking at the started services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null)
			assertEquals(SensorService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	@Config(shadows = ProcessMemoryActivityManager.class)
	public void cpuMemoryServiceSendsMemoryLoadAndBusyApps() throws Exception {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 1024;
		info.threshold = 512;
		// The load intent should echo these two figures as its memory extras.
		shadowOf(am).setMemoryInfo(info);
		// this JVM stands for a running app, kept busy while it is sampled
		ActivityManager.RunningAppProcessInfo busy = new ActivityManager.RunningAppProcessInfo(
				"com.example.busy", (int) ProcessHandle.current().pid(), null);
		shadowOf(am).setProcesses(Arrays.asList(busy));
		AtomicBoolean stop = new AtomicBoolean();
		// Busy-waits until stop is set, keeping one core fully loaded during the sampling round.
		Thread spinner = new Thread(() -> {
			while (!stop.get()) {
			}
		});
		spinner.start();
		// One sampling round runs while the spinner is still busy; it is stopped only after
		// startCommand returns.
		Robolectric.buildService(CpuMemoryService.class).create().startCommand(0, 1);
		stop.set(true);
		spinner.join();

		Intent load = null;
		Intent sample = null;
		// Drains every sent intent, keeping the memory-and-load one and the per-package one.
		for (Intent i; (i = nextSensorIntent()) != null;) {
			if (i.getAction().equals(ACTION + "ACTION_MEMORY_AND_LOAD_INFO"))
				load = i;
			else if (i.getAction().equals(ACTION + "PACKAGE_INFO"))
				sample = i;
		}
		assertEquals(1024, load.getLongExtra(CpuMemoryService.MEMORY_AVAILABLE, -1));
		assertEquals(512, load.getLongExtra(CpuMemoryService.MEMORY_TRESHOLD, -1));
		assertNotNull(load.getStringExtra("de.welrivan.inform.trust.aus.TIMESTAMP"));
		assertEquals("com.example.busy", sample.getStringExtra("APP_PACKAGE_NAME"));
		assertTrue(sample.getFloatExtra("APP_CPU_USAGE", 0) > 0);
		// the device load is the busy share of all ticks in percent: one busy core of all of them
		float cpu = load.getFloatExtra(CpuMemoryService.CPU_LOAD, -1);
		// One busy core out of N is about 100/N percent; 90/N leaves slack, e.g. with 4 cores the
		// load must be at least 22.5.
		assertTrue("" + cpu, cpu >= 90f / Runtime.getRuntime().availableProcessors() && cpu <= 100);
	}

	@Test
	public void networkMonitorSendsTrafficSinceTheLastSample() {
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setTotalRxBytes(5000);
		ServiceController<NetworkMonitorService> service = Robolectric.buildService(NetworkMonitorService.class).create();
		service.startCommand(0, 1);
		Intent first = nextSensorIntent();
		assertEquals(ACTION + "NETWORK_TRAFFIC", first.getAction());
		// The first round has no earlier sample and sends 0 as its previous timestamp.
		assertEquals(0, first.getLongExtra(NetworkMonitorService.PREVIOUS_MEASURE_TIMESTAMP, -1));

		ShadowTrafficStats.setMobileRxBytes(1500);
		ShadowTrafficStats.setTotalRxBytes(7000);
		service.startCommand(0, 2);
		Intent second = nextSensorIntent();
		assertTrue(second.getLongExtra(NetworkMonitorService.PREVIOUS_MEASURE_TIMESTAMP, 0) > 0);
		// Mobile receive is the change since the last round: 1500 - 1000 = 500.
		assertEquals(500, second.getLongExtra(NetworkMonitorService.RX_3G, -1));
		// Other receive is the total change minus the mobile change: (7000 - 5000) - 500 = 1500.
		assertEquals(1500, second.getLongExtra(NetworkMonitorService.RX_OTHER, -1));
	}

	@Test
	@Config(shadows = GpsStatusLocationManager.class)
	public void locationServiceSendsLastKnownLocation() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(52.37);
		here.setLongitude(9.73);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		// With this setting the service takes a wake lock for its round, checked at the end.
		Preferences.getEditor(app).putBoolean("wakelock_gps", true).commit();
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		service.startCommand(0, 1);

		Intent location = nextSensorIntent();
		assertEquals(ACTION + "LOCATION_CHANGED", location.getAction());
		assertEquals(9.73, location.getDoubleExtra(LocationService.GPS_LONGITUDE, 0), 0);
		// an unchanged position is not sent again
		service.startCommand(0, 2);
		assertNull(nextSensorIntent());
		// the wake lock is let go when the round ends, though nothing was sent
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	@Config(shadows = GpsStatusLocationManager.class)
	public void locationServiceActiveScanSendsNewGsmCell() throws Exception {
		// Turns on the active scan, which listens for cell changes instead of only reading the
		// last location.
		Preferences.getEditor(app).putBoolean("active_scan_gps", true).commit();
		ExecutorService background = Executors.newSingleThreadExecutor();
		// A real background thread, so the scan can wait while the main looper is idled here.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// the scan starts listening to cell changes from the main thread
		for (int i = 0; i < 100 && shadowOf(tm).getListener() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(7, 42);
		// Setting the cell location notifies the registered listener, which sends the change on.
		shadowOf(tm).setCellLocation(cell);
		Intent changed = nextSensorIntent();
		assertEquals(ACTION + "GSM_CELLID_CHANGED", changed.getAction());
		assertEquals(42, changed.getIntExtra(LocationService.CELL_GSM_ID, -1));
		// The new cell id is also stored in the preferences under cellid_gsm.
		assertEquals(42, Preferences.getPreferences(app).getInt("cellid_gsm", 0));

		// Waits for the scan task to end so it cannot run on into the next test.
		background.shutdown();
		assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiServiceStartsAScanWhenWifiIsOn() {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -40, 2412)));
		Robolectric.buildService(BroadcastService.class).create();
		wm.setWifiEnabled(false);
		// The services started while BroadcastService was created are cleared, so only what
		// WifiService causes is seen.
		shadowOf(app).clearStartedServices();

		Robolectric.buildService(WifiService.class).create().startCommand(0, 1);
		// With Wi-Fi off no scan is started and nothing reaches SensorService.
		assertNull(nextSensorIntent());

		wm.setWifiEnabled(true);
		Robolectric.buildService(WifiService.class).create().startCommand(0, 1);
		// With Wi-Fi on, the scan's results broadcast ends up at SensorService with the
		// scan-results action.
		assertEquals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, nextSensorIntent().getAction());
	}
}
