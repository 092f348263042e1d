/*
 * Samples the device's cumulative mobile and total traffic counters each time the service is
 * started, turns them into byte deltas since the previous sample, and sends the four deltas and
 * the sample times to SensorService as an intent. onStartCommand launches one AsyncNetworkTask per
 * start. The task reads and rewrites the last* fields, so those fields carry the baseline from one
 * sample to the next for as long as this service instance lives. Non-mobile traffic is derived as
 * total minus mobile.
 */
package de.welrivan.inform.trust.aus.service;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.IBinder;

import de.welrivan.inform.trust.aus.util.DateUtil;

public class NetworkMonitorService extends Service {

    /**
     * Extra keys for the deltas and the previous sample time; each key string equals its field
     * name.
     */
    public static String TX_3G = "TX_3G";
    public static String TX_OTHER = "TX_OTHER";
    public static String RX_3G = "RX_3G";
    public static String RX_OTHER = "RX_OTHER";
    public static String PREVIOUS_MEASURE_TIMESTAMP = "PREVIOUS_MEASURE_TIMESTAMP";

    private long lastTx3g = 0;
    private long lastRx3g = 0;
    private long lastTxOther = 0;
    private long lastRxOther = 0;

    /**
     * Wall-clock time of the previous sample in ms; it is 0 until the first sample has been sent.
     */
    private long lastTimestamp = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public NetworkMonitorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        new AsyncNetworkTask().execute();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class AsyncNetworkTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            long tmpRx3g = TrafficStats.getMobileRxBytes();
            long tmpTx3g = TrafficStats.getMobileTxBytes();

            // An unsupported mobile counter counts as zero, so the subtraction below books all
            // traffic as "other".
            if (tmpRx3g == TrafficStats.UNSUPPORTED)
                tmpRx3g = 0;
            if (tmpTx3g == TrafficStats.UNSUPPORTED)
                tmpTx3g = 0;

            long tmpRxOther = TrafficStats.getTotalRxBytes() - tmpRx3g;
            long tmpTxOther = TrafficStats.getTotalTxBytes() - tmpTx3g;
            long timestamp = System.currentTimeMillis();

            // A zero baseline is taken from the current reading, so the first sample reports 0.
            // For example, lastRx3g 0 and tmpRx3g 5000 give a baseline of 5000 and curRx3g 0.
            if (lastRx3g == 0)
                lastRx3g = tmpRx3g;
            if (lastTx3g == 0)
                lastTx3g = tmpTx3g;
            if (lastRxOther == 0)
                lastRxOther = tmpRxOther;
            if (lastTxOther == 0)
                lastTxOther = tmpTxOther;

            long curRx3g = tmpRx3g - lastRx3g;
            long curTx3g = tmpTx3g - lastTx3g;
            long curRxOther = tmpRxOther - lastRxOther;
            long curTxOther = tmpTxOther - lastTxOther;

            // A negative delta means the counter fell below the baseline, for example after a
            // counter reset. In that case the whole current reading is reported: last 9000 and now
            // 1200 give 1200.
            if (curRx3g < 0)
                curRx3g = tmpRx3g;
            if (curTx3g < 0)
                curTx3g = tmpTx3g;
            if (curRxOther < 0)
                curRxOther = tmpRxOther;
            if (curTxOther < 0)
                curTxOther = tmpTxOther;

            lastRx3g = tmpRx3g;
            lastTx3g = tmpTx3g;
            lastRxOther = tmpRxOther;
            lastTxOther = tmpTxOther;

            // The action string tells the receiving side that this intent carries a traffic
            // measurement.
            Intent mSensorService = new Intent(getApplicationContext(), SensorService.class);
            mSensorService.setAction("de.welrivan.inform.trust.aus.processor.action.NETWORK_TRAFFIC");
            mSensorService.putExtra("de.welrivan.inform.trust.aus.TIMESTAMP",
                    DateUtil.getTimestampXsd(timestamp));

            // The previous sample time is attached before it is overwritten; it is 0 on the first
            // sample.
            mSensorService.putExtra(PREVIOUS_MEASURE_TIMESTAMP, lastTimestamp);
            lastTimestamp = timestamp;

            mSensorService.putExtra(RX_3G, curRx3g);
            mSensorService.putExtra(TX_3G, curTx3g);
            mSensorService.putExtra(RX_OTHER, curRxOther);
            mSensorService.putExtra(TX_OTHER, curTxOther);

            startService(mSensorService);

            return null;
        }
    }

}
