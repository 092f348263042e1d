/*
 * Base BroadcastReceiver for collectors. Each subclass turns a received Intent into a
 * FeatureGroup, and onReceive pushes that group's features one by one to the callback that the
 * pool sets at registration. Pushes are dropped until setCallback has run.
 */
package de.welrivan.inform.trust.aus.client.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.fhhannover.inform.trust.Feature;

public abstract class Collector extends BroadcastReceiver {
	private ICollectorCallback callback;
	
	public abstract String getId();
	
	public abstract FeatureGroup getFeatureGroup(Context c, Intent i);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.push(this.getFeatureGroup(context, intent));
	}
	
	void setCallback(ICollectorCallback cb) {
		this.callback = cb;
	}
	
	protected void push(Feature f) {
		// The field is read once into a local so that the null check and the lock use the same
		// object.
		ICollectorCallback cb = this.callback;
		if (cb == null) {
			return;
		}
		// Every collector in one pool locks the same callback, so the features of one group are
		// added without features from another push mixed in.
		synchronized (cb) {
			if (f != null ) {
				cb.addFeature(f);
			}
		}
	}
	
	protected void push(FeatureGroup fg) {
		ICollectorCallback cb = this.callback;
		if (cb == null) {
			return;
		}
		synchronized (cb) {
			if (fg != null) {
				for (Feature f : fg.getFeatures()) {
					cb.addFeature(f);
				}
			}
		}
	}
}
