package de.welrivan.inform.trust.aus.util;

import de.fhhannover.inform.trust.Category;

public class CategoryHelper {

	/**
	 * Builds the chain of categories for a dotted path, each with the path up to that point as its
	 * id and linked to its parent: "smartphone", "smartphone.system", "smartphone.system.memory".
	 * With sub, each is also added to its parent's sub-categories. Returns the last one.
	 */
	public static Category createCategoryWithSub(String path, boolean sub) {
		Category parent = null;
		String id = null;
		for (String part : path.split("\\.")) {
			id = (id == null) ? part : id + "." + part;
			Category c = new Category(id);
			if (parent != null) {
				c.setParent(parent);
				if (sub)
					parent.addSubCategory(c);
			}
			parent = c;
		}
		return parent;
	}
}
