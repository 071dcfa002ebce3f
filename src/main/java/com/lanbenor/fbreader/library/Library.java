/*
 * Wraps BooksDatabase for restoring a backup: it rebuilds visible bookmarks from raw fields and
 * saves them, stores reading positions, and lists every visible bookmark. It is a lazily built
 * singleton, and each call goes to the current BooksDatabase instance, so a database must be
 * constructed first.
 */
package com.lanbenor.fbreader.library;

import java.util.Date;
import java.util.List;

/** Restores backed-up bookmarks and reading positions into the database and lists bookmarks. */
public final class Library extends AbstractLibrary {
	private static Library ourInstance;

	/**
	 * Builds the instance on the first call and returns the same one afterwards.
	 */
	public static Library Instance() {
		if (ourInstance == null) {
			ourInstance = new Library();
		}
		return ourInstance;
	}

	public List<Bookmark> allBookmarks() {
		return BooksDatabase.Instance().loadAllVisibleBookmarks();
	}

	// reserved is not read; the only caller passes 0.
	public void addYzlBookMarks(long bookId, String text, Date created, long reserved,
			long paragraph, long element, long charIndex, long itemId, long chapterIdx) {
		// The (int) casts keep only the low 32 bits, so the positions must fit in an int; the
		// bookmark is visible, has no model id and no access date, and save gives it its id.
		new Bookmark(-1, bookId, text, created, null, null, (int) paragraph, (int) element,
				(int) charIndex, true, itemId, chapterIdx).save();
	}

	public void storeYzlPosition(long bookId, long paragraph, long element, long charIndex,
			long itemId, long chapterIdx) {
		// Passes straight through to the database, which keeps a single state per book.
		BooksDatabase.Instance().storeYzlPosition(bookId, paragraph, element, charIndex, itemId,
				chapterIdx);
	}
}
