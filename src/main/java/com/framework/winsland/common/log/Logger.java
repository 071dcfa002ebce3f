/*
 * Keeps all state in static fields: a minimum priority and an optional file writer. Each call
 * filters by priority, always prints to logcat, then appends a timestamped line and flushes it
 * while a file is open. start, stop and the file write all hold the class lock, so no line is
 * written to a writer that is being swapped or closed.
 */
package com.framework.winsland.common.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 说明：分级日志。未调用start时只输出到android.util.Log；start之后同时追加写入日志文件，
 *      直到stop。级别取android.util.Log的优先级，低于当前级别的日志被丢弃。
 */
public class Logger {

	private static int logLevel = Log.VERBOSE;
	private static Writer logWriter = null;
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	/**
	 * 说明：打开日志文件（追加），父目录不存在时创建
	 */
	public static synchronized void start(String logPath) {
		// Closing any previous file first means that a failed open leaves file logging off rather
		// than still writing to the old file.
		stop();
		try {
			File file = new File(logPath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			logWriter = new FileWriter(file, true);
		} catch (IOException e) {
			Log.e("Logger", "can not open " + logPath, e);
		}
	}

	public static synchronized void stop() {
		if (logWriter != null) {
			try {
				logWriter.close();
			} catch (IOException e) {
			}
			logWriter = null;
		}
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, "V", tag, msg);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, "D", tag, msg);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, "E", tag, msg);
	}

	private static void log(int priority, String name, String tag, String msg) {
		if (priority < logLevel) {
			return;
		}
		// String.valueOf turns a null msg into "null", which Log.println accepts.
		Log.println(priority, tag, String.valueOf(msg));
		synchronized (Logger.class) {
			if (logWriter != null) {
				try {
					logWriter.write(TIME_FORMAT.format(new Date()) + " " + name + "/" + tag + ": " + msg + "\n");
					logWriter.flush();
				} catch (IOException e) {
				}
			}
		}
	}
}
