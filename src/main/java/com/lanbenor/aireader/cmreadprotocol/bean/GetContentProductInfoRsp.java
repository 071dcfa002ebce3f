/*
 * Holds the ordered flag, the charge mode and the ProductInfo; only productInfo can be read back
 * from outside this package, while the flag and the charge mode have setters but no getters.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * Reply that a content must be ordered first, with the product to order.
 */
public class GetContentProductInfoRsp {
	boolean ordered;
	int chargeMode;
	ProductInfo productInfo;

	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public void setChargeMode(int chargeMode) {
		this.chargeMode = chargeMode;
	}

	public void setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
	}
}
