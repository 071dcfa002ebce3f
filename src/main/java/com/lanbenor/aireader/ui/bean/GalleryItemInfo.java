/*
 * Plain mutable holder with no constructor of its own, filled through setters; fields stay 0 or
 * null until set. category and image_pkg can be set but have no getters, so only this package
 * reads them.
 */
package com.lanbenor.aireader.ui.bean;

/**
 * One gallery or small header recommendation: type 1 opens a category rank, else a book.
 */
public class GalleryItemInfo {
	long id;
	int category;
	long image_pkg;
	String name;
	int type;
	String description;
	String url;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setImage_pkg(long image_pkg) {
		this.image_pkg = image_pkg;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
