/*
 * Checked exception whose only content is the message given to Exception.
 */
package com.dalrilio.viz.exceptions;

public class RFMLParseException extends Exception {
	public RFMLParseException(String msg) { 
		super(msg); 
	}
}
