/*
 * Abstract unchecked base exception; subclasses only forward their message to RuntimeException.
 */
package com.norsato.tern.exception;

public abstract class TernException extends RuntimeException{

	public TernException(String comment){
		super(comment);
	}
}
