/*
 * Requests one Wi-Fi scan per start command when Wi-Fi is enabled, then waits five seconds in the
 * background before the task finishes. With the "wakelock_wifi" preference set, a wake lock is
 * acquired on start and released in onPostExecute after that wait. Scan results are not read here.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import de.welrivan.inform.trust.aus.util.Preferences;
import de.welrivan.inform.trust.aus.util.SystemWakeLock;

public class WifiService extends Service {

    private PowerManager.WakeLock wakelock;
    private WifiManager wifiManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wakelock = SystemWakeLock.getNewWakeLock(getApplicationContext(), "AsyncWifiTask");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean wl = Preferences.getBoolean(getApplicationContext(), "wakelock_wifi", false);
        if (wl) {
            // Acquired only when not already held, so overlapping starts share one hold, which the
            // first finishing task releases.
            if (!wakelock.isHeld()) wakelock.acquire();
        }

        new AsyncWifiTask().execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public class AsyncWifiTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void params) {
            // Runs on the main thread after doInBackground returns, including after the
            // five-second wait or an early exit.
            if (wakelock.isHeld()) wakelock.release();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With Wi-Fi off, the task returns at once and the lock is released without waiting.
            if (wifiManager.isWifiEnabled()) {
                try {
                    // The five-second sleep keeps the task, and with it any wake lock, alive for
                    // that time after the scan request. An interrupt only shortens the wait.
                    wifiManager.startScan();
                    // wait some seconds
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {

                }
            }
            return null;
        }
    }
}
