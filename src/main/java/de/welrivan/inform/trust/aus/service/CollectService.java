/*
 * An IntentService that, for each started intent, only prints a line to standard error on its
 * worker thread.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.IntentService;
import android.content.Intent;

public class CollectService extends IntentService {

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public CollectService(String name) {
		super(name);
	}

	/**
	 * The system creates the service through this constructor.
	 */
	public CollectService() {
		super("CollectService");
	}

	@Override
	protected void onHandleIntent(Intent msg) {
		System.err.println("CollectService.onHandleIntent");
	}
}
