package de.welrivan.inform.trust.aus.util;

import de.welrivan.inform.trust.aus.processor.AppMatcher;
import de.welrivan.inform.trust.aus.processor.BluetoothMatcher;
import de.welrivan.inform.trust.aus.processor.GpsMatcher;
import de.welrivan.inform.trust.aus.processor.IntentProcessor;
import de.welrivan.inform.trust.aus.processor.NetworkMatcher;
import de.welrivan.inform.trust.aus.processor.PowerMatcher;
import de.welrivan.inform.trust.aus.processor.StorageEventMatcher;
import de.welrivan.inform.trust.aus.processor.SystemMatcher;

public class ProcessorHelper {

	/**
	 * An IntentProcessor with all seven matchers registered.
	 */
	public static IntentProcessor getDefaultIntentProcessor() {
		IntentProcessor processor = new IntentProcessor();
		processor.registerProcessor(new AppMatcher());
		processor.registerProcessor(new BluetoothMatcher());
		processor.registerProcessor(new GpsMatcher());
		processor.registerProcessor(new NetworkMatcher());
		processor.registerProcessor(new PowerMatcher());
		processor.registerProcessor(new StorageEventMatcher());
		processor.registerProcessor(new SystemMatcher());
		return processor;
	}
}
