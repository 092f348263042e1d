/*
 * Stand-in for the maker's feature library (de.fhhannover.inform.trust), which no registry
 * serves: only the members that this app calls.
 */
package de.fhhannover.inform.trust;

import java.io.Serializable;

/**
 * A typed value describing the context of a feature, such as the time or the position it was
 * measured at.
 */
public class ContextParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TIMESTAMP = 0;
	public static final int LONGITUDE = 1;
	public static final int LATITUDE = 2;
	public static final int ARBITRARY = 3;

	private int type;
	private String value;

	public ContextParameter(int type, String value) {
		this.type = type;
		this.value = value;
	}
}
