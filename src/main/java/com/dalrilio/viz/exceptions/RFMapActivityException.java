/*
 * Checked exception wrapping a single message string, nothing else added.
 */
package com.dalrilio.viz.exceptions;

public class RFMapActivityException extends Exception {
  public RFMapActivityException(String msg) { 
	super(msg); 
  }
}
