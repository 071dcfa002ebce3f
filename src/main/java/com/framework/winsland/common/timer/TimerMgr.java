/*
 * Lazily created singleton that owns one daemon java.util.Timer, so every TimerNode runs on that
 * single thread.
 */
package com.framework.winsland.common.timer;

import java.util.Timer;

/**
 * 说明：进程内唯一的定时器线程。定时器按delay周期重复触发，直到TimerNode.cancel。
 */
public class TimerMgr {

	private static TimerMgr instance = null;
	private Timer timer = new Timer("TimerMgr", true);

	public static synchronized TimerMgr getInstance() {
		if (instance == null) {
			instance = new TimerMgr();
		}
		return instance;
	}

	public void startTimer(TimerNode node, long delay) {
		// The first run comes after delay ms, then every delay ms. A delay of 0 or less, or a node
		// that was already scheduled, makes Timer throw.
		timer.schedule(node, delay, delay);
	}
}
