/*
 * Forwards every intent it receives to DispatcherService. onCreate binds to DispatcherService, and
 * onHandleIntent puts each intent on the binder's queue. IntentService handles intents one at a
 * time on a worker thread, while onServiceConnected stores the binder on the main thread. That is
 * why mDispatcherBinder is volatile, and why onHandleIntent waits until the binder is set.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SensorService extends IntentService {

    private Intent mDispatcherService;
    private volatile DispatcherService.DispatchBinder mDispatcherBinder;

    public SensorService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDispatcherService = new Intent(getApplicationContext(), DispatcherService.class);

        if (!getApplicationContext().bindService(mDispatcherService, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            // TODO: no major error handling yet.
        }
    }

    /**
     * Important! Do not call the constructor of this class!
     */
    public SensorService() {
        super("SensorService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate through the same connection object.
        getApplicationContext().unbindService(mServiceConnection);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Waits until onServiceConnected has stored the binder, so the first intents can arrive
        // before the connection exists.
        while (mDispatcherBinder == null) {
        }
        mDispatcherBinder.addIntentToQueue(intent);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires DispatcherService's onBind to return a DispatchBinder.
            mDispatcherBinder = (DispatcherService.DispatchBinder) service;
        }
    };
}
