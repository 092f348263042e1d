package de.welrivan.inform.trust.aus.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import de.welrivan.inform.trust.aus.service.BroadcastService;

/**
 * Starts the background service and, once it is running,
 * opens the main activity.
 *
 */
public class SplashActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ComponentName cn = startService(new Intent(getApplicationContext(),BroadcastService.class));
		// startService returns null when the service cannot be found. In that case the main
		// activity is not opened and the splash stays.
		if(cn!=null){
			Intent mainIntent = new Intent(this,MainActivity.class);
			startActivity(mainIntent);
			finish();
		}
	}
}
