/*
 * Keeps a PurchasedBookInfo and a separate icon URL together in one object; both are plain fields
 * that start as null.
 */
package com.lanbenor.aireader.ui.bean;

import com.lanbenor.aireader.protocol.bean.PurchasedBookInfo;

public class MyPurchasedBookInfo {
	PurchasedBookInfo myPurchasedinfo;
	String bookIcon_url;

	public PurchasedBookInfo getMyPurchasedinfo() {
		return myPurchasedinfo;
	}

	public void setMyPurchasedinfo(PurchasedBookInfo myPurchasedinfo) {
		this.myPurchasedinfo = myPurchasedinfo;
	}

	public String getBookIcon_url() {
		return bookIcon_url;
	}

	public void setBookIcon_url(String bookIcon_url) {
		this.bookIcon_url = bookIcon_url;
	}

}
