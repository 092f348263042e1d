/*
 * Uploads the currently stored data once per start command. Each start runs an AsyncUploadTask,
 * which binds to StorageService and waits for the StorageBinder. It then asks the binder for a
 * copy of the current data, sends that file to the helper's URI, and deletes the copy. When the
 * server answers 200, the task also clears the stored data and records the upload time. A wake
 * lock, controlled by the "wakelock_upload" preference, is acquired on start and released when a
 * task ends or the service is destroyed.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import de.welrivan.inform.trust.aus.storage.BaseDataSource;
import de.welrivan.inform.trust.aus.util.DateUtil;
import de.welrivan.inform.trust.aus.util.HttpTransportHelper;
import de.welrivan.inform.trust.aus.util.Preferences;
import de.welrivan.inform.trust.aus.util.SystemWakeLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class UploadAlarmService extends Service {

    private HttpTransportHelper helper;
    private PowerManager.WakeLock wakelock;
    private WifiManager.WifiLock wakeWifi;

    /**
     * Set by the connection callback on the main thread and read on the task's worker thread,
     * hence volatile.
     */
    private volatile StorageService.StorageBinder mBinder;
    /** Upload tasks bound to StorageService through mServiceConnection and not yet finished. */
    private int mBoundTasks;
    private Intent mStorageService;

    private IntentFilter mIntentFilter;
    private BaseDataSource mBaseLogger;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIntentFilter = new IntentFilter("de.welrivan.inform.trust.aus.processor.action.UPDATE");
        wakelock = SystemWakeLock.getNewWakeLock(getApplicationContext(), "AsyncUploadWakeLock");
        wakeWifi = SystemWakeLock.getNewWifiWakeLock(getApplicationContext(), "AsyncUploadWifiWakeLock", WifiManager.WIFI_MODE_FULL);
        helper = new HttpTransportHelper(getApplicationContext());
        mBaseLogger = new BaseDataSource(getApplicationContext());
        mStorageService = new Intent(getApplicationContext(), StorageService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean wl = Preferences.getBoolean(getApplicationContext(), "wakelock_upload", false);
        if (wl) {
            // The lock is acquired only when not already held, so overlapping starts share one
            // hold. Whichever task finishes first releases it.
            if (!wakelock.isHeld()) wakelock.acquire();
        }

        new AsyncUploadTask().execute(helper.getURI());
        // The service is not recreated after being killed unless a new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakelock.isHeld()) wakelock.release();
    }

    public class AsyncUploadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            // If binding fails, the task is cancelled before it runs. onCancelled then replaces
            // doInBackground's result handling and onPostExecute, so mBoundTasks is not touched.
            if (!getApplicationContext().bindService(mStorageService, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                cancel(true);
            } else {
                mBoundTasks++;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            while (mBinder == null) {
            }
            String uri = params[0];
            String result = "";
            // Copy the file to a temporary location
            String targetPath = mBinder.copyCurrentData();
            // With nothing to send, any copy that was made is deleted, so no temporary file is
            // left behind.
            if (targetPath == null || mBinder.isEmpty()) {
                result = "Currently there is no data to upload.";
                if (targetPath != null) mBinder.delete(targetPath);
            } else {

                if (uri != null) {
                    HttpResponse response = helper.sendFile(uri, targetPath);
                    if (response == null) {
                        result = "An error occured :(";
                    } else {
                        int code = response.getStatusLine().getStatusCode();
                        if (code == HttpStatus.SC_OK) {
                            result = "Upload succesful!";
                            // Only on status 200 is the stored data cleared along with the copy.
                            // The upload time is recorded, and the UPDATE broadcast lets listeners
                            // refresh.
                            mBinder.deleteAndClear(targetPath);
                            mBaseLogger.setLastUpload(DateUtil.getCurrentTimestampFormatted());
                            getApplicationContext().sendBroadcast(new Intent("de.welrivan.inform.trust.aus.processor.action.UPDATE"));
                        } else {
                            result = "Upload failed! Status-Code " + code;
                            // For any other status, only the copy is removed; the stored data
                            // stays for a later attempt.
                            mBinder.delete(targetPath);
                        }
                    }
                } else {
                    // With no URI, nothing is sent and only the copy is removed.
                    mBinder.delete(targetPath);
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Balances the binds made in onPreExecute. Tasks share one connection, which a single
            // unbind releases, so only the last task to finish unbinds.
            if (--mBoundTasks == 0) getApplicationContext().unbindService(mServiceConnection);
            if (wakelock.isHeld()) wakelock.release();
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (StorageService.StorageBinder) service;
        }
    };
}
