/*
 * Read-only from outside this package, since items and total have getters but no setters.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

/**
 * One page of promoted apps.
 */
public class AppList {
	List<AppDetail> items;
	long total;

	public List<AppDetail> getItems() {
		return items;
	}

	public long getTotal() {
		return total;
	}
}
