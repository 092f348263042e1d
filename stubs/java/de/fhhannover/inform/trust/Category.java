/*
 * Stand-in for the maker's feature library (de.fhhannover.inform.trust), which no registry
 * serves: only the members that this app calls.
 */
package de.fhhannover.inform.trust;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node in the tree of categories that features are filed under.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private Category parent;
	private List<Category> subCategories = new ArrayList<Category>();

	public Category(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Category getParent() {
		return parent;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	public void addSubCategory(Category category) {
		subCategories.add(category);
	}

	public List<Category> getSubCategories() {
		return subCategories;
	}
}
