/*
 * Mostly read-only: every field has a getter, but guid is the only field with a setter, and bookId
 * and title are also public fields that can be read and written directly.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * One book of the shop; price is in fen.
 */
public class BookInfo {
	public long bookId;
	public String title;
	String author;
	String description;
	String guid;
	/**
	 * The price is a long count of fen, so 990 means 9.90 yuan.
	 */
	long price;
	int status;
	int state;
	long length;
	long cp;
	int charge_mode;
	long cooperation_model;
	long image_pkg;
	float comment_rating;
	int charge_channel;
	/**
	 * The getter names keep the field names with their underscores, as in getCharge_mode, and the
	 * boolean getter adds the is prefix, giving isIs_serial.
	 */
	boolean is_serial;

	public long getBookId() {
		return bookId;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public String getGuid() {
		return guid;
	}

	public long getPrice() {
		return price;
	}

	public int getStatus() {
		return status;
	}

	public int getState() {
		return state;
	}

	public long getLength() {
		return length;
	}

	public long getCp() {
		return cp;
	}

	public int getCharge_mode() {
		return charge_mode;
	}

	public long getCooperation_model() {
		return cooperation_model;
	}

	public long getImage_pkg() {
		return image_pkg;
	}

	public float getComment_rating() {
		return comment_rating;
	}

	public int getCharge_channel() {
		return charge_channel;
	}

	public boolean isIs_serial() {
		return is_serial;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
}
