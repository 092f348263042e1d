/*
 * Stand-in for the db4o object database, which no registry serves: only the members that this
 * app calls. Objects are kept with Java serialization in the store file.
 */
package com.db4o;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every stored object and, through it, every object reachable from it. commit writes them
 * all to the file in one graph, so shared objects stay shared after a reopen.
 */
public class ObjectContainer {

	private final File file;
	private ArrayList<Object> stored;
	private boolean closed;

	@SuppressWarnings("unchecked")
	ObjectContainer(String path) {
		file = new File(path);
		if (file.exists() && file.length() > 0) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				stored = (ArrayList<Object>) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new IllegalStateException("cannot read " + path, e);
			}
		} else {
			stored = new ArrayList<Object>();
			commit();
		}
	}

	private void checkOpen() {
		if (closed)
			throw new IllegalStateException("the object container is closed");
	}

	public void store(Object o) {
		checkOpen();
		for (Object kept : stored) {
			if (kept == o)
				return;
		}
		stored.add(o);
	}

	public void commit() {
		checkOpen();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(stored);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	/**
	 * Commits and closes; false when the container was closed already.
	 */
	public boolean close() {
		if (closed)
			return false;
		commit();
		closed = true;
		return true;
	}

	/**
	 * Every kept object of the given class, those reachable from a stored object included.
	 */
	public <T> ObjectSet<T> queryByExample(final Class<?> template) {
		checkOpen();
		final List<T> found = new ArrayList<T>();
		try (ObjectOutputStream walker = new ObjectOutputStream(OutputStream.nullOutputStream()) {
			{
				enableReplaceObject(true);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected Object replaceObject(Object obj) {
				// called once for each object in the graph
				if (template.isInstance(obj))
					found.add((T) obj);
				return obj;
			}
		}) {
			walker.writeObject(stored);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new ObjectSet<T>(found);
	}
}
