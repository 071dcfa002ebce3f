/*
 * Mutable holder that pairs a chapter index with a message string; its fields are package-private,
 * so code in the same package can bypass the getters.
 */
package com.lanbenor.android.fbreader;

public class PreGetChapter {
	
	long chapterIdx;
	String message;

	public PreGetChapter(long chapterIdx, String message) {
		this.chapterIdx = chapterIdx;
		this.message = message;
	}
	
	public long getChapterIdx() {
		return chapterIdx;
	}

	public void setChapterIdx(long chapterIdx) {
		this.chapterIdx = chapterIdx;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
