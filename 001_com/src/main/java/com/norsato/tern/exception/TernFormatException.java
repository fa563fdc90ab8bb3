/*
 * A final TernException whose constructor only forwards its message.
 */
package com.norsato.tern.exception;

public final class TernFormatException extends TernException {

	public TernFormatException(String comment) {
		super(comment);
	}

}
