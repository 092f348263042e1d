package de.welrivan.inform.trust.aus.metadata;

import de.fhhannover.inform.trust.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of features measured together, with a date and a readable value for the log.
 */
public class FeatureGroup {

	private String id;
	private String value;
	private String date;
	private List<Feature> features = new ArrayList<Feature>();

	public FeatureGroup(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void addFeature(Feature f) {
		features.add(f);
	}

	public void addFeatures(Feature... fs) {
		for (Feature f : fs) {
			features.add(f);
		}
	}

	public List<Feature> getFeatures() {
		return features;
	}
}
