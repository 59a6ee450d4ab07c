/*
 * Wraps android.util.Log with one shared tag and a global enabled switch. Every message method
 * does nothing while enabled is false. The level constants equal Log's priority values, so they
 * can be passed to isLoggable.
 */
package com.velvitia.base.util;

import android.util.Log;

public class Logger {
	public static final int LOG_VERBOSE = 2;
	public static final int LOG_DEBUG = 3;
	public static final int LOG_INFO = 4;
	public static final int LOG_WARN = 5;
	public static final int LOG_ERROR = 6;
	public static final int LOG_ASSERT = 7;

	/**
	 * Public and static, and read on every call, so setting it to false silences all later
	 * messages process-wide.
	 */
	public static boolean enabled = true;
	public static String tag = "";

	public static void verbose(String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	public static void verbose(String msg, Throwable tr) {
		if (enabled) {
			Log.v(tag, msg, tr);
		}
	}

	public static void debug(String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String msg, Throwable tr) {
		if (enabled) {
			Log.d(tag, msg, tr);
		}
	}
	
	/**
	 * The format is applied only when enabled, so disabled logging skips the String.format work. A
	 * mismatched format still throws at that point.
	 */
	public static void debugFormat(String format, Object... args) {
		if (enabled) {
			Log.d(tag, String.format(format, args));
		}
	}

	public static void info(String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void info(String msg, Throwable tr) {
		if (enabled) {
			Log.i(tag, msg, tr);
		}
	}

	public static void warn(String msg) {
		if (enabled) {
			Log.w(tag, msg);
		}
	}

	public static void warn(String msg, Throwable tr) {
		if (enabled) {
			Log.w(tag, msg, tr);
		}
	}

	public static void error(String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void error(String msg, Throwable tr) {
		if (enabled) {
			Log.e(tag, msg, tr);
		}
	}

	public static String getStackTrace(Throwable tr) {
		return Log.getStackTraceString(tr);
	}

	/**
	 * Ignores enabled and asks Log whether the shared tag is loggable at that level.
	 */
	public static boolean isLoggable(int level) {
		return Log.isLoggable(tag, level);
	}

	public static void setTag(String tagStr) {
		tag = tagStr;
	}
}
