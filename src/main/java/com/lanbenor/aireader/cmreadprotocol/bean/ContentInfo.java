/*
 * Mutable holder with a setter for every field but getters only for chargeMode and price, so the
 * other values are readable only from inside this package.
 */
package com.lanbenor.aireader.cmreadprotocol.bean;

/**
 * One content as cmread sells it; price is in fen.
 */
public class ContentInfo {
	boolean canDownload;
	boolean serial;
	int chargeMode;
	/**
	 * The price is a long count of fen, so 1250 means 12.50 yuan.
	 */
	long price;
	int totalChapterCount;
	boolean finished;
	int freeChapterSize;

	public int getChargeMode() {
		return chargeMode;
	}

	public long getPrice() {
		return price;
	}

	public void setCanDownload(boolean canDownload) {
		this.canDownload = canDownload;
	}

	public void setSerial(boolean serial) {
		this.serial = serial;
	}

	public void setChargeMode(int chargeMode) {
		this.chargeMode = chargeMode;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public void setTotalChapterCount(int totalChapterCount) {
		this.totalChapterCount = totalChapterCount;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setFreeChapterSize(int freeChapterSize) {
		this.freeChapterSize = freeChapterSize;
	}
}
