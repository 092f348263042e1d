package de.welrivan.inform.trust.aus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import de.welrivan.inform.trust.aus.service.BroadcastService;
import de.welrivan.inform.trust.aus.service.CollectService;
import de.welrivan.inform.trust.aus.service.CpuMemoryService;
import de.welrivan.inform.trust.aus.service.LocationService;
import de.welrivan.inform.trust.aus.service.NetworkMonitorService;
import de.welrivan.inform.trust.aus.service.SensorService;
import de.welrivan.inform.trust.aus.service.UploadAlarmService;
import de.welrivan.inform.trust.aus.service.UploadService;
import de.welrivan.inform.trust.aus.service.WifiService;
import de.welrivan.inform.trust.aus.util.ProcessorHelper;
import de.welrivan.inform.trust.aus.util.Preferences;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastServiceTest {

	private static final String ACTION = "de.welrivan.inform.trust.aus.processor.action.";
	private static final String TIMESTAMP = "de.welrivan.inform.trust.aus.TIMESTAMP";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
	}

	private ServiceController<BroadcastService> startService() {
		ServiceController<BroadcastService> controller = Robolectric.buildService(BroadcastService.class).create();
		shadowOf(app).clearStartedServices();
		return controller;
	}

	/** Sends the broadcast and returns what was started with it. */
	private Intent forward(Intent broadcast) {
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void creationSendsBaseInformationAndEachInstalledApp() {
		Robolectric.buildService(BroadcastService.class).create();
		List<String> actions = new ArrayList<String>();
		List<String> packages = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			assertEquals(SensorService.class.getName(), i.getComponent().getClassName());
			assertNotNull(i.getStringExtra(TIMESTAMP));
			actions.add(i.getAction());
			if (i.hasExtra("APP_PACKAGE_NAME")) {
				packages.add(i.getStringExtra("APP_PACKAGE_NAME"));
				assertTrue(i.hasExtra("APP_VERSION_CODE"));
			}
		}
		assertEquals(ACTION + "BASE", actions.get(0));
		assertTrue(actions.contains(ACTION + "PACKAGE_INFO"));
		assertTrue(packages.contains(app.getPackageName()));
	}

	@Test
	public void receiverForwardsBroadcastsWithTimestampUntilDestroyed() {
		ServiceController<BroadcastService> controller = startService();

		Intent screen = forward(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(SensorService.class.getName(), screen.getComponent().getClassName());
		assertEquals(Intent.ACTION_SCREEN_OFF, screen.getAction());
		assertNotNull(screen.getStringExtra(TIMESTAMP));

		Intent battery = forward(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
		assertEquals(ACTION + "BATTERY", battery.getAction());
		assertEquals(45, battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));

		Intent pkg = forward(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
		assertEquals(Uri.parse("package:com.example.app"), pkg.getData());
		Intent media = forward(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, media.getAction());
		Intent picture = forward(new Intent("com.android.camera.NEW_PICTURE")
				.setDataAndType(Uri.parse("content://media/external/images/media/1"), "image/jpeg"));
		assertEquals("com.android.camera.NEW_PICTURE", picture.getAction());
		assertNotNull(ProcessorHelper.getDefaultIntentProcessor().processIntent(app, picture).get(0));

		// the app's own actions come from its services, not from broadcasts
		assertNull(forward(new Intent(ACTION + "BASE")));
		controller.destroy();
		assertNull(forward(new Intent(Intent.ACTION_SCREEN_ON)));
	}

	@Test
	public void bootStartsTheServiceAndReportsTheBoot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(BroadcastService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(ACTION + "BOOT_COMPLETED", boot.getAction());
		assertEquals("SYSTEM_BOOT", ProcessorHelper.getDefaultIntentProcessor().processIntent(app, boot).get(0).getId());
	}

	@Test
	public void samplersAreScheduledAndTheUploadOnlyByItsSetting() {
		startService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<String> scheduled = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
			scheduled.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		}
		assertEquals(4, scheduled.size());
		assertTrue(scheduled.contains(CpuMemoryService.class.getName()));
		assertTrue(scheduled.contains(NetworkMonitorService.class.getName()));
		assertTrue(scheduled.contains(LocationService.class.getName()));
		assertTrue(scheduled.contains(WifiService.class.getName()));

		Preferences.getEditor(app).putString("update_interval", "Once a day").commit();
		startService();
		ShadowAlarmManager.ScheduledAlarm upload = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
					.equals(UploadAlarmService.class.getName()))
				upload = alarm;
		}
		assertEquals(AlarmManager.INTERVAL_DAY, upload.getIntervalMs());

		// switched back to "Never", the daily upload alarm is gone
		Preferences.getEditor(app).putString("update_interval", "Never").commit();
		startService();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			assertTrue(!shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
					.equals(UploadAlarmService.class.getName()));
		}
		assertEquals(4, alarms.getScheduledAlarms().size());
	}

	@Test
	public void servicesFromOtherVersionsStartAndLetGoWhenDestroyed() {
		// the system creates a declared service through its constructor without arguments
		Robolectric.buildService(CollectService.class).create().startCommand(0, 1).destroy();

		ServiceController<UploadService> upload = Robolectric.buildService(UploadService.class).create();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		upload.destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
