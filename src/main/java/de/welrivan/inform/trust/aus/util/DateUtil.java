package de.welrivan.inform.trust.aus.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps as xsd:dateTime text in UTC, e.g. 2026-12-16T12:00:00Z, a pattern that every Android
 * level formats, and as readable local text.
 */
public class DateUtil {

	public static String getCurrentTimestampXsd() {
		return getTimestampXsd(System.currentTimeMillis());
	}

	public static String getTimestampXsd(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	public static String getCurrentTimestampFormatted() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
