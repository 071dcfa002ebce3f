/*
 * Read-only from outside this package; comment_date stays a raw string, so a caller that wants the
 * day parses its first eight characters with a yyyyMMdd pattern. comment_rating is a float.
 */
package com.lanbenor.aireader.protocol.bean;

/**
 * One comment; comment_date starts with yyyyMMdd.
 */
public class CommentItem {
	String comment_title;
	String comment_content;
	String userName;
	String comment_date;
	float comment_rating;

	public String getComment_title() {
		return comment_title;
	}

	public String getComment_content() {
		return comment_content;
	}

	public String getUserName() {
		return userName;
	}

	public String getComment_date() {
		return comment_date;
	}

	public float getComment_rating() {
		return comment_rating;
	}
}
