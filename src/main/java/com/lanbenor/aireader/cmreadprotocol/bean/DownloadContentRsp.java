/*
 * Wraps a single DownloadInfo; downInfo stays null until setDownInfo is called, and getDownInfo
 * returns the stored reference.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * Reply carrying where a whole book is downloaded from.
 */
public class DownloadContentRsp {
	DownloadInfo downInfo;

	public DownloadInfo getDownInfo() {
		return downInfo;
	}

	public void setDownInfo(DownloadInfo downInfo) {
		this.downInfo = downInfo;
	}
}
