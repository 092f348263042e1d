/*
 * Plain holder of public fields about one installed app: names, version, installer, install and
 * update times, minimum SDK, permissions, CPU and memory figures.
 */
package de.welrivan.inform.trust.aus.metadata;

import android.content.pm.PermissionInfo;

public class AppInfo {
	
	public String name;
	public String packageName;
	public int versionCode;
	public String versionName;
	public String installer;
	public long installed;
	public long lastUpdate;
	public int minSdk;
	public PermissionInfo[] reqPermissions;
	public String[] usedPermissions;
	public float cpuUsage;
	public int memory;
	
	
}
