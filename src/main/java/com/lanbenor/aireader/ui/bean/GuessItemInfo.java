/*
 * Mutable holder filled through setters; image_pkg has a getter but no setter, so it stays 0
 * unless code in this package assigns it.
 */
package com.lanbenor.aireader.ui.bean;

/**
 * One guess-you-like book with its cover url.
 */
public class GuessItemInfo {
	long id;
	String author;
	String title;
	String url;
	long image_pkg;

	public long getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public long getImage_pkg() {
		return image_pkg;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
