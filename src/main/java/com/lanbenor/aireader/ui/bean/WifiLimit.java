/*
 * Immutable event; result has no getter, so only this package can read it.
 */
package com.lanbenor.aireader.ui.bean;

/**
 * Posted when a download waits because only Wi-Fi downloads are allowed.
 */
public class WifiLimit {
	int result;

	public WifiLimit(int result) {
		this.result = result;
	}
}
