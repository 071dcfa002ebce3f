/*
 * Holds a chapter index and a message in package-private fields, with no accessors.
 */
package com.lanbenor.android.fbreader;

public class TurnPage {

	long chapterIdx;
	String message;

	public TurnPage(long chapterIdx, String message) {
		this.chapterIdx = chapterIdx;
		this.message = message;
	}

}
