/*
 * Checked exception that also logs its message at error level when constructed.
 */
package com.dalrilio.viz.exceptions;

import android.util.Log;

public class RFDataProviderException extends Exception {
	public RFDataProviderException(String msg) { 
		super(msg);
		Log.e("RFDataProviderException", msg);
	}
}
