/*
 * Both fields are public and also have getters: items holds this page's chapters, and total is the
 * count over all pages, as DownChapterListThread uses it to decide when to stop.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

/**
 * One page of a book's chapter list.
 */
public class Chapters {
	public List<Chapter> items;
	public long total;

	public List<Chapter> getItems() {
		return items;
	}

	public long getTotal() {
		return total;
	}
}
