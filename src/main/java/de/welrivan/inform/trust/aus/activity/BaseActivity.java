/*
 * Shows the stored counter, the last update and last upload values and the device identifier, and
 * refreshes them whenever an UPDATE broadcast arrives. onCreate binds the text views, creates the
 * data source and registers the receiver, then sends one message so the first fill takes the same
 * handler path as every later refresh. Each refresh opens the data source, reads one base array,
 * writes it to the views and closes the source again. onDestroy unregisters the receiver and
 * closes the source.
 */
package de.welrivan.inform.trust.aus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import de.welrivan.inform.trust.aus.R;
import de.welrivan.inform.trust.aus.storage.BaseDataSource;
import de.welrivan.inform.trust.aus.util.BaseInformation;

public class BaseActivity extends Activity {
	
	// view field variables
	private TextView viewCounter;
	private TextView lastUpdate;
	private TextView lastUpload;
	private TextView imei;
	
	// objects
	private UpdateReceiver updateReceiver;
	private BaseDataSource db;
	
	// handler for view updates
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			db.open(true);
			// Index 0 is the counter, 1 the last update and 3 the last upload; index 2 is not
			// shown.
			String[] base = db.getBase();
			viewCounter.setText(base[0]);
			// A "0" is shown as a dash, so {"5","0",x,"0"} displays 5, - and -.
			if(base[1].equals("0"))
				base[1]="-";
			if(base[3].equals("0"))
				base[3]="-";
			lastUpdate.setText(base[1]);
			lastUpload.setText(base[3]);	
			imei.setText(BaseInformation.getIMEI(getApplicationContext(), true));
			db.close();
		}
	};
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		// init UI values
		viewCounter = (TextView)findViewById(R.id.baseCounter);
		lastUpdate = (TextView) findViewById(R.id.lastUpdate);
		lastUpload = (TextView) findViewById(R.id.lastUpload);
		
		imei = (TextView) findViewById(R.id.imei);
		
		// init sqlite db instance
		db = new BaseDataSource(getApplicationContext());
		
		updateReceiver = new UpdateReceiver();
		IntentFilter intentFilter = new IntentFilter("de.welrivan.inform.trust.aus.processor.action.UPDATE");
		// Must be paired with the unregisterReceiver call in onDestroy, or the registration
		// outlives the activity.
		registerReceiver(updateReceiver, intentFilter);
		
		// manually populate view values
		mHandler.sendEmptyMessage(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateReceiver);
		db.close();
	}

    private class UpdateReceiver extends BroadcastReceiver{
 
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("de.welrivan.inform.trust.aus.processor.action.UPDATE")){
            	mHandler.sendEmptyMessage(0);
            }           
        }
    }
	
}
