/*
 * Mutable, Serializable carrier of one book's shop data. The reader passes it as the "bookInfo"
 * intent extra and also unpacks it field by field into FeeAndDownloadBook. Build it either with
 * the full constructor, or with the empty one followed by the setters.
 */
package com.lanbenor.aireader.ui.bean;

import java.io.Serializable;

/**
 * A book as the shop and the purchase flow see it: price in fen (0 is free), status 1 bought or free,
 * charge_mode 1 whole book else per chapter, charge_channel 0 phone bill (cmread) else Alipay.
 */
public class BookItemInfo implements Serializable {
	/**
	 * Kept fixed so instances serialized into intents still read back after recompiling.
	 */
	private static final long serialVersionUID = 1L;

	long bookId;
	int charge_mode;
	long cp;
	long cooperation_model;
	String guid;
	int status;
	int state;
	long image_pkg;
	/**
	 * itemId and charge_channel have no setters, so only the full constructor or code in this
	 * package sets them.
	 */
	long itemId;
	String name;
	String score;
	long price;
	long length;
	String auther;
	String description;
	String imgUrl;
	int charge_channel;
	boolean is_serial;

	/**
	 * Leaves numbers at 0, strings null and is_serial false until the setters run, so an unset
	 * price reads as free.
	 */
	public BookItemInfo() {
	}

	/**
	 * Arguments run in field order, and several neighbours are plain longs (cp, cooperation_model,
	 * image_pkg, itemId), so values passed in the wrong order still compile.
	 */
	public BookItemInfo(long bookId, int charge_mode, long cp, long cooperation_model, String guid, int status, int state, long image_pkg, long itemId, String name, String score, long price, long length, String auther, String description, String imgUrl, int charge_channel, boolean is_serial) {
		this.bookId = bookId;
		this.charge_mode = charge_mode;
		this.cp = cp;
		this.cooperation_model = cooperation_model;
		this.guid = guid;
		this.status = status;
		this.state = state;
		this.image_pkg = image_pkg;
		this.itemId = itemId;
		this.name = name;
		this.score = score;
		this.price = price;
		this.length = length;
		this.auther = auther;
		this.description = description;
		this.imgUrl = imgUrl;
		this.charge_channel = charge_channel;
		this.is_serial = is_serial;
	}

	public long getBookId() {
		return bookId;
	}

	public int getCharge_mode() {
		return charge_mode;
	}

	public long getCp() {
		return cp;
	}

	public long getCooperation_model() {
		return cooperation_model;
	}

	public String getGuid() {
		return guid;
	}

	public int getStatus() {
		return status;
	}

	public int getState() {
		return state;
	}

	public long getImage_pkg() {
		return image_pkg;
	}

	public long getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}

	public String getScore() {
		return score;
	}

	public long getPrice() {
		return price;
	}

	public long getLength() {
		return length;
	}

	public String getAuther() {
		return auther;
	}

	public String getDescription() {
		return description;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public int getCharge_channel() {
		return charge_channel;
	}

	/**
	 * The reader checks this when no further chapter is known, to decide whether to open the
	 * contents screen for newer ones.
	 */
	public boolean isIs_serial() {
		return is_serial;
	}

	public void setAuther(String auther) {
		this.auther = auther;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setImage_pkg(long image_pkg) {
		this.image_pkg = image_pkg;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCharge_mode(int charge_mode) {
		this.charge_mode = charge_mode;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public void setCooperation_model(long cooperation_model) {
		this.cooperation_model = cooperation_model;
	}

	public void setCp(long cp) {
		this.cp = cp;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setIs_serial(boolean is_serial) {
		this.is_serial = is_serial;
	}
}
