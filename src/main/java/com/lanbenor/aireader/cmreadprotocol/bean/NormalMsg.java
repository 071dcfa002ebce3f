/*
 * resultCode is a long that stays 0 until setResultCode stores the header's value; this holder
 * does not interpret it.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * Default result of every cmread request: the result-code response header.
 */
public class NormalMsg {
	long resultCode;

	public long getResultCode() {
		return resultCode;
	}

	public void setResultCode(long resultCode) {
		this.resultCode = resultCode;
	}
}
