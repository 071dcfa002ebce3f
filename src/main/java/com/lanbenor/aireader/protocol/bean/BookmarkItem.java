/*
 * Holds one bookmark, with the ids of the bookmark, book and item, a category number, an extract,
 * its creation time, position and guid, each read and written through a getter/setter pair.
 */
package com.lanbenor.aireader.protocol.bean;

public class BookmarkItem {

	 /**
	  * The ids are boxed Long while their getters return long, so a getter throws
	  * NullPointerException if its field was never set.
	  */
	 Long bookmarkId;
	 Long bookId;
	 Long itemId;
	 int category;
	 String extract;
	 String created_on;
	 String position;
	 String guid;
	 
	 public String getGuid() {
		return guid;
	 }

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public long getBookmarkId() {
		return bookmarkId;
	}
	
	public void setBookmarkId(long id) {
		this.bookmarkId = id;
	}
	
	public long getBookId() {
		return bookId;
	}
	public void setBookId(long id) {
		this.bookId = id;
	}
	
	public long getItemId() {
		return itemId;
	}
	public void setItemId(long id) {
		this.itemId = id;
	}
	
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	
	public String getExtract() {
		return extract;
	}
	
	public void setExtract(String extract) {
		this.extract = extract;
	}
	
	/**
	 * Position is read and written through getPostion and setPostion, under those exact names.
	 */
	public String getPostion() {
		return position;
	}
	
	public void setPostion(String position) {
		this.position = position;
	}
	
	public String getCreated_on() {
		return created_on;
	}
	
	public void setCreated_on(String created_on) {
		this.created_on = created_on;
	} 

}
