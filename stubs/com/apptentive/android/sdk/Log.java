// Stand-in for the Apptentive SDK's Log (com.apptentive.android.sdk.Log): writes to android.util.Log.
package com.apptentive.android.sdk;

public class Log {

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		android.util.Log.e(tag, message, throwable);
	}
}
