/*
 * Turns power-cable plug and unplug broadcasts and a custom battery intent into FeatureGroups
 * under the battery category, each stamped with the intent's TIMESTAMP extra. IntentProcessor
 * registers it under the three actions from getActions and passes matching intents to
 * processIntent, which keeps no state between calls. An action outside those three yields an empty
 * list.
 */
package de.welrivan.inform.trust.aus.processor;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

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

public class PowerMatcher implements IIntentMatcher {

  @Override
  public List<String> getActions() {
    // Builds a new list on each call: the two platform power actions and one custom battery action
    // of this package.
    List<String> actions = new ArrayList<String>();
    actions.add(Intent.ACTION_POWER_CONNECTED);
    actions.add(Intent.ACTION_POWER_DISCONNECTED);
    actions.add("de.welrivan.inform.trust.aus.processor.action.BATTERY");

    return actions;
  }

  @Override
  public List<FeatureGroup> processIntent(Context context, Intent intent) {
    String action = intent.getAction();
    List<FeatureGroup> groups = new ArrayList<FeatureGroup>();

    // time stamp
    String date = intent.getStringExtra("de.welrivan.inform.trust.aus.TIMESTAMP");

    // Both cable actions share one branch, and the action alone decides whether "CONNECTED" or
    // "DISCONNECTED" is reported.
    if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
      String state;
      if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
        state = "CONNECTED";
      }
      else {
        state = "DISCONNECTED";
      }
      Set<ContextParameter> params = new HashSet<ContextParameter>();
      ContextParameter cpx = ContextParameterHelper.getTimeStamp(date);
      params.add(cpx);
      FeatureGroup fc = new FeatureGroup("POWER_CONNECTION");
      fc.setDate(date);
      fc.setValue(state);
      Category cat = CategoryHelper.createCategoryWithSub("smartphone.system.battery", true);
      Feature f = new Feature("POWER", state, new FeatureType(2), cat, params);
      fc.addFeature(f);
      groups.add(fc);
    }
    else if (action.equals("de.welrivan.inform.trust.aus.processor.action.BATTERY")) {
      // Missing extras default to -1 and are reported as such in the group value.
      int status = intent.getIntExtra("status", -1);
      int level = intent.getIntExtra("level", -1);
      int scale = intent.getIntExtra("scale", -1);
      int voltage = intent.getIntExtra("voltage", -1);
      // Level is divided by scale in float, so level 50 with scale 100 gives 0.5, stored as the
      // text "0.5"; raw level and scale appear only in the group value.
      float batteryPct = level / (float)scale;

      // Known BatteryManager status codes map to their constant names; any other code, including
      // the -1 default, becomes BATTERY_STATUS_UNKNOWN.
      String s;
      if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
        s = "BATTERY_STATUS_CHARGING";
      }
      else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
        s = "BATTERY_STATUS_DISCHARGING";
      }
      else if (status == BatteryManager.BATTERY_STATUS_FULL) {
        s = "BATTERY_STATUS_FULL";
      }
      else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
        s = "BATTERY_STATUS_NOT_CHARGING";
      }
      else
        s = "BATTERY_STATUS_UNKNOWN";
      Category cat = CategoryHelper.createCategoryWithSub("smartphone.system.battery", true);
      Set<ContextParameter> params = new HashSet<ContextParameter>();
      ContextParameter cpx = ContextParameterHelper.getTimeStamp(date);
      params.add(cpx);
      FeatureGroup fc = new FeatureGroup("BATTERY");
      fc.setDate(date);
      fc.setValue("status: " + s + " level: " + level + " scale: " + scale + " voltage: " + voltage);
      Feature f_lvl = new Feature("LEVEL", ""+batteryPct, new FeatureType(1), cat, params);
      Feature f_stat = new Feature("STATUS", s, new FeatureType(0), cat, params);
      Feature f_vol = new Feature("VOLTAGE", ""+voltage, new FeatureType(1), cat, params);
      // Each of the three features shares the one category and parameter set, and the group is
      // always added in this branch.
      fc.addFeatures(f_lvl, f_stat, f_vol);
      groups.add(fc);
    }
    return groups;
  }
}
