/*
 * A Collector whose id is the fixed label "Base Collector" and whose getFeatureGroup returns null
 * for any context and intent.
 */
package de.welrivan.inform.trust.aus.service.collector;

import android.content.Context;
import android.content.Intent;

import de.welrivan.inform.trust.aus.client.collector.Collector;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;

public class BaseCollector extends Collector {

	@Override
	public String getId() {
		return "Base Collector";
	}

	@Override
	public FeatureGroup getFeatureGroup(Context context, Intent intent) {
		return null;
	}
}
