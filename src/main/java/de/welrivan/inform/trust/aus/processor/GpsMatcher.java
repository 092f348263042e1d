/*
 * Turns the custom location-changed intent into one GPS_DISTANCE group holding a single distance
 * feature, with timestamp, longitude and latitude attached as context parameters. Any other action
 * returns an empty list.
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

public class GpsMatcher implements IIntentMatcher {

	public List<FeatureGroup> processIntent(Context context, Intent intent) {
		String action = intent.getAction();
		List<FeatureGroup> groups = new ArrayList<FeatureGroup>();
		String date = intent.getStringExtra("de.welrivan.inform.trust.aus.TIMESTAMP");

		if (action.equals("de.welrivan.inform.trust.aus.processor.action.LOCATION_CHANGED")) {

			// Absent extras default to -1, which passes unchanged into the value and the
			// parameters.
			double lon = intent.getDoubleExtra("GPS_LONGITUDE", -1);
			double lat = intent.getDoubleExtra("GPS_LATITUDE", -1);
			float dis = intent.getFloatExtra("GPS_DISTANCE", -1);

			FeatureGroup fc = new FeatureGroup("GPS_DISTANCE");
			fc.setDate(date);
			// For example, distance 12.5 at latitude 52.3 and longitude 9.7 gives "Distance 12.5
			// (52.3,9.7)", with latitude before longitude.
			fc.setValue("Distance " + dis + " (" + lat + "," + lon + ")");

			Set<ContextParameter> params = new HashSet<ContextParameter>();
			params.add(ContextParameterHelper.getTimeStamp(date));
			// Coordinates are converted with String.valueOf, so they keep Java's default double
			// formatting.
			params.add(ContextParameterHelper.getCtxLongitude(String.valueOf(lon)));
			params.add(ContextParameterHelper.getCtxLatitude(String.valueOf(lat)));

			Category cat = CategoryHelper.createCategoryWithSub("smartphone.sensor.gps", true);
			Feature f = new Feature("LOCATION_DISTANCE",
					String.valueOf(dis), new FeatureType(
							2), cat, params);
			fc.addFeature(f);

			groups.add(fc);
		}

		return groups;
	}

	/**
	 * Only the custom location action is registered, matching the single branch in processIntent.
	 */
	public List<String> getActions() {
		List<String> actions = new ArrayList<String>();
		actions.add("de.welrivan.inform.trust.aus.processor.action.LOCATION_CHANGED");
		return actions;
	}

}
