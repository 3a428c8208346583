/*
 * Times code sections: start returns a millisecond timestamp that callers later pass to progress
 * or finish to log the elapsed time.
 */
package com.dalrilio.viz.util;

import android.util.Log;

public class BenchmarkUtil {
	public static long start() {
		return System.currentTimeMillis();
	}
	public static long start(String TAG, String message) {
		Log.d(TAG, message + " - START");
		return start();
	}
	
	public static void progress(long t, int thresholdDt, String TAG, String message) {
		long dt = System.currentTimeMillis() - t;
		// Strictly greater, so a threshold of 0 still skips runs that took 0 ms.
		if(dt > thresholdDt) {
		    Log.d(TAG, message + " - took " + dt + " ms");
		}
	}
	
	public static void finish(long t, int thresholdDt, String TAG, String message) {
		progress(t, thresholdDt, TAG, message + " COMPLETE");
	}
}
