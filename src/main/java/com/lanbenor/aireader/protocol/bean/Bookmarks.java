/*
 * Write-only holder that pairs one bookId with its list of Bookmark; setBookmark stores the list
 * reference it is given.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

/**
 * The bookmarks of one book, as uploaded by BackupBookmark.
 */
public class Bookmarks {
	long bookId;
	List<Bookmark> bookmark;

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setBookmark(List<Bookmark> bookmark) {
		this.bookmark = bookmark;
	}
}
