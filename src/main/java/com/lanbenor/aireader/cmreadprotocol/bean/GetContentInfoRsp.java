/*
 * Wraps a single ContentInfo reference, which is null until setContentInfo is called;
 * getContentInfo returns that same reference.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * Reply describing one content.
 */
public class GetContentInfoRsp {
	ContentInfo contentInfo;

	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	public void setContentInfo(ContentInfo contentInfo) {
		this.contentInfo = contentInfo;
	}
}
