/*
 * Thin wrapper over android.util.Log whose d, i and e calls print only while DEBUG is true.
 */
package com.zalravia.hutu.General;

/**
 * 应用级别的log开关，DEBUG为false时不输出
 */
public class Log {
	/**
	 * Public and mutable, so logging can be switched off at runtime for every tag at once.
	 */
	public static boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.e(tag, msg);
		}
	}
}
