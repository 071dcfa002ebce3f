/*
 * Write-only holder: every field has a setter and none has a getter.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * One uploaded bookmark: category 0 is the reading position, 1 a user mark; position is sub|para|elem|char.
 */
public class Bookmark {
	int category;
	long itemId;
	String extract;
	String created_on;
	/**
	 * The four parts are joined by bars in sub, para, elem, char order; for example 2|0|5|13 means
	 * sub 2, para 0, elem 5 and char 13.
	 */
	String position;

	public void setCategory(int category) {
		this.category = category;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public void setExtract(String extract) {
		this.extract = extract;
	}

	public void setCreated_on(String created_on) {
		this.created_on = created_on;
	}

	public void setPostion(String position) {
		this.position = position;
	}
}
