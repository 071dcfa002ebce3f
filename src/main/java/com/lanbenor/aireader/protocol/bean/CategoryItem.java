/*
 * Read-only from outside this package: name, rankId and book_count have getters but no setters.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * One category of the catalog.
 */
public class CategoryItem {
	String name;
	long rankId;
	int book_count;

	public String getName() {
		return name;
	}

	public long getRankId() {
		return rankId;
	}

	public int getBook_count() {
		return book_count;
	}
}
