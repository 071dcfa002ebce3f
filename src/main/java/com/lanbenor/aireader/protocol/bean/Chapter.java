/*
 * Serializable with a fixed serialVersionUID, so stored lists keep loading while their fields stay
 * compatible. Only status has a setter; every other field is read-only from outside this package.
 */
package com.lanbenor.aireader.protocol.bean;

import java.io.Serializable;

/**
 * One chapter of a book; idx counts from 1, price is in fen, status 1 means bought or free.
 * Two chapters are equal when every field is, so a changed list can be told from the stored one.
 */
public class Chapter implements Serializable {
	private static final long serialVersionUID = 1L;

	long bookId;
	int idx;
	long itemId;
	String guid;
	String name;
	String volumn_name;
	/**
	 * A boxed Long, so the price may be null; equals compares it null-safely through same.
	 */
	Long price;
	int status;

	public long getBookId() {
		return bookId;
	}

	public int getIdx() {
		return idx;
	}

	public long getItemId() {
		return itemId;
	}

	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public String getVolumn_name() {
		return volumn_name;
	}

	public Long getPrice() {
		return price;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Chapter)) return false;
		Chapter c = (Chapter) o;
		// Primitive fields are compared with ==, and the reference fields through same, so that
		// null fields can be compared.
		return bookId == c.bookId && idx == c.idx && itemId == c.itemId && status == c.status
				&& same(guid, c.guid) && same(name, c.name) && same(volumn_name, c.volumn_name)
				&& same(price, c.price);
	}

	@Override
	public int hashCode() {
		// Uses only bookId, itemId and idx, which equals also compares, so equal chapters always
		// hash alike. For example, bookId 2, itemId 5 and idx 3 give (2*31+5)*31+3 = 2080; the
		// long result is cut to an int before the second multiply.
		return (int) (bookId * 31 + itemId) * 31 + idx;
	}

	/**
	 * Two nulls count as equal, and a null never equals a value.
	 */
	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
