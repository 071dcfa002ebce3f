/*
 * Keeps per-app usage figures in the private SharedPreferences file "statistics" under the keys
 * appName+"_start", "_count" and "_time". Appstart increments the count and stamps the start time,
 * and Appstop adds the elapsed time to the total and removes the stamp.
 */
package com.framework.winsland.common.statistics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 说明：应用使用统计。记录每个应用名的启动次数、本次启动时间和累计使用时长（毫秒）。
 */
public class CFunctionList {

	private static CFunctionList instance = null;
	private SharedPreferences prefs;

	private CFunctionList(Context context) {
		prefs = context.getSharedPreferences("statistics", Context.MODE_PRIVATE);
	}

	public static synchronized CFunctionList getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton holds no Activity.
			instance = new CFunctionList(context.getApplicationContext());
		}
		return instance;
	}

	public void Appstart(String appName) {
		prefs.edit().putLong(appName + "_start", System.currentTimeMillis())
				.putInt(appName + "_count", prefs.getInt(appName + "_count", 0) + 1).commit();
	}

	/**
	 * 说明：没有对应的Appstart时不记录
	 */
	public void Appstop(String appName) {
		long start = prefs.getLong(appName + "_start", 0);
		if (start > 0) {
			// For example, a start of 1000, a current time of 4000 and a stored total of 500 give
			// a new _time of 3500.
			long used = prefs.getLong(appName + "_time", 0) + System.currentTimeMillis() - start;
			prefs.edit().putLong(appName + "_time", used).remove(appName + "_start").commit();
		}
	}
}
