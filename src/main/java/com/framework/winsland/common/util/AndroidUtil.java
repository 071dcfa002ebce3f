/*
 * Kills the current process by its own pid, so no cleanup or lifecycle callbacks run first.
 */
package com.framework.winsland.common.util;

public class AndroidUtil {

	/**
	 * 说明：强制结束当前进程
	 */
	public static void forceQuit() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
