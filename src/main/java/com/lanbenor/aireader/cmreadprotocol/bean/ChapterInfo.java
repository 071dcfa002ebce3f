/*
 * Mutable holder filled through setters and read through getters; it checks nothing, so an unset
 * totalPage stays 0 and an unset content stays null.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * One page of a chapter's XHTML and the chapter's page count.
 */
public class ChapterInfo {
	int totalPage;
	String content;

	public int getTotalPage() {
		return totalPage;
	}

	public String getContent() {
		return content;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
