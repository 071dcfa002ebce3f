/*
 * Wraps a single ChapterInfo, which stays null until setChapterInfo is called; the getter hands
 * back the stored reference.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * Reply carrying one page of a chapter.
 */
public class GetChapterInfo2Rsp {
	ChapterInfo chapterInfo;

	public ChapterInfo getChapterInfo() {
		return chapterInfo;
	}

	public void setChapterInfo(ChapterInfo chapterInfo) {
		this.chapterInfo = chapterInfo;
	}
}
