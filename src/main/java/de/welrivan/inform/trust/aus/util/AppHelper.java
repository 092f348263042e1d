package de.welrivan.inform.trust.aus.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.welrivan.inform.trust.aus.metadata.AppInfo;

public class AppHelper {

	/**
	 * The static facts of an installed app; pi must be read with GET_PERMISSIONS for the
	 * permissions to be filled.
	 */
	public static AppInfo getAppInfo(Context context, PackageInfo pi) {
		PackageManager pm = context.getPackageManager();
		AppInfo appInfo = new AppInfo();
		appInfo.name = pi.applicationInfo.loadLabel(pm).toString();
		appInfo.packageName = pi.packageName;
		appInfo.versionCode = pi.versionCode;
		appInfo.versionName = pi.versionName;
		appInfo.installer = pm.getInstallerPackageName(pi.packageName);
		appInfo.installed = pi.firstInstallTime;
		appInfo.lastUpdate = pi.lastUpdateTime;
		// ApplicationInfo.minSdkVersion exists from Android 7.0 (24) on; below it minSdk stays 0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			appInfo.minSdk = pi.applicationInfo.minSdkVersion;
		appInfo.reqPermissions = pi.permissions;
		appInfo.usedPermissions = pi.requestedPermissions;
		return appInfo;
	}
}
