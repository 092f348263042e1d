package de.welrivan.inform.trust.aus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;

import de.welrivan.inform.trust.aus.metadata.AppInfo;
import de.welrivan.inform.trust.aus.util.AppHelper;
import de.welrivan.inform.trust.aus.util.BaseInformation;
import de.welrivan.inform.trust.aus.util.DateUtil;
import de.welrivan.inform.trust.aus.util.Preferences;
import de.welrivan.inform.trust.aus.util.ProcessorHelper;

/**
 * The background service that feeds the collection: it forwards the system broadcasts that the
 * matchers handle to SensorService, sends the device's base information and the installed apps
 * once, and schedules the samplers and the upload.
 */
public class BroadcastService extends Service {

	private static final String ACTION_PREFIX = "de.welrivan.inform.trust.aus.processor.action.";
	private static final String TIMESTAMP = "de.welrivan.inform.trust.aus.TIMESTAMP";

	private BroadcastReceiver mReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceivers();

		Intent base = BaseInformation.getBaseInformation(this);
		base.putExtra(TIMESTAMP, DateUtil.getCurrentTimestampXsd());
		base.setClass(this, SensorService.class);
		startService(base);

		sendPackageInfo();
		scheduleAlarms();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * One receiver for every action the matchers handle but the app's own, with data filters for
	 * the broadcasts that carry data, and for the battery.
	 */
	private void registerReceivers() {
		IntentFilter plain = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		IntentFilter media = new IntentFilter();
		media.addDataScheme("file");
		IntentFilter packages = new IntentFilter();
		packages.addDataScheme("package");
		IntentFilter picture = new IntentFilter();
		try {
			picture.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}

		for (String action : ProcessorHelper.getDefaultIntentProcessor().getActions()) {
			if (action.startsWith(ACTION_PREFIX))
				continue;
			if (action.startsWith("android.intent.action.MEDIA_"))
				media.addAction(action);
			else if (action.startsWith("android.intent.action.PACKAGE_"))
				packages.addAction(action);
			else if (action.equals("com.android.camera.NEW_PICTURE"))
				picture.addAction(action);
			else
				plain.addAction(action);
		}

		mReceiver = new EventReceiver();
		registerReceiver(mReceiver, plain);
		registerReceiver(mReceiver, media);
		registerReceiver(mReceiver, packages);
		registerReceiver(mReceiver, picture);
	}

	/**
	 * One PACKAGE_INFO intent with the static facts of each installed app.
	 */
	private void sendPackageInfo() {
		String timestamp = DateUtil.getCurrentTimestampXsd();
		for (PackageInfo pi : getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
			AppInfo app = AppHelper.getAppInfo(this, pi);
			Intent intent = new Intent(ACTION_PREFIX + "PACKAGE_INFO");
			intent.putExtra(TIMESTAMP, timestamp);
			intent.putExtra("APP_NAME", app.name);
			intent.putExtra("APP_PACKAGE_NAME", app.packageName);
			intent.putExtra("APP_INSTALLED", app.installed);
			intent.putExtra("APP_INSTALLER", app.installer);
			intent.putExtra("APP_LAST_UPDATE", app.lastUpdate);
			intent.putExtra("APP_VERSION_NAME", app.versionName);
			intent.putExtra("APP_VERSION_CODE", app.versionCode);
			intent.putExtra("APP_MIN_SDK", app.minSdk);
			intent.putExtra("APP_USED_PERMISSIONS", app.usedPermissions);
			intent.putExtra("APP_REQUIRED_PERMISSIONS", app.reqPermissions);
			intent.setClass(this, SensorService.class);
			startService(intent);
		}
	}

	/**
	 * The samplers every fifteen minutes; the upload by the "update_interval" setting.
	 */
	private void scheduleAlarms() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Class<?>[] samplers = { CpuMemoryService.class, NetworkMonitorService.class, LocationService.class,
				WifiService.class };
		for (Class<?> sampler : samplers) {
			schedule(am, sampler, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
		}

		String interval = Preferences.getString(this, "update_interval", "Never");
		if (interval.equals("Every hour"))
			schedule(am, UploadAlarmService.class, AlarmManager.INTERVAL_HOUR);
		else if (interval.equals("Once a day"))
			schedule(am, UploadAlarmService.class, AlarmManager.INTERVAL_DAY);
		else
			am.cancel(PendingIntent.getService(this, 0, new Intent(this, UploadAlarmService.class), 0));
	}

	private void schedule(AlarmManager am, Class<?> service, long interval) {
		PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, service), 0);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
				interval, pi);
	}

	/**
	 * Starts SensorService with each broadcast it receives, stamped with the time of receipt; the
	 * battery goes on as BATTERY. Declared in the manifest for BOOT_COMPLETED, it starts this
	 * service and reports the boot.
	 */
	public static class EventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				context.startService(new Intent(context, BroadcastService.class));
				action = ACTION_PREFIX + "BOOT_COMPLETED";
			} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				action = ACTION_PREFIX + "BATTERY";
			}
			Intent forward = new Intent(action, intent.getData(), context, SensorService.class);
			forward.putExtras(intent);
			forward.putExtra(TIMESTAMP, DateUtil.getCurrentTimestampXsd());
			context.startService(forward);
		}
	}
}
