/*
 * Checked exception that carries only a message passed to Exception.
 */
package com.dalrilio.viz.exceptions;

public class RFActionException extends Exception {
	public RFActionException(String msg) { 
		super(msg); 
	}
}
