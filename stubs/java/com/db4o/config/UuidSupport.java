/*
 * Stand-in for the db4o object database, which no registry serves: only the members that this
 * app calls. Objects are kept with Java serialization in the store file.
 */
package com.db4o.config;

/**
 * A configuration item; accepted and not used.
 */
public class UuidSupport {
}
