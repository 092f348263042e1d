/*
 * Lets the user either copy collected feature data to a storage path or upload it over HTTP, and
 * opens a chooser for sending feedback. onCreate wires the views, starts StorageService and binds
 * to it; the binder arrives later through mServiceConnection and is kept in mBinder. Each
 * background task spins until mBinder is set, asks the binder whether it holds data, works on a
 * copy made by the binder, and returns a status string that onPostExecute shows in statusView. The
 * storage path is the "storage_path" preference (default: the external storage directory) plus
 * "/features.db4o", and it is built again in onResume so a changed preference shows on return.
 */
package de.welrivan.inform.trust.aus.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.welrivan.inform.trust.aus.R;
import de.welrivan.inform.trust.aus.service.StorageService;
import de.welrivan.inform.trust.aus.storage.BaseDataSource;
import de.welrivan.inform.trust.aus.util.BaseInformation;
import de.welrivan.inform.trust.aus.util.DateUtil;
import de.welrivan.inform.trust.aus.util.HttpTransportHelper;
import de.welrivan.inform.trust.aus.util.Preferences;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class UploadActivity extends Activity {
	/**
	 * Volatile so the spin loops on the tasks' worker threads see the value that
	 * onServiceConnected writes on the main thread; without it a loop could keep reading null.
	 */
	private volatile StorageService.StorageBinder mBinder;
	private BaseDataSource mBaseLogger;
	
	private Button uploadButton;
	private Button saveButton;
	private TextView statusView;
	private TextView uploadPathView;
	private TextView storagePathView;
	private ProgressBar progressBarUpload;
	private ProgressBar progressBarStorage;
	private HttpTransportHelper helper;
	private Button feedback;

	/**
	 * A disconnect leaves mBinder unchanged, so the tasks keep using the last binder they got.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (StorageService.StorageBinder) service;
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Read again on each resume because the URI and storage preference can change while this
		// screen is in the background.
		uploadPathView.setText(helper.getURI());
		
		String path = (Preferences.getString(
				getApplicationContext(), "storage_path",
				Environment.getExternalStorageDirectory().getAbsolutePath())
				+ "/features.db4o");
		storagePathView.setText(path);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);

		mBaseLogger = new BaseDataSource(getApplicationContext());
		helper = new HttpTransportHelper(getApplicationContext());
		
		uploadButton = (Button) findViewById(R.id.buttonUpload);
		saveButton = (Button) findViewById(R.id.buttonSave);
		progressBarUpload = (ProgressBar) findViewById(R.id.progressBarUpload);
		// Both bars stay hidden until a task's onPreExecute shows them.
		progressBarUpload.setVisibility(ProgressBar.INVISIBLE);
		progressBarStorage = (ProgressBar) findViewById(R.id.progressBarStorage);
		progressBarStorage.setVisibility(ProgressBar.INVISIBLE);
		statusView = (TextView) findViewById(R.id.statusView);
		uploadPathView = (TextView) findViewById(R.id.uploadPathView);
		uploadPathView.setText(helper.getURI());
		storagePathView = (TextView) findViewById(R.id.storagePathView);

		String path = (Preferences.getString(
				getApplicationContext(), "storage_path",
				Environment.getExternalStorageDirectory().getAbsolutePath())
				+ "/features.db4o");
		storagePathView.setText(path);

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task per click because an AsyncTask instance can be executed only once.
				new AsyncStoreExternalTask().execute();
			}
		});

		uploadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URI is read at click time and reaches doInBackground as params[0].
				new AsyncUploadTask().execute(helper.getURI());
			}
		});
		
		feedback = (Button) findViewById(R.id.buttonFeedback);
		feedback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@mail.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, "Android Usage Study Feedback");
				// The body carries the id returned by BaseInformation.getIMEI, so the feedback can
				// be matched to this device's data.
				i.putExtra(Intent.EXTRA_TEXT   , "My id is " + BaseInformation.getIMEI(getApplicationContext(), true));
				startActivity(Intent.createChooser(i, "Send Email"));
			}
		});
		
		
		Intent service = new Intent(this, StorageService.class);
		// Starting the service as well as binding keeps it running after unbindService in
		// onDestroy, since a started service is not stopped by unbinding.
		getApplicationContext().startService(service);
		if (!getApplicationContext().bindService(service, mServiceConnection, BIND_AUTO_CREATE)) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds on the application context because the bind in onCreate was made on that same
		// context.
		getApplicationContext().unbindService(mServiceConnection);
	}

	public class AsyncStoreExternalTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The button stays disabled until onPostExecute, so a second copy cannot start while
			// one runs.
			saveButton.setEnabled(false);
			statusView.setText("");
			progressBarStorage.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String status = "";

			// wait until the storage service is bound
			while (mBinder == null) {
			}
			;

			if (mBinder.isEmpty()) {
				status = "No features to store.";
			} else {
				String storagePath = Preferences.getString(
						getApplicationContext(), "storage_path",
						Environment.getExternalStorageDirectory()
								.getAbsolutePath())
						+ "/features.db4o";

				// A non-null return (the new file's name) counts as success and null as failure;
				// the name itself is not used further.
				String newFile = mBinder.copyCurrentData(storagePath);
				if (newFile != null) {
					status = "Successfully stored. ";
				} else {
					status = "Failed to store.";
				}
			}

			return status;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			progressBarStorage.setVisibility(ProgressBar.INVISIBLE);
			saveButton.setEnabled(true);
			statusView.setText(s);
		}
	}

	public class AsyncUploadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			uploadButton.setEnabled(false);
			statusView.setText("");
			progressBarUpload.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// This text is also what is returned when the copy fails (file null) or when there is
			// no URI, because neither path assigns status.
			String status = "No features to upload.";

			// wait until the storage service is bound
			while (mBinder == null) {
			}
			;

			if (mBinder.isEmpty()) {
				status = "No features to upload.";
			} else {
				String url = params[0];
				// The no-argument copy yields a file made only for sending; every branch below
				// that reaches the server passes it to either delete or deleteAndClear.
				String file = mBinder.copyCurrentData();

				if (file != null && url != null) {
					HttpResponse response = helper.sendFile(url, file);
					if (response != null) {
						int responseCode = response.getStatusLine().getStatusCode();
						// Only status 200 counts as success; for example 201 or 204 take this
						// branch, which calls delete rather than deleteAndClear.
						if (responseCode != HttpStatus.SC_OK) {
							status = "Upload failed! Status-Code "
									+ responseCode;
							mBinder.delete(file);
						} else {
							status = "Upload successful.";
							mBinder.deleteAndClear(file);
							// After success, the upload time is recorded and the UPDATE action is
							// broadcast so receivers of that action can react.
							mBaseLogger.setLastUpload(DateUtil.getCurrentTimestampFormatted());
							getApplicationContext().sendBroadcast(new Intent("de.welrivan.inform.trust.aus.processor.action.UPDATE"));
						}
					} else {
						// Reached when sendFile returns no response at all, as opposed to a
						// response with an error code.
						status = "An error occured on upload.";
					}
				} else if (file != null) {
					// Without an upload URI nothing is sent, and the copy is removed.
					mBinder.delete(file);
				}
			}

			return status;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Restores the idle state set before the task ran: bar hidden, button enabled again.
			progressBarUpload.setVisibility(ProgressBar.INVISIBLE);
			statusView.setText(s);
			uploadButton.setEnabled(true);
		}
	}
}
