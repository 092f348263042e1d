/*
 * Turns an Android storage-media broadcast into one feature group that records the new media
 * state. processIntent reads the action, a timestamp extra and the data URI, maps the action to a
 * state name, and attaches the timestamp, the path and an optional read-only marker as context
 * parameters of a single MEDIA_STATE feature. getActions lists the nine actions that processIntent
 * maps to named states, and any other action becomes MEDIA_STATE_UNKNOWN.
 */
package de.welrivan.inform.trust.aus.processor;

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

public class StorageEventMatcher implements IIntentMatcher{

	@Override
	public List<FeatureGroup> processIntent(Context context, Intent intent) {
		String action = intent.getAction();
		List<FeatureGroup> groups = new ArrayList<FeatureGroup>();
		
		String date = intent.getStringExtra("de.welrivan.inform.trust.aus.TIMESTAMP");
		// The intent must carry data, because the URI string is used both as a context parameter
		// and inside the group's value.
		String path = intent.getData().toString();
		
		Set<ContextParameter> params = new HashSet<ContextParameter>();
		
		ContextParameter timeStampParam = ContextParameterHelper.getTimeStamp(date);
		params.add(timeStampParam);
		params.add(ContextParameterHelper.getArbitrary(path));
		
		// Each recognised action maps to its own constant name, so the feature value shows which
		// broadcast arrived.
		String stateName;
		if(action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
			stateName = "MEDIA_BAD_REMOVAL";		
		} else if(action.equals(Intent.ACTION_MEDIA_CHECKING)) {
			stateName = "MEDIA_CHECKING";
		} else if(action.equals(Intent.ACTION_MEDIA_EJECT)) {
			stateName = "MEDIA_EJECT";
		} else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			stateName = "MEDIA_MOUNTED";
		} else if(action.equals(Intent.ACTION_MEDIA_NOFS)) {
			stateName = "MEDIA_NOFS";
		} else if(action.equals(Intent.ACTION_MEDIA_REMOVED)) {
			stateName = "MEDIA_REMOVED";
		} else if(action.equals(Intent.ACTION_MEDIA_SHARED)) {
			stateName = "MEDIA_SHARED";
		} else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
			stateName = "MEDIA_UNMOUNTABLE";
		} else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			stateName = "MEDIA_UNMOUNTED";
		} else {
			stateName = "MEDIA_STATE_UNKNOWN";
		}
		
		// Only mount broadcasts are checked for the read-only flag, and a missing extra counts as
		// writable, so the marker is added only when the flag is true.
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			boolean readonly = intent.getBooleanExtra("read-only", false);
			if (readonly)
				params.add(ContextParameterHelper.getArbitrary("read-only"));
		}
		
		Category cat = CategoryHelper.createCategoryWithSub("smartphone.system.storage", true);
		FeatureGroup featureGroup = new FeatureGroup("MEDIA_STATE_CHANGED");
		featureGroup.setDate(date);
		featureGroup.setValue(stateName + "(" + path + ")");
		
		Feature feature = new Feature("MEDIA_STATE", 
				stateName,
				new FeatureType(0),
				cat, params);
		featureGroup.addFeatures(feature);
		
		groups.add(featureGroup);
		// The list always holds exactly one group, whatever the action.
		return groups;
	}

	@Override
	public List<String> getActions() {
		// A fresh list is built on each call, so callers may change it freely.
		List<String> actions = new ArrayList<String>();
		actions.add(Intent.ACTION_MEDIA_MOUNTED);
		actions.add(Intent.ACTION_MEDIA_EJECT);
		actions.add(Intent.ACTION_MEDIA_BAD_REMOVAL);
		actions.add(Intent.ACTION_MEDIA_CHECKING);
		actions.add(Intent.ACTION_MEDIA_NOFS);
		actions.add(Intent.ACTION_MEDIA_REMOVED);
		actions.add(Intent.ACTION_MEDIA_SHARED);
		actions.add(Intent.ACTION_MEDIA_UNMOUNTABLE);
		actions.add(Intent.ACTION_MEDIA_UNMOUNTED);
		
		return actions;
	}
}
