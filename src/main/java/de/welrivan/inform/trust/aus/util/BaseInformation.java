package de.welrivan.inform.trust.aus.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.List;

/**
 * Gathers the device's base information.
 */
public class BaseInformation {

	private static final String BASE = "de.welrivan.inform.trust.aus.processor.action.BASE";

	/**
	 * The device id from the TelephonyManager, as its SHA-256 when hashed; "unknown" when the device
	 * gives none.
	 */
	public static String getIMEI(Context context, boolean hashed) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tm.getDeviceId();
		if (id == null)
			return "unknown";
		return hashed ? CryptoUtil.sha256(id) : id;
	}

	/**
	 * The BASE intent with every base extra that SystemMatcher reads and the platform offers.
	 */
	public static Intent getBaseInformation(Context context) {
		Intent intent = new Intent(BASE);
		ContentResolver cr = context.getContentResolver();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		intent.putExtra(BASE + "_ADB_ENABLED", Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) == 1);
		intent.putExtra(BASE + "_DATA_STORAGE_ENABLED", Settings.Global.getInt(cr, Settings.Global.DATA_ROAMING, 0) == 1);
		intent.putExtra(BASE + "_DISPLAY_BRIGHTNESS", Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
		intent.putExtra(BASE + "_DISPLAY_WIDTH", dm.widthPixels);
		intent.putExtra(BASE + "_DISPLAY_HEIGHT", dm.heightPixels);
		intent.putExtra(BASE + "_NON_MARKET_INSTALL",
				Settings.Secure.getInt(cr, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1);
		intent.putExtra(BASE + "_MODEL", Build.MODEL);
		intent.putExtra(BASE + "_FIRMWARE", Build.VERSION.RELEASE);
		intent.putExtra(BASE + "_KERNEL", System.getProperty("os.version"));
		intent.putExtra(BASE + "_BUILD", Build.DISPLAY);
		intent.putExtra(BASE + "_IMEI", getIMEI(context, true));
		intent.putExtra(BASE + "_IMSI", tm.getSubscriberId());
		intent.putExtra(BASE + "_PRODUCT", Build.PRODUCT);
		intent.putExtra(BASE + "_BASEBAND", Build.getRadioVersion());
		intent.putExtra(BASE + "_MANUFACTURER", Build.MANUFACTURER);
		intent.putExtra(BASE + "_WIFI_MAC", wm.getConnectionInfo().getMacAddress());
		putCount(intent, BASE + "_MEDIA_IMAGE_COUNT", cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		putCount(intent, BASE + "_MEDIA_VIDEO_COUNT", cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		putCount(intent, BASE + "_MEDIA_AUDIO_COUNT", cr, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null)
			intent.putExtra(BASE + "_PROCESS_COUNT", processes.size());
		intent.putExtra(BASE + "_SIM_STATE", tm.getSimState());
		intent.putExtra(BASE + "_PHONE_TYPE", tm.getPhoneType());

		putStorageSize(intent, "MEDIA_INTERNAL", Environment.getDataDirectory());
		putStorageSize(intent, "MEDIA_EXTERNAL", Environment.getExternalStorageDirectory());
		return intent;
	}

	/**
	 * Leaves the count out when the media store cannot be read.
	 */
	private static void putCount(Intent intent, String key, ContentResolver cr, Uri uri) {
		Cursor c = cr.query(uri, null, null, null, null);
		if (c != null) {
			intent.putExtra(key, c.getCount());
			c.close();
		}
	}

	/**
	 * Total and free bytes of the file system at dir, as prefix + "_SIZE" and "_FREE"; left out
	 * when dir is missing.
	 */
	private static void putStorageSize(Intent intent, String prefix, File dir) {
		if (dir == null || !dir.exists())
			return;
		StatFs stat = new StatFs(dir.getPath());
		String key = "de.welrivan.inform.trust.aus.processor.action." + prefix;
		intent.putExtra(key + "_SIZE", stat.getBlockCountLong() * stat.getBlockSizeLong());
		intent.putExtra(key + "_FREE", stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
	}
}
