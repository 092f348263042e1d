/*
 * Runs a QueueWorker over a new SyncQueue on its own thread for as long as the service lives. The
 * worker is built in the constructor, started on a fresh thread in onCreate and interrupted in
 * onDestroy. onBind returns null, so the service can be started but not bound.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.welrivan.inform.trust.aus.client.queue.SyncQueue;
import de.welrivan.inform.trust.aus.client.worker.QueueWorker;

public class CollectorService extends Service {

	private Runnable mWorker;
	private Thread wthread;

	public CollectorService() {
		mWorker = new QueueWorker<>(new SyncQueue<>());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.err.println("CollectorService started.");

		wthread = new Thread(mWorker);
		wthread.start();

		System.err.println("queueworker started.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		wthread.interrupt();
		System.err.println("CollectorService destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
