package de.welrivan.inform.trust.aus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.service.BroadcastService;
import de.welrivan.inform.trust.aus.service.DispatcherService;
import de.welrivan.inform.trust.aus.service.SensorService;
import de.welrivan.inform.trust.aus.service.StorageService;
import de.welrivan.inform.trust.aus.storage.BaseDataSource;
import de.welrivan.inform.trust.aus.storage.LogDataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * A system broadcast through BroadcastService, SensorService, DispatcherService and StorageService
 * into the store, the log and the counter. The dispatcher drains every 30 s and the store flushes
 * every minute, so this takes about a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {

	private Application app;
	private boolean updated;

	private <T extends Service> T bindable(Class<T> service) {
		T created = Robolectric.buildService(service).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), created.onBind(null));
		return created;
	}

	@Test
	public void screenOffEndsUpInStoreLogAndCounter() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updated = true;
			}
		}, new IntentFilter("de.welrivan.inform.trust.aus.processor.action.UPDATE"));

		StorageService storage = bindable(StorageService.class);
		DispatcherService dispatcher = bindable(DispatcherService.class);
		ServiceController<SensorService> sensor = Robolectric.buildService(SensorService.class).create();
		Robolectric.buildService(BroadcastService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		sensor.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

		for (int i = 0; i < 900 && !updated; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(updated);
		List<FeatureGroup> log = new LogDataSource(app).getAllFeatureGroups();
		assertEquals("SCREEN", log.get(0).getId());
		assertEquals("OFF", log.get(0).getValue());
		assertEquals(1, new BaseDataSource(app).getCount());
		assertFalse(((StorageService.StorageBinder) storage.onBind(null)).isEmpty());

		// destroyed, the dispatcher hands on what is queued and ends its thread, and the store
		// writes what is still queued
		Field looper = DispatcherService.class.getDeclaredField("looper");
		looper.setAccessible(true);
		Thread dispatch = (Thread) looper.get(dispatcher);
		((DispatcherService.DispatchBinder) dispatcher.onBind(null)).addIntentToQueue(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
				.putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
		dispatcher.onDestroy();
		dispatch.join(5000);
		assertFalse(dispatch.isAlive());
		storage.onDestroy();
		List<String> ids = UploadTest.featureIds(Files.readAllBytes(new File(app.getFilesDir(), "features.db4o").toPath()));
		assertTrue(ids.toString(), ids.contains("RINGMODE"));
	}
}
