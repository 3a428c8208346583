/*
 * Checked exception carrying only its message, passed straight to Exception.
 */
package com.dalrilio.viz.exceptions;

public class RFShortcodeException extends Exception {
	public RFShortcodeException(String msg) { 
		super(msg); 
	}
}
