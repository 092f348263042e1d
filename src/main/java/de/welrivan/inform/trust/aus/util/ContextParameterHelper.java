package de.welrivan.inform.trust.aus.util;

import de.fhhannover.inform.trust.ContextParameter;

/**
 * Builds the typed context parameters that features carry.
 */
public class ContextParameterHelper {

	public static ContextParameter getTimeStamp(String timestamp) {
		return new ContextParameter(ContextParameter.TIMESTAMP, timestamp);
	}

	public static ContextParameter getCtxLongitude(String longitude) {
		return new ContextParameter(ContextParameter.LONGITUDE, longitude);
	}

	public static ContextParameter getCtxLatitude(String latitude) {
		return new ContextParameter(ContextParameter.LATITUDE, latitude);
	}

	public static ContextParameter getArbitrary(String value) {
		return new ContextParameter(ContextParameter.ARBITRARY, value);
	}
}
