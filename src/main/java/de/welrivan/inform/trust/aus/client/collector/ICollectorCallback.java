/*
 * Sink for features pushed by collectors, either singly or as a group.
 */
package de.welrivan.inform.trust.aus.client.collector;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.fhhannover.inform.trust.Feature;

interface ICollectorCallback {
	public void addFeature(Feature f);
	public void addFeature(FeatureGroup f);
}
