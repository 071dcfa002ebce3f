/*
 * Pairs an AppItem with an EBookItem as one search result. The ebook value is set through
 * setEbookItem and read through getEbooks.
 */
package com.lanbenor.aireader.protocol.bean;

public class SearchResult {

	 AppItem apps;
	 EBookItem ebooks;

	public AppItem getApps() {
		return apps;
	}

	public void setApps(AppItem appItem) {
		this.apps = appItem;
	}

	public EBookItem getEbooks() {
		return ebooks;
	}

	public void setEbookItem(EBookItem ebookItem) {
		this.ebooks = ebookItem;
	}

	
}
