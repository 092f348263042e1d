/*
 * Stand-in for the maker's feature library (de.fhhannover.inform.trust), which no registry
 * serves: only the members that this app calls.
 */
package de.fhhannover.inform.trust;

import java.io.Serializable;
import java.util.Set;

/**
 * One measured value with its type, its category and the context it was measured in.
 */
public class Feature implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String value;
	private FeatureType type;
	private Category parent;
	private Set<ContextParameter> contextParameters;

	public Feature(String id, String value, FeatureType type, Category category,
			Set<ContextParameter> contextParameters) {
		this.id = id;
		this.value = value;
		this.type = type;
		this.parent = category;
		this.contextParameters = contextParameters;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public Category getCategory() {
		return parent;
	}

	public void setCategory(Category category) {
		this.parent = category;
	}
}
