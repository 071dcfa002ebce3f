/*
 * Read-only from outside this package: a list of BookInfo and a long total, with no setters.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

/**
 * Books part of a search reply.
 */
public class EBookItem {
	List<BookInfo> items;
	long total;

	public List<BookInfo> getItems() {
		return items;
	}

	public long getTotal() {
		return total;
	}
}
