package de.welrivan.inform.trust.aus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.welrivan.inform.trust.aus.R;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.storage.CustomLogCursorAdapter;
import de.welrivan.inform.trust.aus.storage.LogDataSource;
import de.welrivan.inform.trust.aus.util.Logger;

/**
 * Provides the log UI.
 * This ListView based component contains all the app specific entries.
 *
 */
public class LogActivity extends Activity {

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver updateReceiver;

	// view ui instances
	private ListView listView;
	private Button clearButton;
	private ProgressBar progressBar;
	private ArrayAdapter<FeatureGroup> adapter;
	private RefreshTask refreshTask;

	// cursor adapters
	private CursorAdapter mCursorAdapter;
	
	// field values for mapping
	private String[] columns = new String[]{"date","name","value"};
	/**
	 * Paired by position with columns: date to feature_date, name to feature_id, value to
	 * feature_value. Both arrays must keep the same length and order.
	 */
	private int[] ids = new int[]{R.id.feature_date,R.id.feature_id,R.id.feature_value};

	// handler for view updates
	private Handler mHandler = new Handler(){
		// Broadcasts and the clear thread both go through this handler, so the task is always
		// started on the UI thread. An AsyncTask instance can run only once.
		public void handleMessage(Message msg){
			// a new async task instance must be created everytime
			new RefreshTask().execute(100);
		}
	};

	/**
	 * Log data source to access log entries.
	 */
	private LogDataSource db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);

		listView = (ListView)  findViewById(R.id.listView);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			}
		});

		clearButton = (Button)  findViewById(R.id.button1);
		clearButton.setOnClickListener(new OnClickListener() {
			/*
			 * (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(View v) {
				// clearLog runs off the UI thread. The refresh is requested afterwards, so the
				// list shows the emptied log.
				new Thread(new Runnable() {
					public void run() {
						db.clearLog();
						mHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});

		// The button stays hidden until a refresh finds entries.
		clearButton.setVisibility(View.INVISIBLE);

		progressBar = (ProgressBar)  findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		db = new LogDataSource(getApplicationContext());
		// Opened once and closed in onDestroy. RefreshTask and the clear thread share this
		// instance.
		db.open(true);

		updateReceiver = new UpdateReceiver();
		IntentFilter intentFilter = new IntentFilter("de.welrivan.inform.trust.aus.processor.action.UPDATE");
		registerReceiver(updateReceiver, intentFilter);
		
		refreshTask = new RefreshTask();
		refreshTask.execute(100);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateReceiver);
		db.close();
	}
	
	/**
	 * Custom async task to create and hide the progress bar.
	 *
	 */
	public class AsyncInitTask extends AsyncTask<Void, Void, Void>{

		/**
		 * onPreExecute runs on the UI thread, so views may be changed here. doInBackground does
		 * nothing, so onPostExecute follows at once.
		 */
		protected void onPreExecute(){
			super.onPreExecute();

			listView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			adapter = new FeatureArrayAdapter(LogActivity.this, R.layout.list_item, Logger.mFeatureGroups);
			listView.setAdapter(adapter);
			listView.setTextFilterEnabled(true);
			listView.setOnItemClickListener(new OnItemClickListener() {
				/*
				 * (non-Javadoc)
				 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
				 */
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
				}
			});

			updateReceiver = new UpdateReceiver();
			IntentFilter intentFilter = new IntentFilter("de.welrivan.inform.trust.aus.processor.action.UPDATE");
			registerReceiver(updateReceiver, intentFilter);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			progressBar.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Custom asynchronous task for view loading and updating.
	 * 
	 *
	 */
	private class RefreshTask extends AsyncTask<Integer, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Integer... params) {
			// Runs on a worker thread. A null cursor leaves the current list untouched.
			return db.getCursorForFeatureGroups(params[0]);
		}
		
		@Override
		protected void onPostExecute(Cursor c) {
			if(c!=null){
				// Managing the cursor ties it to the activity's lifecycle. The cursor it replaces is
				// released and closed here.
				startManagingCursor(c);
				CursorAdapter old = mCursorAdapter;
				mCursorAdapter = new CustomLogCursorAdapter(getApplicationContext(),R.layout.list_item,c,columns,ids);
				listView.setAdapter(mCursorAdapter);
				if (old != null) {
					stopManagingCursor(old.getCursor());
					old.getCursor().close();
				}
				
				// Clearing is offered only when there are entries to delete.
				if(c.getCount()==0)
					clearButton.setVisibility(View.INVISIBLE);
				else
					clearButton.setVisibility(View.VISIBLE);
			}
			
		}

	}

	/**
	 * Internal receiver class to handle broadcasts from 
	 * the background service. Receiving intent actions will
	 * trigger view updates.
	 * 
	 *
	 */
	private class UpdateReceiver extends BroadcastReceiver{

		/* 
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("de.welrivan.inform.trust.aus.processor.action.UPDATE")){
				mHandler.sendEmptyMessage(0);
			}           
		}
	}
}
