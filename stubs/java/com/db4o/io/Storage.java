/*
 * Stand-in for the db4o object database, which no registry serves: only the members that this
 * app calls. Objects are kept with Java serialization in the store file.
 */
package com.db4o.io;

/**
 * How the store file is accessed; the stand-in always reads and writes the file whole.
 */
public interface Storage {
}
