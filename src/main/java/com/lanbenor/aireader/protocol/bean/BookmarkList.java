/*
 * Read-only from outside this package: items holds BookmarkItem entries and total is a long, and
 * neither has a setter.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

/**
 * One page of backed-up bookmarks.
 */
public class BookmarkList {
	List<BookmarkItem> items;
	long total;

	public List<BookmarkItem> getItems() {
		return items;
	}

	public long getTotal() {
		return total;
	}
}
