package de.welrivan.inform.trust.aus.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.welrivan.inform.trust.aus.processor.IntentProcessor;
import de.welrivan.inform.trust.aus.util.ProcessorHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that instantiates an IntentProcessor and takes IntentObjects
 * that are sent via startService and then forwards the IntentObject to the IntentProcessor
 * That gets the feature-groups and sends them to the storage-service.
 * The intents are processed one by one.
 * With the calls of the binder-objects, the connected components can add intents
 * to the queue.
 */
public class DispatcherService extends Service {
	
    private Intent mStorageService;
    private volatile StorageService.StorageBinder mBinderStorage;
    private IntentProcessor mProcessor;
    
	
	private Thread looper;
	private List<Intent> mIntents;
	/**
	 * 10 * 1000 * 3 = 30,000 ms between queue drains, so a queued intent may wait up to 30 s.
	 */
	private static final int THREAD_PERIOD = 10* 1000 * 3;
	
	
	private final DispatchBinder mBinderDispatcher = new DispatchBinder();

	/**
	 * Lets bound components enqueue intents. It uses the same lock as onStartCommand.
	 */
	public class DispatchBinder extends Binder {
		public void addIntentToQueue(final Intent i) {
			synchronized (mIntents) {
				System.err.println("DispatcherService: " + i.getAction() + " received.");
				mIntents.add(i);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.getApplicationContext().unbindService(mServiceConnection);
		looper.interrupt();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinderDispatcher;
	}
	
    /**
     * mBinderStorage is set here on connect and read by the dispatch thread.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinderStorage = (StorageService.StorageBinder) service;
		}

    };

    private void initProcessor() {
    	mProcessor = ProcessorHelper.getDefaultIntentProcessor();
    } 
    
    private void initService() {
    	mStorageService = new Intent(getApplicationContext(), StorageService.class);
    	mIntents = new ArrayList<Intent>();
    	if (!getApplicationContext().bindService(mStorageService, mServiceConnection,
				BIND_AUTO_CREATE)) {
    	}
    }
    
    private void initThread() {
    	looper = new Thread(new DispatchRunnable());
    	looper.start();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (mIntents) {
            mIntents.add(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initService must run before initThread, because the runnable locks on mIntents, which
        // initService creates.
        initProcessor();
        initService();
        initThread();
    }
    
    private class DispatchRunnable implements Runnable {

		@Override
		public void run() {
			ArrayList<Intent> tmp;
			boolean destroyed = false;
			while (true) {
				synchronized (mIntents) {
					// Copies and clears the queue under the lock, then processes without it, so
					// producers are not blocked while intents are handled.
					tmp = new ArrayList<Intent>(mIntents);
					mIntents.clear();
				}
				if (tmp.size() > 0) {
					//wait for storage ready
					while (mBinderStorage == null) {
						//no sleep here
					}
						
					for (Intent intent : tmp) {
						List<FeatureGroup> fg = mProcessor.processIntent(getApplicationContext(), intent);
						// Only non-empty results are passed to storage.
						if (fg != null && fg.size() > 0) {
							mBinderStorage.store(fg);
						}
					}
				}
				
				// onDestroy interrupts the sleep: the intents queued until then are handled above,
				// then the thread ends.
				if (destroyed) return;
				try {
					Thread.sleep(THREAD_PERIOD);
				} catch (InterruptedException e) {
					destroyed = true;
				}
			}
		}
    }
}
