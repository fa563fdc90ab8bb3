/*
 * The UNSET offset: it uses the below-range minutes value and prints as a dash.
 */
package com.norsato.timezone;

final class UnsetOffset extends TimeOffset {
	UnsetOffset() {
		super();
	}

	@Override
	public final String toString() {
		return "-";
	}
}
