/*
 * Contract for receivers taking a message code, two ints and a payload.
 */
package com.framework.winsland.common;

/**
 * 定义线程接收消息接口
 */
public interface SendMessageIF {
	public boolean sendMessage(int what, int arg1, int arg2, Object obj);
}
