/*
 * Collects position, cell changes and GPS state, and forwards each as an intent start command to
 * SensorService. Each start command runs AsyncLocationTask for DEFAULT_MEASURE_TIME seconds. With
 * "active_scan_gps" set, the task posts message 1 so the Handler registers the cell and location
 * listeners, sleeps while MyLocationListener fills the shared last-position fields, and then posts
 * message 0 to send them. Otherwise it reads the last known fix itself and posts message 0 unless
 * the fix is unchanged or moved less than 0.1 m. onPostExecute removes the listeners after an
 * active round and releases the wakelock.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import de.welrivan.inform.trust.aus.util.DateUtil;
import de.welrivan.inform.trust.aus.util.Preferences;
import de.welrivan.inform.trust.aus.util.SystemWakeLock;

/**
 * Service that determines the current location (GPS or network), the GPS state
 * and GSM/CDMA cell changes and sends them to the SensorService.
 */
public class LocationService extends Service {

	private LocationListener		locationListenerGPS;
	private LocationListener		locationListenerNET;
	private TelephonyManager		telephonyManager;
	private PhoneStateListener		phonestateListener;
	
	private PowerManager.WakeLock	mWakelock;
	private Thread					thread;
	private LocationManager			locationManager;
	private Criteria				criteria;
	private Handler					mHandler;
	private GpsStateListener		gpsstateListener;
	/**
	 * Last reported cell ids: loaded from preferences in onCreate and written back on each change,
	 * so a restarted service does not report the same cell again.
	 */
	private int						lastGsmCellId;
	private int						lastCdmaCellId;

	// Intent attributes
	public static final String		GPS_LONGITUDE		= "GPS_LONGITUDE";
	public static final String		GPS_LATITUDE		= "GPS_LATITUDE";
	public static final String		GPS_DISTANCE		= "GPS_DISTANCE";
	public static final String		GPS_STATUS			= "GPS_STATUS";

	public static final String		CELL_GSM_PSC		= "CELL_GSM_PSC";
	public static final String		CELL_GSM_LAC		= "CELL_GSM_LAC";
	public static final String		CELL_GSM_ID			= "CELL_ID_GSM";

	public static final String		CELL_CDMA_BASESTATION_ID	= "CELL_CDMA_BASESTATION_ID";
	public static final String		CELL_CDMA_NETWORK_ID		= "CELL_CDMA_NETWORK_ID";
	public static final String		CELL_CDMA_SYSTEM_ID			= "CELL_CDMA_SYSTEM_ID";
	
	/**
	 * Update interval in milliseconds and minimum movement in meters, passed to
	 * requestLocationUpdates for both providers.
	 */
	private final int				MIN_TIME			= 3000;
	private final int				MIN_DISTANCE		= 1;
	/**
	 * Length of an active round in seconds; doInBackground multiplies it by 1000 for its sleep.
	 */
	private final int				DEFAULT_MEASURE_TIME = 10;
	/**
	 * Shared by MyLocationListener, the passive branch of doInBackground and message 0; message 0
	 * treats a longitude of 0 as having no position yet.
	 */
	private double					lastLongitude		= 0;
	private double					lastLatitude		= 0;
	private float					lastDistance		= 0;
	/**
	 * Previous fix used as the base for distanceTo. While it is null, lastDistance keeps its old
	 * value.
	 */
	private Location				lastLocation		= null;

	@Override
	public void onCreate() {
		super.onCreate();

		this.locationListenerGPS = new MyLocationListener();
		this.locationListenerNET = new MyLocationListener();
		this.locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

		this.phonestateListener = new MyPhoneStateListener();
		this.gpsstateListener = new GpsStateListener();
		this.telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		this.criteria = new Criteria();
		this.criteria.setAccuracy(Criteria.ACCURACY_FINE);

		// Acquired in onStartCommand when "wakelock_gps" is set. Released by message 0 after a
		// position was sent, else when the measurement round ends or the service is destroyed.
		this.mWakelock = SystemWakeLock.getNewWakeLock(this.getApplicationContext(), "WifiWakeLock");
		this.lastGsmCellId = Preferences.getPreferences(this.getApplicationContext()).getInt("cellid_gsm", 0);
		this.lastCdmaCellId = Preferences.getPreferences(this.getApplicationContext()).getInt("cellid_cdma", 0);
		// Registered once here and removed only in onDestroy, unlike the location listeners, which
		// stay registered only for an active round.
		this.locationManager.addGpsStatusListener(this.gpsstateListener);

		// Initialize the handler
		this.mHandler = new Handler() {

			// Runs on the thread that created the Handler in onCreate, not on the AsyncTask
			// worker. requestLocationUpdates without a Looper argument needs a thread with a
			// Looper, which is why message 1 registers the listeners here.
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// With no position yet, nothing is sent and a held wakelock stays held until
					// onPostExecute releases it.
					if (LocationService.this.lastLongitude != 0) {
						Intent intent = new Intent(getApplicationContext(), SensorService.class);
						intent.putExtra("de.welrivan.inform.trust.aus.TIMESTAMP", DateUtil.getCurrentTimestampXsd());
						intent.setAction("de.welrivan.inform.trust.aus.processor.action.LOCATION_CHANGED");
						intent.putExtra(LocationService.GPS_LONGITUDE, LocationService.this.lastLongitude);
						intent.putExtra(LocationService.GPS_LATITUDE, LocationService.this.lastLatitude);
						intent.putExtra(LocationService.GPS_DISTANCE, LocationService.this.lastDistance);
						
						startService(intent);
						if (LocationService.this.mWakelock.isHeld()) {
							LocationService.this.mWakelock.release();
						}
					}
				}
				else
					if (msg.what == 1) {
						// These registrations last until onPostExecute of the active round, or
						// onDestroy, removes them.
						LocationService.this.telephonyManager.listen(LocationService.this.phonestateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
						LocationService.this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LocationService.this.MIN_TIME, LocationService.this.MIN_DISTANCE,
								LocationService.this.locationListenerGPS);
						LocationService.this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LocationService.this.MIN_TIME, LocationService.this.MIN_DISTANCE,
								LocationService.this.locationListenerNET);
					}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Acquire a wakelock if configured
		boolean wakelock = Preferences.getBoolean(this.getApplicationContext(), "wakelock_gps", false);
		if (wakelock && !this.mWakelock.isHeld()) {
			this.mWakelock.acquire();
		}
		// Rounds started by overlapping start commands run concurrently and share the listeners
		// and last-position fields.
		new AsyncLocationTask().execute(DEFAULT_MEASURE_TIME);
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.thread != null) {
			this.thread.interrupt();
		}
		this.telephonyManager.listen(this.phonestateListener, PhoneStateListener.LISTEN_NONE);
		this.locationManager.removeUpdates(this.locationListenerGPS);
		this.locationManager.removeUpdates(this.locationListenerNET);
		this.locationManager.removeGpsStatusListener(this.gpsstateListener);
		if (this.mWakelock.isHeld()) {
			this.mWakelock.release();
		}
	}

	/**
	 * Phone-State Listener (only for GSM and CDMA cell)
	 */
	private final class MyPhoneStateListener extends PhoneStateListener {

		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

			if (location instanceof GsmCellLocation) {
				GsmCellLocation gsm = (GsmCellLocation) location;
				// The new id is stored at once, so repeated callbacks for the same cell send
				// nothing.
				if (LocationService.this.lastGsmCellId != gsm.getCid()) {
					Intent intent = new Intent(getApplicationContext(), SensorService.class);
					intent.putExtra("de.welrivan.inform.trust.aus.TIMESTAMP", DateUtil.getCurrentTimestampXsd());
					intent.setAction("de.welrivan.inform.trust.aus.processor.action.GSM_CELLID_CHANGED");
					intent.putExtra(LocationService.CELL_GSM_ID, gsm.getCid());
					intent.putExtra(LocationService.CELL_GSM_LAC, gsm.getLac());
					startService(intent);
					LocationService.this.lastGsmCellId = gsm.getCid();
					Preferences.getEditor(LocationService.this.getApplicationContext()).putInt("cellid_gsm", LocationService.this.lastGsmCellId).commit();
				}
			}
			else
				if (location instanceof CdmaCellLocation) {
					CdmaCellLocation cdma = (CdmaCellLocation) location;
					if (LocationService.this.lastCdmaCellId != cdma.getBaseStationId()) {
						Intent intent = new Intent(getApplicationContext(), SensorService.class);
						intent.putExtra("de.welrivan.inform.trust.aus.TIMESTAMP", DateUtil.getCurrentTimestampXsd());
						intent.setAction("de.welrivan.inform.trust.aus.processor.action.CDMA_CELLID_CHANGED");
						intent.putExtra(LocationService.CELL_CDMA_BASESTATION_ID, cdma.getBaseStationId());
						// The base station's coordinates are sent under the GPS keys as the int
						// values CdmaCellLocation returns, not as the double degrees that
						// LOCATION_CHANGED carries.
						intent.putExtra(LocationService.GPS_LATITUDE, cdma.getBaseStationLatitude());
						intent.putExtra(LocationService.GPS_LONGITUDE, cdma.getBaseStationLongitude());
						intent.putExtra(LocationService.CELL_CDMA_NETWORK_ID, cdma.getNetworkId());
						intent.putExtra(LocationService.CELL_CDMA_SYSTEM_ID, cdma.getSystemId());
						startService(intent);
						LocationService.this.lastCdmaCellId = cdma.getBaseStationId();
						Preferences.getEditor(LocationService.this.getApplicationContext()).putInt("cellid_cdma", LocationService.this.lastCdmaCellId).commit();
					}
				}

		}

	}

	/**
	 * The task that runs the worker part.
	 */
	private class AsyncLocationTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean removeListener) {

			// Only an active round registered listeners, so only then are they removed. An
			// interrupted active round also arrives here with true.
			if (removeListener) {
				LocationService.this.locationManager.removeUpdates(LocationService.this.locationListenerGPS);
				LocationService.this.locationManager.removeUpdates(LocationService.this.locationListenerNET);
				LocationService.this.telephonyManager.listen(LocationService.this.phonestateListener, PhoneStateListener.LISTEN_NONE);
			}
			if (LocationService.this.mWakelock.isHeld()) {
				LocationService.this.mWakelock.release();
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			Location networkLocation;
			Location gpsLocation;
			Location tmp;
			boolean remove = false;
			try {
				// In active mode, the listeners fill the shared fields during the sleep and
				// message 0 sends whatever they left. With params[0] equal to 10, the round lasts
				// 10000 ms.
				boolean active_scan_gps = Preferences.getBoolean(getApplicationContext(), "active_scan_gps", false);
				if (active_scan_gps) {
					LocationService.this.mHandler.sendEmptyMessage(1);
					remove = true;
					// Sleep for the given number of seconds to get measurements
					Thread.sleep(params[0] * 1000);
				}
				else {
					networkLocation = LocationService.this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					gpsLocation = LocationService.this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					// The network fix is preferred, and GPS is used only when no network fix is
					// known. With neither, the code falls through to message 0, which resends the
					// previous position if there is one.
					tmp = networkLocation == null ? gpsLocation : networkLocation;
					if (tmp != null) {
						// An identical latitude and longitude returns false before message 0, so
						// an unchanged passive fix is not sent again.
						if (tmp.getLatitude() == LocationService.this.lastLatitude && tmp.getLongitude() == LocationService.this.lastLongitude) {
							return false;
						}
						else {
							LocationService.this.lastLatitude = tmp.getLatitude();
							LocationService.this.lastLongitude = tmp.getLongitude();
							if (LocationService.this.lastLocation != null) {
								// lastLocation advances before the distance check. A 0.05 m move
								// is therefore dropped, but it becomes the base for the next
								// comparison.
								LocationService.this.lastDistance = LocationService.this.lastLocation.distanceTo(tmp);
								LocationService.this.lastLocation = tmp;
								// Accuracy is 10cm. If the distance is smaller,
								// it is ignored
								if (LocationService.this.lastDistance < 0.1) {
									return false;
								}
							}

							LocationService.this.lastLocation = tmp;
						}

					}
				}
				// Skipped if the sleep is interrupted; remove is still returned, so an active
				// round's listeners are removed anyway.
				LocationService.this.mHandler.sendEmptyMessage(0);
			}
			catch (InterruptedException e) {}

			return remove;
		}
	}

	/**
	 * GPS state listener. Notifies the SensorService if GPS gets enabled or disabled.
	 */
	private final class GpsStateListener implements GpsStatus.Listener {

		private void sendGpsState(String state) {
			Intent intent = new Intent(getApplicationContext(), SensorService.class);
			intent.putExtra("de.welrivan.inform.trust.aus.TIMESTAMP", DateUtil.getCurrentTimestampXsd());
			intent.setAction("de.welrivan.inform.trust.aus.processor.action.BC_GSM_STATE_CHANGED");
			intent.putExtra(LocationService.GPS_STATUS, state);
			startService(intent);
		}

		/**
		 * Every status event sends an intent. Events other than start and stop, such as a first
		 * fix or satellite updates, are reported as OTHER.
		 */
		public void onGpsStatusChanged(int event) {
			String state = "OTHER";
			switch (event) {
				case GpsStatus.GPS_EVENT_STARTED:
					state = "ENABLED";
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					state = "DISABLED";
					break;
			}
			sendGpsState(state);
		}

	}

	/**
	 * Implementation of the LocationListener interface
	 */
	private final class MyLocationListener implements LocationListener {

		/**
		 * Only records the fix; the round's message 0 does the sending. Both providers write the
		 * same fields, so whichever reported last wins.
		 */
		public void onLocationChanged(Location location) {
			LocationService.this.lastLatitude = location.getLatitude();
			LocationService.this.lastLongitude = location.getLongitude();
			if (LocationService.this.lastLocation != null) {
				LocationService.this.lastDistance = LocationService.this.lastLocation.distanceTo(location);
			}
			LocationService.this.lastLocation = location;
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

}
