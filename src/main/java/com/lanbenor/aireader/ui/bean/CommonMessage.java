/*
 * Immutable status value; msg has no getter, so only classes in this package can read it.
 */
package com.lanbenor.aireader.ui.bean;

/**
 * Status broadcast on ObSender: appid says what it is about, result 0 means success.
 */
public class CommonMessage {
	int appid;
	int result;
	String msg;

	public CommonMessage(int appid, int result, String msg) {
		this.appid = appid;
		this.result = result;
		this.msg = msg;
	}

	public int getAppid() {
		return appid;
	}

	public int getResult() {
		return result;
	}
}
