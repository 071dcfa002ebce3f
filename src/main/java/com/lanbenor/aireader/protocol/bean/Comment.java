/*
 * Holds one page of comments, with the items plus offset, limit and total, each reached through
 * underscore-named getters and setters.
 */
package com.lanbenor.aireader.protocol.bean;

import java.util.List;

public class Comment {

	private List<CommentItem> items;
	/**
	 * These counts default to 0 when never set.
	 */
	private int offset;
	private int limit;
	private int total;
	public List<CommentItem> get_items() {
		return items;
	}
	public void set_items(List<CommentItem> items) {
		this.items = items;
	}
	public int get_offset() {
		return offset;
	}
	public void set_offset(int offset) {
		this.offset = offset;
	}
	public int get_limit() {
		return limit;
	}
	public void set_limit(int limit) {
		this.limit = limit;
	}
	public int get_total() {
		return total;
	}
	public void set_total(int total) {
		this.total = total;
	}
	
}
