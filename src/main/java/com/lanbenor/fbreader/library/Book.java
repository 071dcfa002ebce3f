/*
 * Pairs a book's database row id with its file; neither changes after construction.
 */
package com.lanbenor.fbreader.library;

/** A book of the shelf as the reader opened it: its database id and its file. */
public class Book {
	public final java.io.File File;
	private final long myId;

	public Book(long id, java.io.File file) {
		myId = id;
		File = file;
	}

	public long getId() {
		return myId;
	}
}
