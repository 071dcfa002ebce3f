/*
 * Read-only from outside this package: a list of PurchasedBookInfo and a long total, with no
 * setters.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

/**
 * One page of the user's orders.
 */
public class OrderList {
	List<PurchasedBookInfo> items;
	long total;

	public List<PurchasedBookInfo> getItems() {
		return items;
	}

	public long getTotal() {
		return total;
	}
}
