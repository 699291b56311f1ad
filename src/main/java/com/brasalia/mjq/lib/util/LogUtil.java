/*
 * Sends every SDK log line to android.util.Log under one fixed tag, at verbose, debug, warn or
 * error level; init only writes one info line. The two-argument d joins its parts with no
 * separator.
 */
package com.brasalia.mjq.lib.util;

import android.util.Log;

/**
 * SDK日志，全部写入 android.util.Log
 */
public class LogUtil {
	private static final String TAG = "ZennonoSdk";

	public static void init() {
		Log.i(TAG, "log ready");
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String msg, String detail) {
		Log.d(TAG, msg + detail);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(Throwable e) {
		Log.w(TAG, e);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(Throwable e) {
		// The message is the throwable's toString, followed by its stack trace.
		Log.e(TAG, String.valueOf(e), e);
	}
}
