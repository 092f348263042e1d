/*
 * Turns system broadcast intents into lists of FeatureGroup objects, each holding Feature values
 * that carry a category and a set with one timestamp context parameter. getActions names the
 * action strings this matcher answers to, and processIntent dispatches on the incoming action to
 * build the groups for it. The timestamp extra is read once per call and reused for every group
 * date and every feature's context parameter. The BASE action can produce up to two groups from
 * many optional extras, each other listed action yields exactly one group, and an unlisted action
 * yields an empty list.
 */
package de.welrivan.inform.trust.aus.processor;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.util.CategoryHelper;
import de.welrivan.inform.trust.aus.util.ContextParameterHelper;
import de.fhhannover.inform.trust.Category;
import de.fhhannover.inform.trust.ContextParameter;
import de.fhhannover.inform.trust.Feature;
import de.fhhannover.inform.trust.FeatureType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Has no fields and keeps no state between calls, so results depend only on the intent passed in
 * and one instance can handle any number of intents.
 */
public class SystemMatcher implements IIntentMatcher {

	@Override
	public List<String> getActions() {
		// A new list is built on every call, so a caller can change it without affecting later
		// calls; an action added here also needs a matching branch in processIntent, or intents
		// with it return an empty list.
		List<String> actions = new ArrayList<String>();
		actions.add("de.welrivan.inform.trust.aus.processor.action.BASE");
		/* System */
		actions.add("android.intent.action.SERVICE_STATE");
		actions.add(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		actions.add(AudioManager.RINGER_MODE_CHANGED_ACTION);
		actions.add(AudioManager.VIBRATE_SETTING_CHANGED_ACTION);
		actions.add(Intent.ACTION_USER_PRESENT);
		// This boot action is a processor-namespaced string, not the platform boot broadcast, so
		// only intents sent under this exact name reach the boot branch below.
		actions.add("de.welrivan.inform.trust.aus.processor.action.BOOT_COMPLETED");
		actions.add(Intent.ACTION_SCREEN_ON);
		actions.add(Intent.ACTION_SCREEN_OFF);
		actions.add(Intent.ACTION_UMS_CONNECTED);
		actions.add(Intent.ACTION_UMS_DISCONNECTED);

		// Camera broadcast name given as a literal string rather than a platform constant; the
		// picture branch compares against the same literal.
		actions.add("com.android.camera.NEW_PICTURE");
		actions.add("de.welrivan.inform.trust.aus.processor.action.ACTION_MEMORY_AND_LOAD_INFO");

		return actions;
	}

	@Override
	public List<FeatureGroup> processIntent(Context context, Intent intent) {

		// The intent must carry an action, because every branch calls equals on it.
		String action = intent.getAction();

		// Stays empty when the action matches no branch, or when BASE carries none of the
		// recognised extras.
		List<FeatureGroup> groups = new ArrayList<FeatureGroup>();

		// May be null when the extra is absent; the value is passed unchanged into setDate, the
		// timestamp parameter and, for boot and picture, into the group's value text.
		String date = intent.getStringExtra("de.welrivan.inform.trust.aus.TIMESTAMP");

		// A standalone if rather than part of the else-if chain below; since an action equals only
		// one string, at most one branch still runs per call.
		if (action.equals("de.welrivan.inform.trust.aus.processor.action.BASE")) {
			// The same set instance is handed to every feature built in this branch, in both
			// groups.
			Set<ContextParameter> params = new HashSet<ContextParameter>();

			ContextParameter cpx = ContextParameterHelper
					.getTimeStamp(date);
			params.add(cpx);

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system", true);

			// Two groups are filled in parallel: fc takes the general device features under the
			// system category, fc_storage takes the storage sizes under its own storage category.
			FeatureGroup fc = new FeatureGroup("BASE_INFORMATION");
			fc.setDate(date);
			
			

			Category storageCat = CategoryHelper.createCategoryWithSub(
					"smartphone.system.storage", true);
			
			FeatureGroup fc_storage = new FeatureGroup("STORAGE_INFORMATION");
			fc_storage.setDate(date);
					
			/* base */
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_ADB_ENABLED")) {
				boolean val_adb = intent
						.getBooleanExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_ADB_ENABLED",
								false);
				// The boolean is stored as text, so true becomes "true".
				fc.addFeature(new Feature("ADB_ENABLED", ""
						+ val_adb, new FeatureType(0), cat,
						params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_DATA_STORAGE_ENABLED")) {
				// The extra is read under the DATA_STORAGE_ENABLED key but stored under the
				// feature name DATA_ROAMING_ENABLED, which is the name consumers of the group see.
				boolean val_data_roaming = intent
						.getBooleanExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_DATA_STORAGE_ENABLED",
								false);
				fc.addFeature(new Feature("DATA_ROAMING_ENABLED", ""
						+ val_data_roaming, new FeatureType(0), cat,
						params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_DISPLAY_BRIGHTNESS")) {
				// The -1 default only surfaces when the key exists with a non-int value; the
				// number is stored as text, e.g. 128 becomes "128".
				int val = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_DISPLAY_BRIGHTNESS",
								-1);
				fc.addFeature(new Feature("DISPLAY_BRIGHTNESS", ""
						+ val, new FeatureType(1),
						cat, params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_DISPLAY_WIDTH")) {
				int val = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_DISPLAY_WIDTH",
								-1);
				fc.addFeature(new Feature("DISPLAY_WIDTH", ""
						+ val, new FeatureType(1),
						cat, params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_DISPLAY_HEIGHT")) {
				int val = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_DISPLAY_HEIGHT",
								-1);
				fc.addFeature(new Feature("DISPLAY_HEIGHT", ""
						+ val, new FeatureType(1),
						cat, params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_NON_MARKET_INSTALL")) {
				boolean val = intent
						.getBooleanExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_NON_MARKET_INSTALL",
								false);
				fc.addFeature(new Feature("NON_MARKET_INSTALL", ""
						+ val, new FeatureType(0),
						cat, params));
			}
			if (intent.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_MODEL")) {
				// String extras are passed through unchanged, so a key mapped to null yields a
				// feature with a null value.
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_MODEL");
				fc.addFeature(new Feature("MODEL", val, new FeatureType(
						2), cat, params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_FIRMWARE")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_FIRMWARE");
				fc.addFeature(new Feature("FIRMWARE_VERSION", val,
						new FeatureType(2), cat,
						params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_KERNEL")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_KERNEL");
				fc.addFeature(new Feature("KERNEL_VERSION", val,
						new FeatureType(2), cat,
						params));
			}
			if (intent.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_BUILD")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_BUILD");
				fc.addFeature(new Feature("BUILD_NUMBER", val,
						new FeatureType(2), cat,
						params));
			}
			if (intent.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_IMEI")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_IMEI");
				// Unlike the other string extras, the value is concatenated, so a null IMEI
				// becomes the text "null" rather than a null value.
				fc.addFeature(new Feature("IMEI", "" + val,
						new FeatureType(2), cat, params));
			}
			if (intent.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_IMSI")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_IMSI");
				fc.addFeature(new Feature("IMSI", val, new FeatureType(
						2), cat, params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_PRODUCT")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_PRODUCT");
				fc.addFeature(new Feature("PRODUCT", val, new FeatureType(
						2), cat, params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_BASEBAND")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_BASEBAND");
				fc.addFeature(new Feature("BASEBAND_VERSION", val,
						new FeatureType(2), cat,
						params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_MANUFACTURER")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_MANUFACTURER");
				fc.addFeature(new Feature("MANUFACTURER", val,
						new FeatureType(2), cat,
						params));
			}

			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_WIFI_MAC")) {
				String val = intent
						.getStringExtra("de.welrivan.inform.trust.aus.processor.action.BASE_WIFI_MAC");

				// The MAC feature is added only for a non-null value other than the literal
				// "unknown"; either of those leaves the group without a MAC entry.
				if (val != null && !val.equals("unknown")) {
					fc.addFeature(new Feature("MAC", val,
							new FeatureType(2), cat,
							params));
				}
			}

			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_TETHERING_STATUS")) {
				boolean val = intent
						.getBooleanExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_TETHERING_STATUS",
								false);
				fc.addFeature(new Feature("TETHERING_ENABLED", ""
						+ val, new FeatureType(2), cat,
						params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_USB_MASS_STORAGE_ENABLED")) {
				boolean val = intent
						.getBooleanExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_USB_MASS_STORAGE_ENABLED",
								false);
				fc.addFeature(new Feature("USB_MASS_STORAGE_ENABLED",
						"" + val, new FeatureType(0),
						cat, params));
			}

			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_MEDIA_IMAGE_COUNT")) {
				int val = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_MEDIA_IMAGE_COUNT",
								-1);
				fc.addFeature(new Feature("MEDIA_IMAGE_COUNT", ""
						+ val, new FeatureType(1),
						cat, params));
			}

			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_MEDIA_VIDEO_COUNT")) {
				int val = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_MEDIA_VIDEO_COUNT",
								-1);
				fc.addFeature(new Feature("MEDIA_VIDEO_COUNT", ""
						+ val, new FeatureType(1),
						cat, params));
			}

			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_MEDIA_AUDIO_COUNT")) {
				int val = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_MEDIA_AUDIO_COUNT",
								-1);
				fc.addFeature(new Feature("MEDIA_AUDIO_COUNT", ""
						+ val, new FeatureType(1),
						cat, params));
			}

			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_PROCESS_COUNT")) {
				int val = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_PROCESS_COUNT",
								-1);
				fc.addFeature(new Feature("PROCESS_COUNT", ""
						+ val, new FeatureType(1),
						cat, params));
			}

			
			/* storage sizes, -1 means not available */
			if (intent.hasExtra("de.welrivan.inform.trust.aus.processor.action.MEDIA_INTERNAL_SIZE")) {
				// The -1 default doubles as the "not available" marker from the comment above, so
				// a missing-typed value and an explicit -1 are both dropped, while 0 is kept as
				// "0"; accepted sizes go into fc_storage with storageCat.
				long val = intent
						.getLongExtra(
								"de.welrivan.inform.trust.aus.processor.action.MEDIA_INTERNAL_SIZE",
								-1);
				if (val != -1)
					fc_storage
							.addFeature(new Feature("MEDIA_INTERNAL_SIZE", ""
									+ val, new FeatureType(
									1), storageCat, params));
			}
			if (intent.hasExtra("de.welrivan.inform.trust.aus.processor.action.MEDIA_INTERNAL_FREE")) {
				long val = intent
						.getLongExtra(
								"de.welrivan.inform.trust.aus.processor.action.MEDIA_INTERNAL_FREE",
								-1);
				if (val != -1)
					fc_storage
							.addFeature(new Feature("MEDIA_INTERNAL_FREE", ""
									+ val, new FeatureType(
									1), storageCat, params));
			}
			if (intent.hasExtra("de.welrivan.inform.trust.aus.processor.action.MEDIA_EXTERNAL_SIZE")) {
				// The -1l literal is the same long value as the -1 used for the internal sizes, so
				// the != -1 check below behaves identically.
				long val = intent
						.getLongExtra(
								"de.welrivan.inform.trust.aus.processor.action.MEDIA_EXTERNAL_SIZE",
								-1l);
				if (val != -1)
					fc_storage
							.addFeature(new Feature("MEDIA_EXTERNAL_SIZE", ""
									+ val, new FeatureType(
									1), storageCat, params));
			}
			if (intent.hasExtra("de.welrivan.inform.trust.aus.processor.action.MEDIA_EXTERNAL_FREE")) {
				long val = intent
						.getLongExtra(
								"de.welrivan.inform.trust.aus.processor.action.MEDIA_EXTERNAL_FREE",
								-1l);
				if (val != -1)
					fc_storage
							.addFeature(new Feature("MEDIA_EXTERNAL_FREE", ""
									+ val, new FeatureType(
									1), storageCat, params));
			}

			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_SIM_STATE")) {
				int s = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_SIM_STATE",
								-1);
				// Maps the SIM state constant to its name by comparing it against each constant in
				// turn; any other int, including the -1 default, falls through to
				// "SIM_STATE_UNKNOWN", the same text the real SIM_STATE_UNKNOWN constant gets. For
				// example, SIM_STATE_READY gives "SIM_STATE_READY" and 99 gives
				// "SIM_STATE_UNKNOWN".
				String s1 = (s == TelephonyManager.SIM_STATE_ABSENT) ? "SIM_STATE_ABSENT"
						: (s == TelephonyManager.SIM_STATE_NETWORK_LOCKED) ? "SIM_STATE_NETWORK_LOCKED"
								: (s == TelephonyManager.SIM_STATE_PIN_REQUIRED) ? "SIM_STATE_PIN_REQUIRED"
										: (s == TelephonyManager.SIM_STATE_PUK_REQUIRED) ? "SIM_STATE_PUK_REQUIRED"
												: (s == TelephonyManager.SIM_STATE_READY) ? "SIM_STATE_READY"
														: (s == TelephonyManager.SIM_STATE_UNKNOWN) ? "SIM_STATE_UNKNOWN"
																: "SIM_STATE_UNKNOWN";
				fc.addFeature(new Feature("SIM_STATE", "" + s1, new FeatureType(
						2), cat, params));
			}
			if (intent
					.hasExtra("de.welrivan.inform.trust.aus.processor.action.BASE_PHONE_TYPE")) {
				int t = intent
						.getIntExtra(
								"de.welrivan.inform.trust.aus.processor.action.BASE_PHONE_TYPE",
								-1);
				// Only GSM, CDMA and NONE are named; every other phone type constant and the -1
				// default become "PHONE_TYPE_UNKNOWN".
				String s = (t == TelephonyManager.PHONE_TYPE_GSM) ? "PHONE_TYPE_GSM"
						: (t == TelephonyManager.PHONE_TYPE_CDMA) ? "PHONE_TYPE_CDMA"
								: (t == TelephonyManager.PHONE_TYPE_NONE) ? "PHONE_TYPE_NONE"
										: "PHONE_TYPE_UNKNOWN";
				fc.addFeature(new Feature("PHONE_TYPE", "" + s, new FeatureType(
						2), cat, params));
			}

		
			// The storage group is added before the base group, so when both exist the list order
			// is storage then base; a group is added only if it has at least one feature.
			if (!fc_storage.getFeatures().isEmpty()) {
				// The count is set after every feature has been added, so it matches the final
				// size, e.g. three storage sizes give "Count: 3"; adding features after this line
				// would leave it stale.
				fc_storage.setValue("Count: "
						+ fc_storage.getFeatures().size());
				groups.add(fc_storage);
			}

			if (!fc.getFeatures().isEmpty()) {
				fc.setValue("Count: " + fc.getFeatures().size());
				groups.add(fc);
			}
		}
		// Starts the else-if chain that handles every action other than BASE; the intent must
		// carry extras, since getInt is called on the bundle returned by getExtras.
		if (action.equals("android.intent.action.SERVICE_STATE")) {

			final Bundle bundle = intent.getExtras();
			/* the service state as delivered in the extras */
			int state = bundle.getInt("state");
			// Bundle.getInt returns 0 for a missing "state" key, and 0 is STATE_IN_SERVICE, so a
			// missing key reports in service; only an int outside the four constants keeps
			// UNKNOWN. The four checks are independent ifs over distinct constants, so at most one
			// of them matches.
			String stateStr = "UNKNOWN";

			if (state == ServiceState.STATE_IN_SERVICE) {
				stateStr = "STATE_IN_SERVICE";
			}
			if (state == ServiceState.STATE_OUT_OF_SERVICE) {
				stateStr = "STATE_OUT_OF_SERVICE";
			}
			if (state == ServiceState.STATE_EMERGENCY_ONLY) {
				stateStr = "STATE_EMERGENCY_ONLY";
			}
			if (state == ServiceState.STATE_POWER_OFF) {
				stateStr = "STATE_POWER_OFF";
			}

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			ContextParameter cpx = ContextParameterHelper
					.getTimeStamp(date);
			params.add(cpx);

			// The group value and the single STATE feature both carry the same state text, with
			// the feature filed under the phone subcategory.
			FeatureGroup fc = new FeatureGroup("SERVICE_STATE");
			fc.setDate(date);
			fc.setValue(stateStr);

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system.phone", true);
			Feature f = new Feature("STATE",
					stateStr, new FeatureType(2),
					cat, params);

			fc.addFeature(f);

			groups.add(fc);

		} else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {

			String value;
			// The "state" extra defaults to false, so an intent without it reports DISABLED.
			if (intent.getBooleanExtra("state", false)) {
				value = "ENABLED";
			} else {
				value = "DISABLED";
			}

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			ContextParameter cpx = ContextParameterHelper
					.getTimeStamp(date);
			params.add(cpx);

			FeatureGroup fc = new FeatureGroup("AIRPLANE_MODE");
			fc.setDate(date);
			fc.setValue(value);

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system", true);
			Feature f = new Feature("AIRPLANEMODE", value,
					new FeatureType(2), cat, params);

			fc.addFeature(f);
			groups.add(fc);

		}
		/* get ringer mode */
		else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {

			// A missing ringer extra gives -1, which matches none of the three modes and leaves
			// "UNKNOWN".
			int ringmode = intent.getIntExtra(
					AudioManager.EXTRA_RINGER_MODE, -1);
			String mode = "UNKNOWN";
			/* get name */
			if (ringmode == AudioManager.RINGER_MODE_NORMAL) {
				mode = "RINGER_MODE_NORMAL";
			} else if (ringmode == AudioManager.RINGER_MODE_SILENT) {
				mode = "RINGER_MODE_SILENT";
			} else if (ringmode == AudioManager.RINGER_MODE_VIBRATE) {
				mode = "RINGER_MODE_VIBRATE";
			}

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			ContextParameter cp = ContextParameterHelper
					.getTimeStamp(date);
			params.add(cp);

			FeatureGroup fc = new FeatureGroup("RINGER_MODE_CHANGED");
			fc.setDate(date);
			fc.setValue(mode);

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system", true);
			Feature f = new Feature("RINGMODE", mode, new FeatureType(0),
					cat, params);

			fc.addFeature(f);
			groups.add(fc);

		}
		/* get ringer mode vibrate setting */
		else if (action.equals(AudioManager.VIBRATE_SETTING_CHANGED_ACTION)) {

			// The first of two extras read into the same local variables; only NOTIFICATION and
			// RINGER are named, anything else stays "UNKNOWN".
			int type = intent.getIntExtra(
					AudioManager.EXTRA_VIBRATE_TYPE, -1);

			String typeStr = "UNKNOWN";

			if (type == AudioManager.VIBRATE_TYPE_RINGER) {
				typeStr = "VIBRATE_TYPE_RINGER";
			} else if (type == AudioManager.VIBRATE_TYPE_NOTIFICATION) {
				typeStr = "VIBRATE_TYPE_NOTIFICATION";
			}

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			ContextParameter cp = ContextParameterHelper
					.getTimeStamp(date);
			params.add(cp);

			Category cat1 = CategoryHelper.createCategoryWithSub(
					"smartphone.system", true);
			// f1 must be built before the variables are reused below, so that it captures the
			// vibrate type string rather than the setting string.
			Feature f1 = new Feature("VIBRATE_TYPE", typeStr,
					new FeatureType(0), cat1, params);

			// Reuses type and typeStr for the vibrate setting; from here on they describe the
			// setting, which is also the only value given to the group itself.
			type = intent.getIntExtra(
					AudioManager.EXTRA_VIBRATE_SETTING, -1);

			typeStr = "UNKNOWN";

			if (type == AudioManager.VIBRATE_SETTING_ON) {
				typeStr = "VIBRATE_SETTING_ON";
			} else if (type == AudioManager.VIBRATE_SETTING_OFF) {
				typeStr = "VIBRATE_SETTING_OFF";
			} else if (type == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
				typeStr = "VIBRATE_SETTING_ONLY_SILENT";
			}

			FeatureGroup fc = new FeatureGroup("VIBRATE_SETTING_CHANGED");
			fc.setDate(date);
			fc.setValue(typeStr);

			Category cat2 = CategoryHelper.createCategoryWithSub(
					"smartphone.system", true);
			Feature f2 = new Feature("VIBRATE_SETTING", typeStr,
					new FeatureType(0), cat2, params);
			// Both features go into one group: f1 with the type, f2 with the setting.
			fc.addFeatures(f1, f2);
			groups.add(fc);

		}
		/* on user present */
		else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			// Reads no extras beyond the timestamp; every unlock broadcast gives the same group
			// value "TRUE" and feature USER = "PRESENT".
			FeatureGroup fc = new FeatureGroup("USER_PRESENT");
			fc.setDate(date);

			fc.setValue("TRUE");

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			params.add(ContextParameterHelper.getTimeStamp(date));

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system", true);

			Feature f = new Feature("USER", "PRESENT", new FeatureType(0),
					cat, params);

			fc.addFeature(f);
			groups.add(fc);

		}
		/* system boot */
		else if (action.equals("de.welrivan.inform.trust.aus.processor.action.BOOT_COMPLETED")) {

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			ContextParameter cxp = ContextParameterHelper
					.getTimeStamp(date);
			params.add(cxp);

			FeatureGroup fc = new FeatureGroup("SYSTEM_BOOT");
			fc.setDate(date);
			// The date is concatenated into the text, so a missing timestamp gives "SYSTEM_BOOT at
			// null"; the feature below stores the raw date as its value.
			fc.setValue("SYSTEM_BOOT at " + date);

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system", true);

			Feature f = new Feature("SYSTEM_BOOT", date, new FeatureType(
					2), cat, params);
			fc.addFeature(f);
			groups.add(fc);

		}

		/* screen onOFF */
		else if (action.equals(Intent.ACTION_SCREEN_ON)
				|| intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			ContextParameter cp = ContextParameterHelper
					.getTimeStamp(date);
			params.add(cp);

			// Only the two screen actions reach this branch, so anything other than SCREEN_ON is
			// reported as "OFF".
			String s = intent.getAction().equals(Intent.ACTION_SCREEN_ON) ? "ON"
					: "OFF";

			FeatureGroup fc = new FeatureGroup("SCREEN");
			fc.setDate(date);
			fc.setValue(s);

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system", true);

			Feature f = new Feature("SCREEN", s,
					new FeatureType(0), cat, params);
			fc.addFeature(f);
			groups.add(fc);

		}
		/* ums state */
		else if (action.equals(Intent.ACTION_UMS_CONNECTED)
				|| action.equals(Intent.ACTION_UMS_DISCONNECTED)) {

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			ContextParameter cxp = ContextParameterHelper
					.getTimeStamp(date);
			params.add(cxp);

			// Only the two UMS actions reach this branch, so the choice between them needs a
			// single test; the feature is filed under the usb subcategory.
			String s = (action
					.equals(Intent.ACTION_UMS_CONNECTED)) ? "CONNECTED"
					: "DISCONNECTED";

			FeatureGroup fc = new FeatureGroup("UMS_STATE");
			fc.setDate(date);
			fc.setValue(s);

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system.usb", true);

			Feature f = new Feature("STATE", s, new FeatureType(
					0), cat, params);
			fc.addFeature(f);
			groups.add(fc);

		} else if (action.equals("com.android.camera.NEW_PICTURE")) {

			// Filed under the sensor category rather than the system one; the feature value is
			// always the constant "true" and the date is only used for the text and the timestamp.
			FeatureGroup fc = new FeatureGroup("NEW_PICTURE");
			fc.setDate(date);
			fc.setValue("New picture is taken at " + date);

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			params.add(ContextParameterHelper.getTimeStamp(date));

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.sensor", true);
			Feature f = new Feature("NEW_PICTURE", "true", new FeatureType(0),
					cat, params);

			fc.addFeature(f);
			groups.add(fc);

		} else if (action.equals("de.welrivan.inform.trust.aus.processor.action.ACTION_MEMORY_AND_LOAD_INFO")) {
			FeatureGroup fc = new FeatureGroup("MEMORY_AND_LOAD_INFO");
			fc.setDate(date);

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			params.add(ContextParameterHelper.getTimeStamp(date));

			Category cat = CategoryHelper.createCategoryWithSub(
					"smartphone.system.memory", true);

			// These extras are read without hasExtra, so missing ones still produce features
			// holding the defaults: -1 for the three numbers and false for the low flag.
			long avail = intent.getLongExtra("MEMORY_AVAILABLE", -1);
			boolean low = intent.getBooleanExtra("MEMORY_LOW", false);
			long treshold = intent.getLongExtra("MEMORY_TRESHOLD", -1);
			float cpu = intent.getFloatExtra("CPU_LOAD", -1);
			Feature f = new Feature("MEMORY_AVAILABLE", "" + avail,
					new FeatureType(1), cat, params);
			Feature f2 = new Feature("MEMORY_LOW", "" + low, new FeatureType(0),
					cat, params);
			Feature f3 = new Feature("MEMORY_TRESHOLD", "" + treshold,
					new FeatureType(1), cat, params);

			/* CPU load belongs to the parent category, not to memory */
			Feature f4 = new Feature("CPU_LOAD", "" + cpu,
					new FeatureType(1), cat.getParent(), params);

			fc.addFeatures(f, f2, f3, f4);
			// Built from the same four values; with no extras at all it reads "load: -1.0 mavail:
			// -1 mlow: false mtresh: -1", since a float -1 prints as "-1.0".
			fc.setValue("load: " + cpu + " mavail: " + avail + " mlow: " + low
					+ " mtresh: " + treshold);
			groups.add(fc);
		}

		// A new list is returned on every call, holding zero, one or two groups depending on the
		// branch taken.
		return groups;
	}

}
