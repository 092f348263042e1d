/*
 * Uploads the stored data on a schedule read from the "update_interval" preference. onCreate binds
 * to StorageService and, only if that bind succeeds, starts a thread that sleeps for the chosen
 * interval and then sends message 1 to a main-thread Handler. The handler starts an
 * AsyncUploadTask with the helper's URI. The task follows the same copy, send and delete steps as
 * UploadAlarmService, but it neither records the upload time nor broadcasts. The binding stays
 * open for the service's lifetime and is released in onDestroy.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.welrivan.inform.trust.aus.util.HttpTransportHelper;
import de.welrivan.inform.trust.aus.util.Preferences;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class UploadService extends Service {

    /**
     * Written on the main thread by the connection callback and read on the task's worker thread,
     * hence volatile.
     */
    private volatile StorageService.StorageBinder mBinderStorage;

    private HttpTransportHelper helper;

    private Handler mHandler;
    private Thread thread;
    private Intent mStorageService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new HttpTransportHelper(getApplicationContext());
        mStorageService = new Intent(getApplicationContext(), StorageService.class);
        if (getApplicationContext().bindService(mStorageService, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        new AsyncUploadTask().execute(helper.getURI());
                    }
                }
            };

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // The preference is read again on every pass, so a change takes effect
                            // after the current sleep; "Never" ends the thread.
                            String updateIntervall = Preferences.getString(getApplicationContext(), "update_interval", "Never");
                            if (updateIntervall.equals("Never")) break;
                            if (updateIntervall.equals("Every hour")) {
                                // 60*60*1000 = 3,600,000 ms, one hour.
                                Thread.sleep(60 * 60 * 1000);
                            } else if (updateIntervall.equals("Once a day")) {
                                // 24*60*60*1000 = 86,400,000 ms, one day, which still fits in an
                                // int.
                                Thread.sleep(24 * 60 * 60 * 1000);
                            }
                            // The upload is triggered after the sleep, so the first one comes one
                            // interval after start rather than at once.
                            mHandler.sendEmptyMessage(1);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt wakes the sleeping thread, and the catch ends its loop.
        thread.interrupt();
        getApplicationContext().unbindService(mServiceConnection);
    }

    public class AsyncUploadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            while (mBinderStorage == null) {
            }
            String uri = params[0];
            String result = "";
            // Copy the file to a temporary location
            String targetPath = mBinderStorage.copyCurrentData();
            // With nothing to send, any copy that was made is deleted.
            if (targetPath == null || mBinderStorage.isEmpty()) {
                result = "Currently there is no data to upload.";
                if (targetPath != null) mBinderStorage.delete(targetPath);
            } else {

                if (uri != null) {
                    HttpResponse response = helper.sendFile(uri, targetPath);
                    if (response == null) {
                        result = "An error occured :(";
                    } else {
                        int code = response.getStatusLine().getStatusCode();
                        if (code == HttpStatus.SC_OK) {
                            result = "Upload succesful!";
                            // On status 200, both the copy and the stored data are cleared.
                            mBinderStorage.deleteAndClear(targetPath);
                        } else {
                            result = "Upload failed! Status-Code " + code;
                            // For any other status, only the copy is removed, so the data stays
                            // for the next scheduled run.
                            mBinderStorage.delete(targetPath);
                        }
                    }
                } else {
                    mBinderStorage.delete(targetPath);
                }
            }
            return result;
        }
    }


    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinderStorage = (StorageService.StorageBinder) service;
        }
    };
}
