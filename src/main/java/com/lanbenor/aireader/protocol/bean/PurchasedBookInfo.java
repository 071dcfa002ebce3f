/*
 * Read-only from outside this package; createdOn stays a raw string, so callers parse it with a
 * yyyyMMddHHmmss pattern themselves.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * One order; createdOn is yyyyMMddHHmmss.
 */
public class PurchasedBookInfo {
	long bookId;
	String title;
	String author;
	String createdOn;
	long image_pkg;

	public long getBookId() {
		return bookId;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public long getImage_pkg() {
		return image_pkg;
	}
}
