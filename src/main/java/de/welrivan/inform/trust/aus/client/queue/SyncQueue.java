package de.welrivan.inform.trust.aus.client.queue;

import java.util.LinkedList;
import java.util.Queue;

public class SyncQueue<T> {
	private boolean isEmpty = true;
	private final Queue<T> queue = new LinkedList<T>();

	public synchronized void put(T o) {
		if (o != null) {
			this.queue.add(o);
			this.isEmpty = false;
			System.err.println("SyncQueue.put: " + o.toString());
			this.notify();
		}
	}

	/**
	 * Waits once if the queue is empty; an interrupt ends the wait early, and null is then
	 * returned with the thread's interrupt flag kept set.
	 */
	public synchronized T poll() {
		try {
			if ( this.isEmpty() ) {
				this.wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		this.isEmpty = true;
		System.err.println("SyncQueue.get");
		this.notify();
		return this.queue.poll();
	}
	
	public synchronized boolean isEmpty() {
		return this.queue.isEmpty();
	}
}
