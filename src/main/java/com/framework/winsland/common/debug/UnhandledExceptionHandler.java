/*
 * Logs an uncaught exception through Logger, thread name first, then passes it on to the default
 * handler that existed when this handler was built.
 */
package com.framework.winsland.common.debug;

import com.framework.winsland.common.log.Logger;
import com.framework.winsland.common.util.JavaUtil;

public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = UnhandledExceptionHandler.class.getSimpleName();

	private Thread.UncaughtExceptionHandler _oldHandler;

	public UnhandledExceptionHandler() {
		_oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed only on the constructing thread, not as the default handler.
		Thread.currentThread().setUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		String msg = "";
		if (thread != null) {
			msg = thread.getName() + "\n";
		}
		msg += JavaUtil.getDetailFromThrowable(throwable);

		Logger.e(TAG, msg);

		if (_oldHandler != null)
			_oldHandler.uncaughtException(thread, throwable);

	}
}
