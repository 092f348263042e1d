/*
 * Stand-in for the db4o object database, which no registry serves: only the members that this
 * app calls. Objects are kept with Java serialization in the store file.
 */
package com.db4o.config;

/**
 * Settings for one stored class; accepted and not used.
 */
public class ObjectClass {

	public ObjectField objectField(String name) {
		return new ObjectField();
	}

	public static class ObjectField {

		public void indexed(boolean flag) {
		}
	}
}
