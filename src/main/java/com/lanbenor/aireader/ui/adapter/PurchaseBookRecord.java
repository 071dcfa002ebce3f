/*
 * Immutable record of four values, set only by the constructor; Serializable so it can be written
 * out and read back.
 */
package com.lanbenor.aireader.ui.adapter;

import java.io.Serializable;

/**
 * A purchase whose notice to the server failed, kept to be sent again.
 */
public class PurchaseBookRecord implements Serializable {
	/**
	 * Kept fixed so records written earlier still deserialize after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	long bookId;
	long itemId;
	long price;
	int selectedFeeMode;

	public PurchaseBookRecord(long bookId, long itemId, long price, int selectedFeeMode) {
		this.bookId = bookId;
		this.itemId = itemId;
		this.price = price;
		this.selectedFeeMode = selectedFeeMode;
	}

	public long getBookId() {
		return bookId;
	}

	public long getItemId() {
		return itemId;
	}

	public long getPrice() {
		return price;
	}

	public int getSelectedFeeMode() {
		return selectedFeeMode;
	}
}
