package de.welrivan.inform.trust.aus.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Timestamps as xsd:dateTime text, e.g. 2026-12-16T12:00:00+01:00, and as readable local text.
 */
public class DateUtil {

	public static String getCurrentTimestampXsd() {
		return getTimestampXsd(System.currentTimeMillis());
	}

	public static String getTimestampXsd(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(millis));
	}

	public static String getCurrentTimestampFormatted() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
