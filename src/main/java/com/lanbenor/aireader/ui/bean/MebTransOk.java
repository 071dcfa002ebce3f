/*
 * Immutable event carrying just the content id, set once at construction.
 */
package com.lanbenor.aireader.ui.bean;

/**
 * Posted when a downloaded .meb has become the readable .yzl1 of contentId.
 */
public class MebTransOk {
	String contentId;

	public MebTransOk(String contentId) {
		this.contentId = contentId;
	}

	public String getContentId() {
		return contentId;
	}
}
