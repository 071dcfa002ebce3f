/*
 * Read-only from outside this package: msg has a getter but no setter.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * Plain text reply of the requests that only report their outcome.
 */
public class Message {
	String msg;

	public String getMsg() {
		return msg;
	}
}
