/*
 * Storage for items of type T: store a list, or query items matching a sample.
 */
package de.welrivan.inform.trust.aus.client.consumer;

import java.util.List;

public interface IStorage<T> {
	public List<T> query(T param);
	public void store(List<T> list);
}
