/*
 * Plain holder for one book's data: a string content id, a numeric book id, a name and author,
 * delete and download flags, a download percentage and a notice type. Each field has a getter and
 * a setter, and the class holds no other logic.
 */
package com.lanbenor.aireader.ui.bean;

public class MyBookObject{
	private String contentId ;
	private long bookId ;
	/**
	 * The setters for the capitalised name fields assign them without this.
	 */
	private String BookName;
	private String BookAuthor;
	private boolean isdelete ;
	private boolean isdown;
	/**
	 * Stored as given; nothing here limits it to the range 0 to 100.
	 */
	private int downpersent ;
	private int notice_type;
	
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String content_id) {
		this.contentId = content_id;
	}
	public long getBookId() {
		return bookId;
	}
	public void setBookId(long bookid) {
		this.bookId = bookid;
	}
	public String getBookName() {
		return BookName;
	}
	public void setBookName(String bookName) {
		BookName = bookName;
	}
	public String getBookAuthor() {
		return BookAuthor;
	}
	public void setBookAuthor(String bookAuthor) {
		BookAuthor = bookAuthor;
	}
	public boolean isIsdelete() {
		return isdelete;
	}
	public void setIsdelete(boolean isdelete) {
		this.isdelete = isdelete;
	}
	public boolean isIsdown() {
		return isdown;
	}
	public void setIsdown(boolean isdown) {
		this.isdown = isdown;
	}
	public int getDownpersent() {
		return downpersent;
	}
	public void setDownpersent(int downpersent) {
		this.downpersent = downpersent;
	}
	public int getNotice_type() {
		return notice_type;
	}
	public void setNotice_type(int notice_type) {
		this.notice_type = notice_type;
	}
	
	
}
