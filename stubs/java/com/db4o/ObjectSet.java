/*
 * Stand-in for the db4o object database, which no registry serves: only the members that this
 * app calls. Objects are kept with Java serialization in the store file.
 */
package com.db4o;

import java.util.Iterator;
import java.util.List;

/**
 * The result of a query.
 */
public class ObjectSet<T> {

	private final List<T> items;
	private final Iterator<T> iterator;

	ObjectSet(List<T> items) {
		this.items = items;
		this.iterator = items.iterator();
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public T next() {
		return iterator.next();
	}

	public int size() {
		return items.size();
	}
}
