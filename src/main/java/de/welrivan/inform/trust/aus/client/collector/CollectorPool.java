/*
 * Links collectors to a shared SyncQueue. Registering a collector makes this pool its callback,
 * and each non-null feature pushed to the pool, alone or from a group, is put on the queue for a
 * worker to poll.
 */
package de.welrivan.inform.trust.aus.client.collector;

import de.welrivan.inform.trust.aus.client.queue.SyncQueue;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;
import de.fhhannover.inform.trust.Feature;

import java.util.ArrayList;

public class CollectorPool implements ICollectorCallback {
	private SyncQueue<Feature> queue;
	private ArrayList<Collector> collectors;
	
	public CollectorPool(SyncQueue<Feature> q) {
		this.queue = q;
		this.collectors = new ArrayList<Collector>();
	}
	
	public void register(Collector c) {
		if (c != null) {
			// Collectors are unique by getId(). A later collector with an id already present is
			// ignored and never gets a callback.
			for (Collector ctmp : this.collectors) {
				if (ctmp.getId().equals(c.getId())) {
					return;
				}
			}
			c.setCallback(this);
			this.collectors.add(c);
		}
	}
	
	@Override
	public void addFeature(Feature f) {
		if (f != null) {
			this.queue.put(f);			
		}
	}

	@Override
	public void addFeature(FeatureGroup fg) {
		if (fg != null) {
			for (Feature f : fg.getFeatures()) {
				this.queue.put(f);
			}
		}
	}

}
