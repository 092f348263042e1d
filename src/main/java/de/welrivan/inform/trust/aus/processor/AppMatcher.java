/*
 * Turns package intents into FeatureGroup lists. processIntent branches on the action. The custom
 * PACKAGE_INFO action carries either load figures or app details as extras. PACKAGE_ADDED and
 * PACKAGE_CHANGED are resolved through PackageManager by UID, and package removal yields one
 * REMOVED group. Each app is keyed by a category id made of "smartphone.android.app:" plus the
 * first eight characters of the CryptoUtil.sha256 string of its package name, so groups from
 * different actions for one app share that id. Within one call all features share a single
 * parameter Set holding only the timestamp context parameter.
 */
package de.welrivan.inform.trust.aus.processor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Parcelable;

import de.welrivan.inform.trust.aus.metadata.AppInfo;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.util.AppHelper;
import de.welrivan.inform.trust.aus.util.CategoryHelper;
import de.welrivan.inform.trust.aus.util.ContextParameterHelper;
import de.welrivan.inform.trust.aus.util.CryptoUtil;
import de.welrivan.inform.trust.aus.util.DateUtil;
import de.fhhannover.inform.trust.Category;
import de.fhhannover.inform.trust.ContextParameter;
import de.fhhannover.inform.trust.Feature;
import de.fhhannover.inform.trust.FeatureType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * getActions returns exactly the five action strings that processIntent tests for.
 */
public class AppMatcher implements IIntentMatcher {

	/**
	 * The result is never null: it is an empty list when the action matches no branch or a branch
	 * filters the intent out. In both install paths the permission groups are added before the
	 * app's main group, so the main group comes last for each app.
	 */
	public List<FeatureGroup> processIntent(Context context, Intent intent) {
		List<FeatureGroup> groups = new ArrayList<FeatureGroup>();
		String action = intent.getAction();

		// Read once and reused unchanged as the date of every group and inside the timestamp
		// context parameter.
		String date = intent.getStringExtra("de.welrivan.inform.trust.aus.TIMESTAMP");

		if (action.equals("de.welrivan.inform.trust.aus.processor.action.PACKAGE_INFO")) {
			float cpu_usage = intent.getExtras().getFloat(
					"APP_CPU_USAGE");
			int memory = intent.getExtras().getInt("APP_MEMORY");
			String packageName = intent.getExtras().getString(
					"APP_PACKAGE_NAME");
			// Only eight characters of the hash enter the id, so the id has a fixed length
			// whatever the package name, and the same package always yields the same id.
			String pname = CryptoUtil.sha256(packageName).substring(0, 8);

			String groupStr = "smartphone.android.app:" + pname;

			// In a load report the group value holds both figures. For example, cpu_usage 0.5 and
			// memory 0 give the value "0.5 0 (com.example.app)", but only a CPU_LOAD feature is
			// added below.
			FeatureGroup fc = new FeatureGroup("CPU_LOAD | MEMORY");
			fc.setDate(date);
			fc.setValue(cpu_usage + " " + memory + " (" + packageName + ")");

			Category cat = new Category(groupStr);
			Set<ContextParameter> params = new HashSet<ContextParameter>();
			params.add(ContextParameterHelper.getTimeStamp(date));

			// A positive CPU or memory figure marks a load report. When both are zero or absent
			// (Bundle getters give 0 for missing keys), the intent is read as a full app
			// description instead, so a zero load sample is never reported as load.
			if (cpu_usage > 0 || memory > 0) {
				if (cpu_usage > 0) {
					Feature f1 = new Feature("CPU_LOAD", "" + cpu_usage,
							new FeatureType(2), cat, params);
					fc.addFeature(f1);
				}
				if (memory > 0) {
					Feature f2 = new Feature("MEMORY", "" + memory,
							new FeatureType(1), cat, params);
					fc.addFeature(f2);
				}
				groups.add(fc);
			} else {
				String name = intent.getExtras().getString(
						"APP_NAME");
				long installed = intent.getExtras().getLong(
						"APP_INSTALLED");
				String installer = intent.getExtras().getString(
						"APP_INSTALLER");
				// A missing installer extra is stored as the literal "UNKNOWN", so the INSTALLER
				// feature here always has a non-null value.
				if (installer == null)
					installer = "UNKNOWN";
				long lastUpdate = intent.getExtras().getLong(
						"APP_LAST_UPDATE");
				String versionName = intent.getExtras().getString(
						"APP_VERSION_NAME");
				int versionCode = intent.getExtras().getInt(
						"APP_VERSION_CODE");
				int minSdk = intent.getExtras().getInt(
						"APP_MIN_SDK");

				String[] usedPermissions = intent.getExtras()
						.getStringArray("APP_USED_PERMISSIONS");
				// Required permissions arrive as a Parcelable array and are narrowed to
				// PermissionInfo by getPermissionInfo. Used permissions arrive as plain name
				// strings.
				Parcelable[] parcelables = intent
						.getParcelableArrayExtra("APP_REQUIRED_PERMISSIONS");
				PermissionInfo[] reqPermissions = getPermissionInfo(parcelables);

				FeatureGroup fc1 = new FeatureGroup("Infos about app " + name);
				fc1.setDate(date);
				fc1.setValue(packageName);

				// All eight descriptive features hang on the unparented app category built above
				// and share the timestamp parameters.
				Feature f1 = new Feature("NAME", name, new FeatureType(
						2), cat, params);
				Feature f2 = new Feature("PACKAGE_NAME", packageName,
						new FeatureType(2), cat, params);
				Feature f3 = new Feature("INSTALLED",
						DateUtil.getTimestampXsd(installed), new FeatureType(
								2), cat, params);
				Feature f4 = new Feature("LAST_UPDATE",
						DateUtil.getTimestampXsd(lastUpdate), new FeatureType(
								2), cat, params);
				Feature f5 = new Feature("VERSION_NAME", versionName,
						new FeatureType(2), cat, params);
				Feature f6 = new Feature("VERSION_CODE",
						String.valueOf(versionCode), new FeatureType(
								2), cat, params);
				Feature f7 = new Feature("MIN_SDK", String.valueOf(minSdk),
						new FeatureType(1), cat, params);
				Feature f8 = new Feature("INSTALLER", installer,
						new FeatureType(2), cat, params);

				fc1.addFeatures(f1, f2, f3, f4, f5, f6, f7, f8);

				// Each required permission becomes its own group. Its category id is the app id
				// plus ".permission:" plus eight hash characters of the permission name, and the
				// group carries the name and the numeric protectionLevel as text.
				if (reqPermissions != null && reqPermissions.length > 0) {
					for (PermissionInfo peminfo : reqPermissions) {
						String newCat = groupStr
								+ ".permission:"
								+ CryptoUtil.sha256(peminfo.name).substring(0,
										8);

						FeatureGroup fcg = new FeatureGroup(
								"PERMISSION_REQUIRED");
						fcg.setDate(date);
						fcg.setValue(peminfo.name + " for " + name);
						Category catP = CategoryHelper.createCategoryWithSub(
								newCat, true);

						Feature fp1 = new Feature("PERMISSION_REQUIRED",
								peminfo.name,
								new FeatureType(2), catP,
								params);
						fcg.addFeature(fp1);

						Feature fp2 = new Feature("PROTECTION_LEVEL", ""
								+ peminfo.protectionLevel, new FeatureType(
								2), catP, params);
						fcg.addFeature(fp2);
						groups.add(fcg);
					}
				}

				// Requested permissions use the same id scheme as required ones. A permission that
				// is both required and requested therefore maps to the same category id in two
				// groups, one of each kind.
				if (usedPermissions != null && usedPermissions.length > 0) {
					for (String s : usedPermissions) {
						String newCat = groupStr
								+ ".permission:"
								+ CryptoUtil.sha256(s).substring(0, 8);

						FeatureGroup fcg = new FeatureGroup(
								"PERMISSION_REQUESTED");
						fcg.setDate(date);
						fcg.setValue(s + " for " + name);
						Category catP = CategoryHelper.createCategoryWithSub(
								newCat, true);

						Feature fp1 = new Feature("PERMISSION_REQUESTED", s,
								new FeatureType(2), catP,
								params);
						fcg.addFeature(fp1);

						groups.add(fcg);
					}

				}

				// The app's main group is added only after all of its permission groups.
				groups.add(fc1);
			}

		} else if (action.equals("android.intent.action.PACKAGE_ADDED")
				|| action.equals("android.intent.action.PACKAGE_CHANGED")) {
			// -1 is the default when EXTRA_UID is absent, and the branch then adds nothing.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
			boolean replacing = intent.getBooleanExtra(
					Intent.EXTRA_REPLACING, false);
			if (uid != -1) {
				// Check now uid
				String[] apps = context.getPackageManager()
						.getPackagesForUid(uid);

				// A UID can be shared by several packages. Each one gets its own full set of
				// groups. A UID whose packages are already gone gives null and no groups.
				if (apps != null)
				for (String packageName : apps) {
					try {
						PackageInfo pi = context.getPackageManager()
								.getPackageInfo(packageName,
										PackageManager.GET_PERMISSIONS);
						// Every field below comes from the AppInfo that AppHelper builds from the
						// PackageInfo fetched with GET_PERMISSIONS, not from intent extras.
						AppInfo appInfo = AppHelper.getAppInfo(context, pi);

						String name = CryptoUtil
								.sha256(appInfo.packageName).substring(0, 8);

						// The installer comes from PackageManager, as Android's broadcast carries
						// none. It is null when PackageManager knows none, and no "UNKNOWN"
						// substitution happens here.
						String installer = appInfo.installer;

						String groupStr = "smartphone.android.app:"
								+ name;

						// EXTRA_REPLACING marks an update of an installed app, reported as
						// PACKAGE_REPLACED. Otherwise both added and changed actions are titled
						// PACKAGE_ADDED.
						String val = "PACKAGE_ADDED";
						if (replacing)
							val = "PACKAGE_REPLACED";
						FeatureGroup fc = new FeatureGroup(val);
						fc.setDate(date);
						fc.setValue(appInfo.name);

						// Unlike the PACKAGE_INFO path, the app category here comes from
						// CategoryHelper.createCategoryWithSub.
						Category cat = CategoryHelper.createCategoryWithSub(
								groupStr, true);
						Set<ContextParameter> params = new HashSet<ContextParameter>();
						params.add(ContextParameterHelper.getTimeStamp(date));

						Feature f1 = new Feature("NAME", appInfo.name,
								new FeatureType(2), cat,
								params);
						Feature f2 = new Feature("PACKAGE_NAME",
								appInfo.packageName, new FeatureType(
										2), cat, params);
						Feature f3 = new Feature("INSTALLED",
								DateUtil.getTimestampXsd(appInfo.installed),
								new FeatureType(2), cat,
								params);
						Feature f4 = new Feature("LAST_UPDATE",
								DateUtil.getTimestampXsd(appInfo.lastUpdate),
								new FeatureType(2), cat,
								params);
						Feature f5 = new Feature("VERSION_NAME",
								appInfo.versionName, new FeatureType(
										2), cat, params);
						Feature f6 = new Feature("VERSION_CODE",
								String.valueOf(appInfo.versionCode),
								new FeatureType(1), cat,
								params);
						Feature f7 = new Feature("MIN_SDK",
								String.valueOf(appInfo.minSdk), new FeatureType(
										1), cat, params);
						Feature f8 = new Feature("INSTALLER", installer,
								new FeatureType(2), cat,
								params);
						Feature f9 = new Feature("REPLACED", "" + replacing,
								new FeatureType(0), cat,
								params);

						fc.addFeatures(f1, f2, f3, f4, f5, f6, f7, f8, f9);

						// The ".permission" child is linked both ways to the app category, through
						// setParent and addSubCategory. The permission ids below are built from
						// its id plus ":" plus eight hash characters of the permission name.
						Category catPem = new Category(groupStr
								+ ".permission");
						catPem.setParent(cat);
						cat.addSubCategory(catPem);

						if (appInfo.reqPermissions != null
								&& appInfo.reqPermissions.length > 0) {
							for (PermissionInfo peminfo : appInfo.reqPermissions) {
								String newCat = catPem.getId()
										+ ":"
										+ CryptoUtil
												.sha256(peminfo.name)
												.substring(0, 8);

								FeatureGroup fcg = new FeatureGroup(
										"PERMISSION_REQUIRED");
								fcg.setDate(date);
								fcg.setValue(peminfo.name + " for " + appInfo.name);
								Category catP = CategoryHelper
										.createCategoryWithSub(newCat, true);

								Feature fp1 = new Feature(
										"PERMISSION_REQUIRED",
										peminfo.name, new FeatureType(
												2), catP,
										params);
								fcg.addFeature(fp1);

								Feature fp2 = new Feature("PROTECTION_LEVEL",
										peminfo.protectionLevel + "",
										new FeatureType(2),
										catP, params);
								fcg.addFeature(fp2);
								groups.add(fcg);

							}
						}

						if (appInfo.usedPermissions != null
								&& appInfo.usedPermissions.length > 0) {
							for (String s : appInfo.usedPermissions) {

								String newCat = catPem.getId()
										+ ":"
										+ CryptoUtil.sha256(s).substring(0, 8);

								FeatureGroup fcg = new FeatureGroup(
										"PERMISSION_REQUESTED");
								fcg.setDate(date);
								fcg.setValue(s + " for " + appInfo.name);

								Category catP = CategoryHelper
										.createCategoryWithSub(newCat, true);

								Feature fp1 = new Feature(
										"PERMISSION_REQUESTED", s,
										new FeatureType(2),
										catP, params);
								fcg.addFeature(fp1);

								groups.add(fcg);

							}

						}

						groups.add(fc);

					} catch (PackageManager.NameNotFoundException e) {
						// A package can vanish between the UID lookup and getPackageInfo. The
						// exception is printed, the groups already added stay, and the loop moves
						// on to the next package.
						e.printStackTrace();
					}

				}

			}
		}

		// This is a separate if rather than an else-if, but the action strings are distinct, so at
		// most one block runs per intent.
		if (action.equals("android.intent.action.PACKAGE_FULLY_REMOVED")
				|| action.equals("android.intent.action.PACKAGE_REMOVED")) {
			// uninstalled
			boolean replacing = intent.getBooleanExtra(
					Intent.EXTRA_REPLACING, false);
			// During an update Android sends the removal with EXTRA_REPLACING set, then
			// PACKAGE_ADDED, which the branch above reports as PACKAGE_REPLACED. Only true
			// uninstalls are recorded here.
			if (!replacing) {
				// Package broadcasts carry a package:<name> data URI, so the scheme-specific part
				// is the package name, and the hash equals the one used when the app was added.
				String name = CryptoUtil.sha256(
						intent.getData().getSchemeSpecificPart()).substring(0,
						8);

				// The group title is the raw action, so PACKAGE_REMOVED and PACKAGE_FULLY_REMOVED
				// groups stay distinguishable.
				FeatureGroup fc = new FeatureGroup(intent.getAction());
				fc.setDate(date);
				fc.setValue(intent.getData().getSchemeSpecificPart());
				
				Category top = CategoryHelper.createCategoryWithSub("smartphone.android.app", true);
				// The child id is "smartphone.android.app:" plus the hash, as when the app was added.
				// The "smartphone.android.app" category is attached as its parent.
				Category cat = new Category("smartphone.android.app:" + name);
				cat.setParent(top);
				top.addSubCategory(cat);
				
				Set<ContextParameter> params = new HashSet<ContextParameter>();
				params.add(ContextParameterHelper.getTimeStamp(date));

				Feature f = new Feature("REMOVED", "true", new FeatureType(
						2), cat, params);

				fc.addFeature(f);

				groups.add(fc);
			}
		}

		return groups;
	}

	public List<String> getActions() {
		List<String> actions = new ArrayList<String>();
		actions.add("de.welrivan.inform.trust.aus.processor.action.PACKAGE_INFO");
		actions.add("android.intent.action.PACKAGE_ADDED");
		actions.add("android.intent.action.PACKAGE_CHANGED");
		actions.add("android.intent.action.PACKAGE_FULLY_REMOVED");
		actions.add("android.intent.action.PACKAGE_REMOVED");
		return actions;
	}

	/**
	 * Copies the input into a PermissionInfo array of the same length, index for index. A null
	 * input gives null, which processIntent treats like an empty permission list.
	 */
	private PermissionInfo[] getPermissionInfo(Parcelable[] parcelables) {
		PermissionInfo[] reqPermissions = null;
		if (parcelables != null) {
			reqPermissions = new PermissionInfo[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				if (parcelables[i] instanceof PermissionInfo)
					reqPermissions[i] = (PermissionInfo) parcelables[i];
			}
		}
		return reqPermissions;
	}
}
