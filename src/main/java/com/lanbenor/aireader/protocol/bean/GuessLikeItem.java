/*
 * Read-only from outside this package: id, title, author and image_pkg have getters but no
 * setters.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * One book of the guess-you-like list.
 */
public class GuessLikeItem {
	long id;
	String title;
	String author;
	long image_pkg;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public long getImage_pkg() {
		return image_pkg;
	}
}
