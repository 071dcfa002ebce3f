/*
 * Reaches the platform's ActivityThread by reflection and calls its static currentPackageName, so
 * any reflection failure ends in the catch.
 */
package com.framework.lanbenor.common.util;

public class AndroidUtil {

	/**
	 * 说明：当前进程所属应用的包名，无需Context；取不到时返回null
	 */
	public static String getPackageName() {
		try {
			return (String) Class.forName("android.app.ActivityThread").getMethod("currentPackageName").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
