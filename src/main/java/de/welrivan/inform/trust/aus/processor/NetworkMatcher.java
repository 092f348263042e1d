/*
 * Turns Android network broadcasts into FeatureGroups: cell changes, Wi-Fi state and scans,
 * connectivity, data state and traffic counters. Each group holds Features that carry a category
 * path and a timestamp parameter taken from the intent's TIMESTAMP extra. IntentProcessor
 * registers it under every action from getActions and hands each matching intent to processIntent,
 * which picks one branch by action. Two pieces of state persist across calls on the same instance.
 * The BSSID of the last CONNECTED Wi-Fi state names the network in a later supplicant disconnect.
 * A list of scanned BSSIDs, together with ApDataSource, keeps each access point from being
 * reported twice.
 */
package de.welrivan.inform.trust.aus.processor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.service.NetworkMonitorService;
import de.welrivan.inform.trust.aus.storage.ApDataSource;
import de.welrivan.inform.trust.aus.storage.ApEntry;
import de.welrivan.inform.trust.aus.util.CategoryHelper;
import de.welrivan.inform.trust.aus.util.ContextParameterHelper;
import de.fhhannover.inform.trust.Category;
import de.fhhannover.inform.trust.ContextParameter;
import de.fhhannover.inform.trust.Feature;
import de.fhhannover.inform.trust.FeatureType;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkMatcher implements IIntentMatcher {

  /**
   * Assigned only when a NETWORK_STATE_CHANGED intent carries a BSSID and a CONNECTED state, and
   * read by the supplicant-disconnect branch, which falls back to "unknown" while it is still
   * null; it is never reset, so a later disconnect names the last network seen connected.
   */
  private String lastConnectedBSSID = null;

  /**
   * BSSIDs already reported from scan results by this instance; it is checked before the database,
   * and the && short-circuit skips db.exists for any BSSID already in it.
   */
  private List<String> cacheBssids = null;

  public NetworkMatcher() {
    this.cacheBssids = new ArrayList<String>();
  }

  /**
   * Builds a new list of nine actions on each call, five platform ones and four custom ones of
   * this package; IntentProcessor maps each to this instance, so a matcher registered later for
   * the same action replaces it.
   */
  @Override
  public List<String> getActions() {
    List<String> actions = new ArrayList<String>();
    actions.add("android.intent.action.ANY_DATA_STATE");
    actions.add(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    actions.add(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    actions.add(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    actions.add(ConnectivityManager.CONNECTIVITY_ACTION);

    actions.add("de.welrivan.inform.trust.aus.processor.action.GSM_CELLID_CHANGED");
    actions.add("de.welrivan.inform.trust.aus.processor.action.CDMA_CELLID_CHANGED");
    actions.add("de.welrivan.inform.trust.aus.processor.action.BC_GSM_STATE_CHANGED");
    actions.add("de.welrivan.inform.trust.aus.processor.action.NETWORK_TRAFFIC");
    return actions;
  }

  /**
   * Dispatches on the exact action string. The returned list is empty for BC_GSM_STATE_CHANGED, a
   * supplicant connect, a network state without BSSID, connectivity without NetworkInfo, traffic
   * without a previous timestamp or with all counters zero, a scan with no new BSSID, and any
   * action not listed in getActions.
   */
  @Override
  public List<FeatureGroup> processIntent(Context context, Intent intent) {
    String action = intent.getAction();
    List<FeatureGroup> groups = new ArrayList<FeatureGroup>();

    // The same string feeds each group's date and its timestamp ContextParameter, so the two
    // always agree.
    String date = intent.getStringExtra("de.welrivan.inform.trust.aus.TIMESTAMP");

    if (action.equals("de.welrivan.inform.trust.aus.processor.action.GSM_CELLID_CHANGED")) {
      // Missing extras default to -1, which is then reported as the value "-1" rather than
      // skipped.
      int cell_id = intent.getIntExtra("CELL_ID_GSM", -1);
      int cell_lac = intent.getIntExtra("CELL_GSM_LAC", -1);

      Set<ContextParameter> params = new HashSet<ContextParameter>();
      ContextParameter cpx = ContextParameterHelper.getTimeStamp(date);
      params.add(cpx);
      Category cat = CategoryHelper.createCategoryWithSub("smartphone.communication.gsm.cell", true);
      FeatureGroup fc = new FeatureGroup("CELL_GSM_CHANGED");
      fc.setDate(date);
      fc.setValue("CELL_GSM_CHANGED: cellid=" + cell_id + ", celllac=" + cell_lac);
      // Both features share one category and one parameter set instance.
      Feature f1 = new Feature("CELL_ID", "" + cell_id, new FeatureType(2), cat, params);
      Feature f2 = new Feature("CELL_LAC", "" + cell_lac, new FeatureType(2), cat, params);
      fc.addFeatures(f1, f2);
      groups.add(fc);
    }
    else if (action.equals("de.welrivan.inform.trust.aus.processor.action.CDMA_CELLID_CHANGED")) {
      // As in the GSM branch, each missing extra is reported as "-1".
      int cell_base = intent.getIntExtra("CELL_CDMA_BASESTATION_ID", -1);
      int cell_lat = intent.getIntExtra("GPS_LATITUDE", -1);
      int cell_lon = intent.getIntExtra("GPS_LONGITUDE", -1);
      int cell_network = intent.getIntExtra("CELL_CDMA_NETWORK_ID", -1);
      int cell_system = intent.getIntExtra("CELL_CDMA_SYSTEM_ID", -1);

      Set<ContextParameter> params = new HashSet<ContextParameter>();
      ContextParameter cpx = ContextParameterHelper.getTimeStamp(date);
      params.add(cpx);
      Category cat =
          CategoryHelper.createCategoryWithSub("smartphone.communication.cdma.cell", true);
      FeatureGroup fc = new FeatureGroup("CELL_CDMA_CHANGED");
      fc.setDate(date);
      fc.setValue("CELL_CDMA_CHANGED: cellbase=" + cell_base + ",cellnetwork=" + cell_network + ",cellsystem=" + cell_system + ",celllat="
          + cell_lat + ",celllon=" + cell_lon);
      Feature f1 = new Feature("CELL_BASESTATION_ID", "" + cell_base, new FeatureType(2), cat, params);
      Feature f2 = new Feature("CELL_NETWORK_ID", "" + cell_network, new FeatureType(2), cat, params);
      Feature f3 = new Feature("CELL_SYSTEM_ID", "" + cell_system, new FeatureType(2), cat, params);
      Feature f4 = new Feature("CELL_LATITUDE", "" + cell_lat, new FeatureType(2), cat, params);
      Feature f5 = new Feature("CELL_LONGITUDE", "" + cell_lon, new FeatureType(2), cat, params);
      fc.addFeatures(f1, f2, f3, f4, f5);
      groups.add(fc);
    }
    else if (action.equals("de.welrivan.inform.trust.aus.processor.action.BC_GSM_STATE_CHANGED")) {
      // nothing is reported for this action
    }
    else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
      // this is called on connect (true) and disconnect (false); only the disconnect is reported

      boolean connection_state = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
      // The BSSID is not read from this intent; the one remembered from the last CONNECTED network
      // state is used, so with none recorded yet the value reads "DISCONNECTED (unknown)".
      if (connection_state == false) {
        String bssid = "unknown";
        if (lastConnectedBSSID == null)
          bssid = "unknown";
        else
          bssid = lastConnectedBSSID;
        String state = "DISCONNECTED";
        FeatureGroup fc = new FeatureGroup("WIFI_STATE_CHANGE");
        fc.setDate(date);
        fc.setValue(state + " (" + bssid + ")");
        Category top =  CategoryHelper.createCategoryWithSub("smartphone.communication.wifi.connection", true);
        // Per-access-point subcategory: colons in the BSSID become dashes, so aa:bb:cc:dd:ee:ff
        // yields "smartphone.communication.wifi.connection:aa-bb-cc-dd-ee-ff", linked both ways to
        // the shared connection category.
        Category cat = new Category("smartphone.communication.wifi.connection:" + bssid.replace(':', '-'));
        cat.setParent(top);
        top.addSubCategory(cat);
        Set<ContextParameter> params = new HashSet<ContextParameter>();
        ContextParameter cpx = ContextParameterHelper.getTimeStamp(date);
        params.add(cpx);
        Feature f = new Feature("STATE", state, new FeatureType(0), cat, params);
        fc.addFeatures(f);
        groups.add(fc);
      }
    }
    else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
      // Only intents carrying a BSSID produce a group; without one the empty list returns before
      // NetworkInfo is read.
      String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
      if (bssid == null) {
        // ignore NETWORK_STATE_CHANGED, if not BSSID attached
        return groups;
      }
      NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      // Each listed NetworkInfo.State maps to its own name; any other state falls through to
      // "UNKNOWN".
      String state;
      if (ni.getState() == NetworkInfo.State.CONNECTED) {
        state = "CONNECTED";
      }
      else if (ni.getState() == NetworkInfo.State.DISCONNECTED) {
        state = "DISCONNECTED";
      }
      else if (ni.getState() == NetworkInfo.State.CONNECTING) {
        state = "CONNECTING";
      }
      else if (ni.getState() == NetworkInfo.State.DISCONNECTING) {
        state = "DISCONNECTING";
      }
      else if (ni.getState() == NetworkInfo.State.SUSPENDED) {
        state = "SUSPENDED";
      }
      else
        state = "UNKNOWN";

      FeatureGroup fc = new FeatureGroup("WIFI_STATE_CHANGE");
      fc.setDate(date);
      fc.setValue(state + " (" + bssid + ")");
      Category top = CategoryHelper.createCategoryWithSub("smartphone.communication.wifi.connection", true);
      Category cat = new Category("smartphone.communication.wifi.connection:" + bssid.replace(':', '-'));
      cat.setParent(top);
      top.addSubCategory(cat);
      Set<ContextParameter> params = new HashSet<ContextParameter>();
      ContextParameter cpx = ContextParameterHelper.getTimeStamp(date);
      params.add(cpx);
      // Only CONNECTED adds features and updates lastConnectedBSSID; for other states the group is
      // still returned, carrying just its value text and no features.
      if (state.equals("CONNECTED")) {
        lastConnectedBSSID = bssid;
        Feature f1 = new Feature("BSSID", bssid, new FeatureType(2), cat, params);
        Feature f2 = new Feature("STATE", state, new FeatureType(0), cat, params);
        fc.addFeatures(f1, f2);
    	// SSID, link speed and addresses come from WifiManager at processing time, not from the
    	// intent.
    	WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // if we just disabled our device, then there is no connection_info
        WifiInfo winfo = wm.getConnectionInfo();
        if (winfo != null) {
          fc.addFeature(new Feature("SSID", winfo.getSSID(), new FeatureType(2), cat, params));
          fc.addFeature(new Feature("SSID_HIDDEN", "" + winfo.getHiddenSSID(), new FeatureType(0), cat, params));
          fc.addFeature(new Feature("LINKSPEED", "" + winfo.getLinkSpeed(), new FeatureType(1), cat, params));
          // getIpAddress returns an int, so the address is stored as its decimal integer text, not
          // in dotted form.
          fc.addFeature(new Feature("IP-ADDRESS", "" + winfo.getIpAddress(), new FeatureType(2), cat, params));
          fc.addFeature(new Feature("MAC-ADDRESS", winfo.getMacAddress(), new FeatureType(2), cat, params));

          List<WifiConfiguration> list = wm.getConfiguredNetworks();
          WifiConfiguration currentConfig = null;
            // If several configurations have CURRENT status, the last one in the list is kept.
            for (WifiConfiguration con : list) {
              if (con.status == WifiConfiguration.Status.CURRENT) {
                currentConfig = con;   
              }
            }

          if ((null != currentConfig) && (bssid.equals(currentConfig.BSSID))) {
            BitSet allowedProtocols = currentConfig.allowedProtocols;
            // the encryption details are not evaluated yet
          }
        }
      }

      groups.add(fc);
    }
    else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      // The NetworkInfo comes from the broadcast extra; without it the empty list is returned.
      NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      if (ni == null)
        return groups;

      // Only mobile and Wi-Fi types get a path; any other type leaves it empty, so the value reads
      // for example "CONNECTED ()".
      String path = "";
      if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
        path = "smartphone.communication.3g";
      }
      else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
        path = "smartphone.communication.wifi";
      }
      Set<ContextParameter> params = new HashSet<ContextParameter>();
      ContextParameter cpx = ContextParameterHelper.getTimeStamp(date);
      params.add(cpx);
      Category cat = CategoryHelper.createCategoryWithSub(path, true);

      String state;
      if (ni.getState() == NetworkInfo.State.CONNECTED) {
        state = "CONNECTED";
      }
      else if (ni.getState() == NetworkInfo.State.DISCONNECTED) {
        state = "DISCONNECTED";
      }
      else if (ni.getState() == NetworkInfo.State.CONNECTING) {
        state = "CONNECTING";
      }
      else if (ni.getState() == NetworkInfo.State.DISCONNECTING) {
        state = "DISCONNECTING";
      }
      else if (ni.getState() == NetworkInfo.State.SUSPENDED) {
        state = "SUSPENDED";
      }
      else
        state = "UNKNOWN";
      FeatureGroup fc = new FeatureGroup("CONNECTIVITY_CHANGE");
      fc.setDate(date);
      fc.setValue(state + " (" + path + ")");
      Feature f = new Feature("STATE", state, new FeatureType(0), cat, params);
      fc.addFeature(f);
      groups.add(fc);
    }
    else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
      // The "state" extra is reported as given, with no mapping to fixed names.
      String state = intent.getExtras().getString("state");

      FeatureGroup fc = new FeatureGroup("DATA_STATE_CHANGED (smartphone.communication.3g)");
      fc.setDate(date);
      fc.setValue(state);
      Set<ContextParameter> params = new HashSet<ContextParameter>();
      params.add(ContextParameterHelper.getTimeStamp(date));
      Category cat = CategoryHelper.createCategoryWithSub("smartphone.communication.3g", true);
      Feature f = new Feature("STATE", state, new FeatureType(0), cat, params);
      fc.addFeature(f);
      groups.add(fc);
    }
    else if (action.equals("de.welrivan.inform.trust.aus.processor.action.NETWORK_TRAFFIC")) {
      // Counters default to 0 when missing, which the checks below treat as nothing to report.
      long rx3g = intent.getExtras().getLong(NetworkMonitorService.RX_3G, 0);
      long tx3g = intent.getExtras().getLong(NetworkMonitorService.TX_3G, 0);

      long rxOther = intent.getExtras().getLong(NetworkMonitorService.RX_OTHER, 0);
      long txOther = intent.getExtras().getLong(NetworkMonitorService.TX_OTHER, 0);

      long prevTimestamp = intent.getExtras().getLong(NetworkMonitorService.PREVIOUS_MEASURE_TIMESTAMP, 0);

      // A previous measure timestamp of 0, which is also the default when missing, suppresses the
      // group entirely; otherwise both the current and previous timestamps become context
      // parameters of every feature.
      if (prevTimestamp != 0) {
        FeatureGroup fc = new FeatureGroup("NETWORK_TRAFFIC");
        fc.setDate(date);
        fc.setValue("RX_3G: " + rx3g + " TX_3G:" + tx3g + " RX_OTHER:" + rxOther + " TX_OTHER:" + txOther);

        Set<ContextParameter> params = new HashSet<ContextParameter>();
        params.add(ContextParameterHelper.getTimeStamp(date));
        params.add(ContextParameterHelper.getTimeStamp("" + prevTimestamp));
        Category cat = CategoryHelper.createCategoryWithSub("smartphone.communication.network", true);
        // set Feature for categories, if value is not 0
        if (rx3g != 0)
          fc.addFeature(new Feature("RX_3G", "" + rx3g, new FeatureType(1), cat, params));
        if (tx3g != 0)
        fc.addFeature(new Feature("TX_3G", "" + tx3g, new FeatureType(1), cat, params));
        if (rxOther != 0)
        fc.addFeature(new Feature("RX_OTHER", "" + rxOther, new FeatureType(1), cat, params));
        if (txOther != 0)
        fc.addFeature(new Feature("TX_OTHER", "" + txOther, new FeatureType(1), cat, params));

        // For example, rx3g 1200 with the other three at 0 adds a single RX_3G feature "1200" and
        // keeps the group; all four at 0 leave no features and the group is dropped.
        if (fc.getFeatures().isEmpty() == false)
          groups.add(fc);
      }
    }
    else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
      // get the last scan results
      // if a result bssid is not inside the list, it must be added

      Set<ContextParameter> params = new HashSet<ContextParameter>();
      ContextParameter param = ContextParameterHelper.getTimeStamp(date);
      params.add(param);

      WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

      // Results are fetched from WifiManager when the intent is processed; no extras of the scan
      // intent are read.
      List<ScanResult> scan = wm.getScanResults();
      if (scan != null) {
        // The database is opened once per scan intent, queried and updated for each result inside
        // the loop, then closed after it.
        ApDataSource db = new ApDataSource(context);

        db.open();
        for (ScanResult result : scan) {
          String bssid = result.BSSID;
          // only add a Feature to a FeatureGroup if it has not been scanned before (cache)
          if ((!cacheBssids.contains(bssid)) && (!db.exists(bssid))) {
            // One group per new access point, each with its own subcategory built as in the
            // connection branches.
            FeatureGroup fc = new FeatureGroup("WIFI_SCAN_RESULT");
            fc.setDate(date);
            fc.setValue(result.SSID + " (" + result.level + " dBm) " + "capabilities: " + result.capabilities);

            Category top =  CategoryHelper.createCategoryWithSub("smartphone.communication.wifi.scan", true);
            Category cat = new Category("smartphone.communication.wifi.scan:" + bssid.replace(':', '-'));
            cat.setParent(top);
            top.addSubCategory(cat);
            Feature f1 = new Feature("BSSID", bssid, new FeatureType(2), cat, params);
            Feature f2 = new Feature("SSID", result.SSID, new FeatureType(2), cat, params);
            Feature f3 = new Feature("CAPABILITIES", result.capabilities, new FeatureType(2), cat, params);
            Feature f4 = new Feature("FREQUENCY", String.valueOf(result.frequency), new FeatureType(1), cat, params);
            Feature f5 = new Feature("LEVEL", String.valueOf(result.level), new FeatureType(1), cat, params);

            fc.addFeatures(f1, f2, f3, f4, f5);
            groups.add(fc);
            // Recording the BSSID in both the cache and the database stops it being reported again
            // by this instance and, via db.exists, by a new instance.
            cacheBssids.add(bssid);
            db.addApEntry(new ApEntry(bssid, result.SSID));
          }
        }
        db.close();
      }
    }
    return groups;
  }
}
