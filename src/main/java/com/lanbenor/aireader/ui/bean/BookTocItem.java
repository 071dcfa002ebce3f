/*
 * Holds one table-of-contents row: an item flag, a volume name and a Chapter, all plain fields
 * with getters and setters that start as false and null.
 */
package com.lanbenor.aireader.ui.bean;

import com.lanbenor.aireader.protocol.bean.Chapter;

public class BookTocItem {
	boolean isItem = false;
	String volume_name = null;
	Chapter myChapter = null;

	public Chapter getMyChapter() {
		return myChapter;
	}

	public void setMyChapter(Chapter myChapter) {
		this.myChapter = myChapter;
	}

	public boolean isItem() {
		return isItem;
	}

	public void setItem(boolean isItem) {
		this.isItem = isItem;
	}

	public String getVolume_name() {
		return volume_name;
	}

	public void setVolume_name(String volume_name) {
		this.volume_name = volume_name;
	}

}
