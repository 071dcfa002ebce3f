/*
 * A TimerTask that, each time the Timer runs it, calls owner.sendMessage with MSG_TIMER, the timer
 * id, 0 and obj. It runs on the Timer's thread, not on the owner's thread.
 */
package com.framework.winsland.common.timer;

import com.framework.winsland.common.SendMessageIF;
import com.framework.winsland.common.SysMessageCode;

import java.util.TimerTask;

/**
 * 说明：一个定时器。每次到期向所有者发送MSG_TIMER消息，arg1为定时器id，obj为启动时传入的对象；
 *      cancel之后不再发送。
 */
public class TimerNode extends TimerTask {

	private SendMessageIF owner;
	private int timerId;
	/**
	 * Public and read on each run, so a new value goes out with the next message.
	 */
	public Object obj;

	public TimerNode(SendMessageIF owner, int timerId, Object obj) {
		this.owner = owner;
		this.timerId = timerId;
		this.obj = obj;
	}

	public int getTimerId() {
		return timerId;
	}

	@Override
	public void run() {
		owner.sendMessage(SysMessageCode.MSG_TIMER, timerId, 0, obj);
	}
}
