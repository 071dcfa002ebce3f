/*
 * Read-only from outside this package: all seven fields have getters but no setters.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * One recommendation: type 1 opens a rank list (id is the rank), else a book; crank_category 0 is a gallery slide.
 */
public class RecommendItem {
	/**
	 * The meaning of id depends on type, so read type before using id.
	 */
	long id;
	String name;
	String description;
	int type;
	int category;
	int crank_category;
	long imagePkg;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public int getCategory() {
		return category;
	}

	public int getCrank_category() {
		return crank_category;
	}

	public long getImagePkg() {
		return imagePkg;
	}
}
