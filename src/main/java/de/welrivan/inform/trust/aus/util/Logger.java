package de.welrivan.inform.trust.aus.util;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;

import java.util.ArrayList;
import java.util.List;

public class Logger {

	/**
	 * The feature groups that LogActivity.AsyncInitTask lists.
	 */
	public static List<FeatureGroup> mFeatureGroups = new ArrayList<FeatureGroup>();
}
