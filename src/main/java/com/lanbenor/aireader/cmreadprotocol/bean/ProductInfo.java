/*
 * Holds only the product ID string, which is null until setProductID is called.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * The product a content is sold under.
 */
public class ProductInfo {
	String productID;

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}
}
