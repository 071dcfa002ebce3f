package com.framework.winsland.common;

/**
 * @type 系统消息码定义
 */
public class SysMessageCode {

	/** 系统消息码 */
	public static final int MSG_EXIT = 0;		  // 退出
	/**
	 * Codes run from 0, so MSG_REQUEST is 4. User codes start at 10, leaving 5 to 9 unused.
	 */
	public static final int MSG_INIT = MSG_EXIT + 1;    // 初始化
	public static final int MSG_TIMER = MSG_INIT + 1;   // 发给timer的消息
	public static final int MSG_UPDATE = MSG_TIMER + 1; // Observable update 消息的消息
	public static final int MSG_REQUEST = MSG_UPDATE + 1; // 请求消息

	// 用户自定义消息，从这里开始
	public static final int MSG_USER = 10;
}
