/*
 * Buffers FeatureGroups in memory and writes them in batches to the Db4o store and two log
 * sources. Groups arrive either through started intents, which the default IntentProcessor turns
 * into groups, or through StorageBinder's store methods called by bound clients. A background
 * thread sends message 1 to the main-thread Handler once a minute. If no flush is running and the
 * queue is not empty, the handler starts an AsyncStorageTask: it takes the queued groups under the
 * list's lock, stores and logs them, and then broadcasts an UPDATE intent. StorageBinder also
 * exposes the storage's copy and delete operations, which the upload services use.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.welrivan.inform.trust.aus.activity.FeatureListener;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.processor.IntentProcessor;
import de.welrivan.inform.trust.aus.storage.BaseDataSource;
import de.welrivan.inform.trust.aus.storage.Db4oStorageImpl;
import de.welrivan.inform.trust.aus.storage.LogDataSource;
import de.welrivan.inform.trust.aus.util.ProcessorHelper;
import de.fhhannover.inform.trust.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageService extends Service {

    private final StorageBinder mBinder = new StorageBinder();
    private IntentProcessor mProcessor;

    private BaseDataSource mBaseLogger;
    private LogDataSource mLogger;

    /**
     * True from onPreExecute to onPostExecute of the flush task. Both callbacks run on the main
     * thread, as does the handler that checks this flag, so at most one timer-driven flush runs at
     * a time.
     */
    private boolean isRunning = false;
    private FeatureGroup lastFeatureGroup = null;

    /**
     * Maximum number of groups moved per flush; 0 means no limit, and the whole queue is taken.
     */
    private static int DEFAULT_QUEUESIZE = 0;

    /**
     * Every access that checks the size and then changes the contents holds this list's monitor,
     * so such steps never interleave with stores.
     */
    private List<FeatureGroup> mFeatureGroups;
    private Db4oStorageImpl mStorage;

    private Thread mFlushTimer;

    private Handler mHandler;
    private AsyncStorageTask mFlush;

    @Override
    public void onCreate() {
        super.onCreate();
        mProcessor = ProcessorHelper.getDefaultIntentProcessor();
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null list from the processor is ignored by store(List).
        List<FeatureGroup> fg = mProcessor.processIntent(getApplicationContext(), intent);
        mBinder.store(fg);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running flush finishes first, then what is still queued is written before the close.
        if (isRunning) {
            try {
                mFlush.get();
            } catch (Exception e) {
            }
        }
        // Called directly, so this last write runs synchronously on the main thread and finishes
        // before the store is closed.
        new AsyncStorageTask().doInBackground();
        mStorage.close();
        mFlushTimer.interrupt();
    }

    private void init() {
        mLogger = new LogDataSource(this.getApplicationContext());
        mBaseLogger = new BaseDataSource(this.getApplicationContext());
        mFeatureGroups = Collections.synchronizedList(new ArrayList<FeatureGroup>());
        mStorage = new Db4oStorageImpl(getApplicationContext());

        // Created in onCreate, so messages are handled on the main thread, the same thread that
        // sets isRunning.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 && isRunning == false) {
                    synchronized (mFeatureGroups) {
                        // With an empty queue no task is started, and isRunning stays false.
                        if (mFeatureGroups.size() < 1) return;
                    }

                    mFlush = new AsyncStorageTask();
                    mFlush.execute();
                }
            }
        };

        // periodically triggers a flush of the queued feature groups
        mFlushTimer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        mHandler.sendEmptyMessage(1);
                        // The message is sent before the first sleep, so a flush check runs right
                        // after the thread starts. The interrupt in onDestroy ends the loop
                        // through the catch.
                        Thread.sleep(60 * 1000);
                    }
                } catch (InterruptedException e) {
                }
            }
        });

        mFlushTimer.start();
    }

    public class StorageBinder extends Binder {

        /**
         * Only store(Feature) notifies these listeners; null and duplicate listeners are not
         * added.
         */
        private ArrayList<FeatureListener> listener = new ArrayList<FeatureListener>();

        public void addListener(FeatureListener fl) {
            if (fl != null && listener.contains(fl) == false) {
                listener.add(fl);
            }
        }

        public List<Feature> query(Feature o) {
            return null;
        }

        public void store(Feature o) {

            if (o != null) {
                // Each single Feature is wrapped in its own group, keyed by the feature's id.
                FeatureGroup fg = new FeatureGroup(o.getId());
                fg.addFeature(o);

                synchronized (mFeatureGroups) {
                    mFeatureGroups.add(fg);
                }
                for (FeatureListener fl : listener) {
                    fl.processFeature(o);
                }

            }
        }

        public void store(List<FeatureGroup> fg) {
            if (fg != null) {
                synchronized (mFeatureGroups) {
                    for (FeatureGroup f : fg) {
                        mFeatureGroups.add(f);
                    }
                }

            }
        }

        public void store(FeatureGroup fg) {
            if (fg != null) {
                synchronized (mFeatureGroups) {
                    // Only this overload sets lastFeatureGroup, so getLastUpdate does not reflect
                    // groups added through the other store methods.
                    StorageService.this.lastFeatureGroup = fg;
                    mFeatureGroups.add(fg);
                }
            }
        }


        public FeatureGroup getLastUpdate() {
            return StorageService.this.lastFeatureGroup;
        }

        /**
         * @see de.welrivan.inform.trust.aus.storage.Db4oStorageImpl#copyCurrentData()
         */
        public String copyCurrentData() {
            return mStorage.copyCurrentData();
        }

        /**
         * @see de.welrivan.inform.trust.aus.storage.Db4oStorageImpl#copyCurrentData(String)
         */
        public String copyCurrentData(String path) {
            return mStorage.copyCurrentData(path);
        }

        /**
         * @see de.welrivan.inform.trust.aus.storage.Db4oStorageImpl#isEmpty()
         */
        public boolean isEmpty() {
            return mStorage.isEmpty();
        }

        /**
         * @see de.welrivan.inform.trust.aus.storage.Db4oStorageImpl#delete(String)
         */
        public boolean delete(String absolutePath) {
            return mStorage.delete(absolutePath);
        }

        /**
         * @see de.welrivan.inform.trust.aus.storage.Db4oStorageImpl#deleteAndClear(String)
         */
        public boolean deleteAndClear(String absolutePath) {
            return mStorage.deleteAndClear(absolutePath);
        }
    }

    private class AsyncStorageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            isRunning = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isRunning = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<FeatureGroup> fgs;
            synchronized (mFeatureGroups) {
                int size = mFeatureGroups.size();
                if (size <= 0) return null;
                // Example: with DEFAULT_QUEUESIZE 50 and 120 groups queued, the first 50 are taken
                // in order and 70 stay queued. With a limit of 0, the else branch takes
                // everything.
                if (size > DEFAULT_QUEUESIZE && DEFAULT_QUEUESIZE != 0) {
                    fgs = new ArrayList<FeatureGroup>(DEFAULT_QUEUESIZE);
                    for (int i = 0; i < DEFAULT_QUEUESIZE; i++) {
                        fgs.add(mFeatureGroups.get(0));
                        mFeatureGroups.remove(0);
                    }
                } else {
                    fgs = new ArrayList<FeatureGroup>(mFeatureGroups);
                    mFeatureGroups.clear();
                }
            }
            // The write and the logging run outside the lock, so stores can go on while the I/O
            // happens.
            mStorage.store(fgs);
            mLogger.addLogEntries(fgs);
            // The counter grows by the number of features, not groups: groups with 2 and 3
            // features add 5.
            mBaseLogger.incCounter(calculateFeatureSize(fgs));

            getApplicationContext().sendBroadcast(new Intent("de.welrivan.inform.trust.aus.processor.action.UPDATE"));

            return null;
        }

        private int calculateFeatureSize(List<FeatureGroup> fgs) {
            int count = 0;
            for (FeatureGroup fg : fgs) {
                count += fg.getFeatures().size();
            }
            return count;
        }
    }

}
