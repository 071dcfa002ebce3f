/*
 * Holds one table-of-contents row of a finished book: an item flag, a paragraph index, and item
 * and volume names, which start as false, 0 and null.
 */
package com.lanbenor.aireader.ui.bean;

public class FinishedBookTocItem{
	boolean isItem = false;
	int ParagraphIndex = 0;
	String itemName = null;
	String volumeName = null;
	
	public int getParagraphIndex() {
		return ParagraphIndex;
	}
	/**
	 * The setter assigns the capitalised field directly, since the parameter name differs only in
	 * case.
	 */
	public void setParagraphIndex(int paragraphIndex) {
		ParagraphIndex = paragraphIndex;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getVolumeName() {
		return volumeName;
	}
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
	public boolean isItem() {
		return isItem;
	}
	public void setItem(boolean isItem) {
		this.isItem = isItem;
	}

	
	
}
