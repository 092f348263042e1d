/*
 * Stand-in for the db4o object database, which no registry serves: only the members that this
 * app calls. Objects are kept with Java serialization in the store file.
 */
package com.db4o.config;

import com.db4o.io.Storage;

/**
 * Accepts the app's settings; the stand-in keeps every object whole, so they change nothing.
 */
public class EmbeddedConfiguration {

	public EmbeddedConfiguration common() {
		return this;
	}

	public EmbeddedConfiguration file() {
		return this;
	}

	public void updateDepth(int depth) {
	}

	public void add(Object configurationItem) {
	}

	public void storage(Storage storage) {
	}

	public ObjectClass objectClass(Object clazz) {
		return new ObjectClass();
	}
}
