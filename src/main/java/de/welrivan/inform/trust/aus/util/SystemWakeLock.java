package de.welrivan.inform.trust.aus.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class SystemWakeLock {

	/**
	 * A partial wake lock: the CPU keeps running while it is held.
	 */
	public static PowerManager.WakeLock getNewWakeLock(Context context, String tag) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
	}

	public static WifiManager.WifiLock getNewWifiWakeLock(Context context, String tag, int mode) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.createWifiLock(mode, tag);
	}
}
