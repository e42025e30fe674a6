package com.zenbevio.renmerel.logging;

import android.util.Log;

/**
 * The SDK's log. A message with arguments is a format string; one without is logged as given.
 */
public final class Logger {
	private static final String TAG = "RenmeRel";

	private Logger() {
	}

	private static String format(String format, Object... args) {
		return args.length == 0 ? String.valueOf(format) : String.format(format, args);
	}

	public static void debug(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public static void info(String format, Object... args) {
		Log.i(TAG, format(format, args));
	}

	public static void warn(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	public static void error(String format, Object... args) {
		Log.e(TAG, format(format, args));
	}
}
