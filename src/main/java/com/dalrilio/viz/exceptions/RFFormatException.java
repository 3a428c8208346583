/*
 * Checked exception holding just a message, with no cause or extra fields.
 */
package com.dalrilio.viz.exceptions;

public class RFFormatException extends Exception {
	public RFFormatException(String msg) { 
		super(msg); 
	}
}
