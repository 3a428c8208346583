package com.seldania.sdk.util;

import android.util.Log;

/**
 * The SDK's logger: drops messages below the level set with {@link #setLogLevel(int)} and writes the rest
 * through android.util.Log.
 */
public class BtLog {

	private static final String TAG = "SeldaNia";

	private static int logLevel = Log.WARN;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void log(int level, String msg) {
		if (level >= logLevel) {
			Log.println(level, TAG, msg);
		}
	}

	public static void log(int level, String msg, Throwable t) {
		if (level >= logLevel) {
			Log.println(level, TAG, msg + '\n' + Log.getStackTraceString(t));
		}
	}

	public static void d(String tag, String format, Object... args) {
		if (Log.DEBUG >= logLevel) {
			Log.d(tag, String.format(format, args));
		}
	}

	public static void w(String tag, String format, Object... args) {
		if (Log.WARN >= logLevel) {
			Log.w(tag, String.format(format, args));
		}
	}

	private BtLog() {
	}
}
