/*
 * Handler that is given one item of type T to process.
 */
package de.welrivan.inform.trust.aus.client.consumer;

public interface IConsumer<T> {
	public void process(T content);
}
