/*
 * Turns Bluetooth adapter and device broadcasts into FeatureGroup lists. processIntent maps
 * integer state extras to fixed names and compares them with the previous state where the intent
 * carries one. It emits a group only for the changes it records. Adapter events use the
 * "smartphone.communication.bluetooth" category. Bond and ACL events use a per-device child of
 * "smartphone.communication.bluetooth.connection", keyed by the address with colons turned to
 * hyphens, so both kinds of event for one device share a category id. All features of one call
 * share a single parameter Set holding the timestamp extra.
 */
package de.welrivan.inform.trust.aus.processor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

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
 * Bluetooth matcher which process all bluetooth intents
 * 
 */
public class BluetoothMatcher implements IIntentMatcher {

	/**
	 * Registers adapter state, scan mode, discovery and device actions. A new list is built on
	 * each call.
	 */
	public List<String> getActions() {
		List<String> actions = new ArrayList<String>();
		actions.add(BluetoothAdapter.ACTION_STATE_CHANGED);
		actions.add(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		actions.add(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		actions.add(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		actions.add(BluetoothDevice.ACTION_FOUND);
		actions.add(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		actions.add(BluetoothDevice.ACTION_ACL_CONNECTED);
		actions.add(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		return actions;
	}

	public List<FeatureGroup> processIntent(Context context, Intent intent) {
		String action = intent.getAction();
		List<FeatureGroup> groups = new ArrayList<FeatureGroup>();

		String date = intent.getStringExtra("de.welrivan.inform.trust.aus.TIMESTAMP");
		// Built once before dispatch and passed to every feature created in this call.
		Set<ContextParameter> params = new HashSet<ContextParameter>();
		ContextParameter cxp = ContextParameterHelper.getTimeStamp(date);
		params.add(cxp);

		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// An absent extra defaults to -1, which equals no state constant, so it maps to
			// STATE_UNKNOWN.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			int statePrev = intent.getIntExtra(
					BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

			String value = "";
			if (state == BluetoothAdapter.STATE_ON)
				value = "STATE_ON";
			else if (state == BluetoothAdapter.STATE_OFF)
				value = "STATE_OFF";
			else if (state == BluetoothAdapter.STATE_TURNING_ON)
				value = "STATE_TURNING_ON";
			else if (state == BluetoothAdapter.STATE_TURNING_OFF)
				value = "STATE_TURNING_OFF";
			else
				value = "STATE_UNKNOWN";

			String valuePrev = "";
			if (statePrev == BluetoothAdapter.STATE_ON)
				valuePrev = "STATE_ON";
			else if (statePrev == BluetoothAdapter.STATE_OFF)
				valuePrev = "STATE_OFF";
			else if (statePrev == BluetoothAdapter.STATE_TURNING_ON)
				valuePrev = "STATE_TURNING_ON";
			else if (statePrev == BluetoothAdapter.STATE_TURNING_OFF)
				valuePrev = "STATE_TURNING_OFF";
			else
				valuePrev = "STATE_UNKNOWN";

			// Only settled states count. For example, STATE_TURNING_ON to STATE_ON gives one
			// STATE_ON group, while STATE_OFF to STATE_TURNING_ON, or an unchanged state, gives
			// none.
			if (!value.equals(valuePrev)
					&& (value.equals("STATE_ON") || value.equals("STATE_OFF"))) {
				FeatureGroup fc = new FeatureGroup(
						"BLUETOOTH_STATE_CHANGED");
				fc.setDate(date);
				fc.setValue(value);

				Category cat = CategoryHelper.createCategoryWithSub(
						"smartphone.communication.bluetooth", true);

				Feature f = new Feature("STATE", value, new FeatureType(
						0), cat, params);
				fc.addFeature(f);

				groups.add(fc);
			}
		} else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
			int state = intent.getIntExtra(
					BluetoothAdapter.EXTRA_SCAN_MODE, -1);
			int statePrev = intent.getIntExtra(
					BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);

			String value = "";
			if (state == BluetoothAdapter.SCAN_MODE_CONNECTABLE)
				value = "SCAN_MODE_CONNECTABLE";
			else if (state == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
				value = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
			else if (state == BluetoothAdapter.SCAN_MODE_NONE)
				value = "SCAN_MODE_NONE";
			else
				value = "SCAN_MODE_UNKNOWN";

			String valuePrev = "";
			if (statePrev == BluetoothAdapter.SCAN_MODE_CONNECTABLE)
				valuePrev = "SCAN_MODE_CONNECTABLE";
			else if (statePrev == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
				valuePrev = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
			else if (statePrev == BluetoothAdapter.SCAN_MODE_NONE)
				valuePrev = "SCAN_MODE_NONE";
			else
				valuePrev = "SCAN_MODE_UNKNOWN";

			// Any change of scan mode is reported, including a move to or from SCAN_MODE_UNKNOWN
			// when an extra is absent.
			if (!value.equals(valuePrev)) {
				FeatureGroup fc = new FeatureGroup(
						"BLUETOOTH_SCAN_MODE_CHANGED");
				fc.setDate(date);
				fc.setValue(value);

				Category cat = CategoryHelper.createCategoryWithSub(
						"smartphone.communication.bluetooth", true);

				Feature f = new Feature("SCANMODE", value, new FeatureType(
						0), cat, params);
				fc.addFeature(f);

				groups.add(fc);
			}
		} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			int bondState = intent.getIntExtra(
					BluetoothDevice.EXTRA_BOND_STATE, -1);
			int bondStatePrev = intent.getIntExtra(
					BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
			BluetoothDevice bdev = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			String bondStateStr = "";
			if (bondState == BluetoothDevice.BOND_BONDED)
				bondStateStr = "BOND_BONDED";
			else if (bondState == BluetoothDevice.BOND_BONDING)
				bondStateStr = "BOND_BONDING";
			else if (bondState == BluetoothDevice.BOND_NONE)
				bondStateStr = "BOND_NONE";
			else
				bondStateStr = "BOND_UNKNOWN";

			String devAddr = bdev.getAddress();
			String devName = bdev.getName();

			// Address and name must both be known. Android's getName returns null while the remote
			// name is unresolved, and the intent then yields no group.
			if (devAddr != null && devName != null) {
				FeatureGroup fc = new FeatureGroup(
						"BLUETOOTH_BOND_STATE_CHANGED");
				fc.setDate(date);
				// The value shows the address with hyphens, so 00:11:22:33:44:55 appears as
				// 00-11-22-33-44-55, while the ADDRESS feature keeps the colon form.
				fc.setValue(bondStateStr + "(NAME: " + devName + " ADDRESS: "
						+ devAddr.replace(':', '-') + ")");

				Category top = CategoryHelper.createCategoryWithSub(
						"smartphone.communication.bluetooth.connection", true);
				// The per-device child is linked both ways to the connection category, so bond and
				// ACL events for one device land on the same id.
				Category cat = new Category(
						"smartphone.communication.bluetooth.connection:"
								+ devAddr.replace(':', '-'));
				cat.setParent(top);
				top.addSubCategory(cat);

				Feature f1 = new Feature("BOND_STATE", bondStateStr,
						new FeatureType(2), cat, params);
				Feature f2 = new Feature("ADDRESS", devAddr, new FeatureType(
						2), cat, params);
				Feature f3 = new Feature("NAME", devName, new FeatureType(
						2), cat, params);

				fc.addFeatures(f1, f2, f3);

				groups.add(fc);
			}

		} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)
				|| action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice bdev = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			String devAddr = bdev.getAddress();
			String devName = bdev.getName();

			// Connect and disconnect share this block, and val carries the direction into the
			// value and the CONNECTION_STATE feature.
			String val = action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ? "CONNECTED"
					: "DISCONNECTED";

			if (devAddr != null && devName != null) {
				// Both directions use this same group title, so CONNECTION_STATE is what tells
				// them apart.
				FeatureGroup fc = new FeatureGroup(
						"BLUETOOTH_ACL_CONNECTED");
				fc.setDate(date);
				fc.setValue(val + "(NAME: " + devName + " ADDRESS: "
						+ devAddr.replace(':', '-') + ")");

				Category top = CategoryHelper.createCategoryWithSub(
						"smartphone.communication.bluetooth.connection", true);
				Category cat = new Category(
						"smartphone.communication.bluetooth.connection:"
								+ devAddr.replace(':', '-'));
				cat.setParent(top);
				top.addSubCategory(cat);

				Feature f1 = new Feature("CONNECTION_STATE", val,
						new FeatureType(0), cat, params);
				Feature f2 = new Feature("ADDRESS", devAddr, new FeatureType(
						2), cat, params);
				Feature f3 = new Feature("NAME", devName, new FeatureType(
						2), cat, params);

				fc.addFeatures(f1, f2, f3);

				groups.add(fc);
			}
		}

		// Registered actions with no branch here, namely the discovery and device-found ones,
		// return the empty list.
		return groups;
	}
}
