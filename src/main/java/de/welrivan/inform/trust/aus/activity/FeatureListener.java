package de.welrivan.inform.trust.aus.activity;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.fhhannover.inform.trust.Feature;

/**
 * Feature listener to process features and feature groups.
 * The main purpose is to display values via the app's UI.
 *
 */
public interface FeatureListener {
	/**
	 * Process a feature.
	 * @param f
	 */
	public void processFeature(Feature f);

	/**
	 * Process a feature group.
	 * @param f
	 */
	public void processFeatureGroup(FeatureGroup f);

}
