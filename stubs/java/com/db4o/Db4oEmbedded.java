/*
 * Stand-in for the db4o object database, which no registry serves: only the members that this
 * app calls. Objects are kept with Java serialization in the store file.
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration();
	}

	/**
	 * Opens the store file at path, creating it when missing and loading what it holds.
	 */
	public static ObjectContainer openFile(EmbeddedConfiguration config, String path) {
		return new ObjectContainer(path);
	}
}
