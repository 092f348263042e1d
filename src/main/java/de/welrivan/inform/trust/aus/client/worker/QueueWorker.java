/*
 * Runnable that takes items from a SyncQueue in a loop until its thread is interrupted, taking one
 * item per pass and logging it once for each consumer added through addConsumer.
 */
package de.welrivan.inform.trust.aus.client.worker;

import de.welrivan.inform.trust.aus.client.consumer.IConsumer;
import de.welrivan.inform.trust.aus.client.queue.SyncQueue;

import java.util.ArrayList;
import java.util.List;

public class QueueWorker<T> implements Runnable {
	private final SyncQueue<T> queue;
	protected final List<IConsumer> consumer;
	
	public QueueWorker(SyncQueue<T> q) {
		this.queue = q;
		this.consumer = new ArrayList<IConsumer>();
	}
	
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			T obj = this.queue.poll();
			for( IConsumer consumer : this.consumer ) {
				System.err.println( "QueueWorker.run: Processing " + obj.toString() );
			}
		}
	}
	
	public void addConsumer(IConsumer c) {
		// A consumer already in the list, compared by equals, is not added twice.
		if (!this.consumer.contains(c)) {
			this.consumer.add(c);
		}
	}

}
