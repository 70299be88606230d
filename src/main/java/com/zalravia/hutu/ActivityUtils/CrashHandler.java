/*
 * Once installed through init, it becomes the default handler for uncaught exceptions. It logs
 * each exception with the thread name and passes it on to the previously installed handler.
 */
package com.zalravia.hutu.ActivityUtils;

import android.util.Log;

/**
 * 未捕获异常处理：记录日志后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler singleton = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return singleton;
	}

	public void init() {
		// Saved before replacement so the earlier handler still runs after logging.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaughtException in " + thread.getName(), ex);
		// With no earlier handler the exception is only logged.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
