/*
 * Stand-in for the maker's feature library (de.fhhannover.inform.trust), which no registry
 * serves: only the members that this app calls.
 */
package de.fhhannover.inform.trust;

import java.io.Serializable;

/**
 * The kind of a feature's value, by number; the app writes 2 for arbitrary text.
 */
public class FeatureType implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final FeatureType ARBITRARY = new FeatureType(2);

	private int type;

	public FeatureType(int type) {
		this.type = type;
	}
}
