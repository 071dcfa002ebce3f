/*
 * Defines the storage contract for the reader's shelf: book rows and their attributes, one reading
 * position per book, bookmarks, and a queue of books to delete on the server. A concrete subclass
 * supplies the storage; building one registers it as the single instance that Bookmark and Library
 * reach through Instance(). The only logic here turns a chapter start into a stored position and
 * gives subclasses a way to build bookmarks from stored rows.
 */
package com.lanbenor.fbreader.library;

import com.lanbenor.zlibrary.text.view.ZLTextPosition;

import java.util.Date;
import java.util.List;

/**
 * The local shelf: books, one reading state per book, bookmarks and the books queued for deletion
 * on the server. bookId is the row id of a book; contentId is the server's book id.
 *
 * Kinds: 0 whole book readable from one file, 1 chapter book, 2 chapter book of a title charged
 * as a whole, 3 whole-file download queued, 4 synced from the backup but not downloaded.
 */
public abstract class BooksDatabase {
	/**
	 * Holds the most recently constructed subclass; Instance() returns null until one is built.
	 */
	protected static BooksDatabase ourInstance;

	public static BooksDatabase Instance() {
		return ourInstance;
	}

	protected BooksDatabase() {
		// Each construction replaces the registered instance, so the last database built is the
		// one everyone uses.
		ourInstance = this;
	}

	/**
	 * Lets subclasses in any package rebuild stored rows as bookmarks through the package-private
	 * Bookmark constructor.
	 */
	protected Bookmark createBookmark(long id, long bookId, String text, Date creationDate,
			Date accessDate, String modelId, int paragraphIndex, int elementIndex, int charIndex,
			boolean isVisible, long chapterId, long chapterIdx) {
		return new Bookmark(id, bookId, text, creationDate, accessDate, modelId, paragraphIndex,
				elementIndex, charIndex, isVisible, chapterId, chapterIdx);
	}

	// books
	public abstract long insertYzlBookInfo(String title, String contentId, long kind,
			long downloadTime, String iconPath, long size, String urlPath, long chapterId,
			String author, String guid);

	/** The bookId of the book with that content id, whatever its kind; -1 when there is none. */
	public abstract long checkBookContent_id(String contentId);

	/**
	 * The reverse of checkBookContent_id: from the row id to the server's book id.
	 */
	public abstract String getBookContent_id(long bookId);

	public abstract String getBookTitle(long bookId);

	public abstract String getBookAuthor(long bookId);

	public abstract String getBookGuid(long bookId);

	public abstract String getBookIcon_path(long bookId);

	public abstract String getBookUrl_path(long bookId);

	/**
	 * Returns one of the kind codes listed in the class comment.
	 */
	public abstract long getBookKind(long bookId);

	public abstract void updateYzlBooksKind(long bookId, long kind);

	public abstract int getBookCharge_channel(long bookId);

	public abstract void updateYzlBooksCharge_channel(long bookId, int chargeChannel);

	public abstract int getBookCompletebook(long bookId);

	public abstract void updateYzlBooksCompletebook(long bookId, int completebook);

	public abstract int getBookTryread(long bookId);

	public abstract void updateYzlBooksTryread(long bookId, int tryread);

	/**
	 * Unlike the other updates, this one is keyed by the server's content id, not by bookId.
	 */
	public abstract void updateYzlBookurlPathStatement(String contentId, String urlPath);

	/** The chapter count of a serial book known to the shelf, 0 at first. */
	public abstract long getBookNewChapter_id(long bookId);

	/** Stores the chapter count; the only caller passes -1 for chapterId. */
	public abstract long StoreBookNewChapter(long bookId, long chapterId, int total);

	/** All books, newest first. */
	public abstract List<Long> loadBookIds();

	/** Books with a reading state, last read first. */
	public abstract List<Long> loadRecentBookIds();

	/** Books whose file download is queued (kind 3). */
	public abstract List<Long> loadDownLoadlist();

	public abstract void deleteBooks(long bookId);

	// reading state
	public abstract List<Long> loadBookStateIds();

	/** Time of the last store in ms; each store makes it later. */
	public abstract long getBookStateTime(long bookId);

	/** Item id of the chapter of the reading state. */
	public abstract long getBookStateChapter(long bookId);

	/** 1-based chapter index of the reading state, 0 when there is none. */
	public abstract long getBookStateSubChapter(long bookId);

	/**
	 * The stored paragraph, element and char of the book's reading state.
	 */
	public abstract ZLTextPosition getStoredPosition(long bookId);

	/**
	 * Keeps one reading state per book; chapterId is the chapter's item id and chapterIdx its
	 * 1-based index.
	 */
	public abstract void storeYzlPosition(long bookId, long paragraph, long element,
			long charIndex, long chapterId, long chapterIdx);

	/** The reading state at the start of a chapter. */
	public void storeChapter_idPosition(long bookId, long chapterId, long chapterIdx) {
		// For example, (bookId, 55, 3) stores paragraph 0, element 0, char 0 at item 55, chapter
		// 3.
		storeYzlPosition(bookId, 0, 0, 0, chapterId, chapterIdx);
	}

	public abstract void deleteYzlBookState(long bookId);

	// bookmarks
	public abstract List<Bookmark> loadBookmarks(long bookId, boolean visible);

	/**
	 * Visible bookmarks across every book, unlike loadBookmarks, which covers one book.
	 */
	public abstract List<Bookmark> loadAllVisibleBookmarks();

	/** Saves a new or changed bookmark and returns its id. */
	protected abstract long saveBookmark(Bookmark bookmark);

	/**
	 * Called through Bookmark.delete, which then resets the bookmark's id to -1.
	 */
	protected abstract void deleteBookmark(Bookmark bookmark);

	/** Chapter item id of the bookmark with that id. */
	public abstract long getBookmarksChapter(long bookmarkId);

	/** 1-based chapter index of the bookmark with that id. */
	public abstract long getBookmarksSubChapter(long bookmarkId);

	/** Deletes all bookmarks of the book. */
	public abstract void deleteYzlBookMark(long bookId);

	// books to delete on the server, in the order queued
	public abstract void insertDelBook(long bookId, String contentId, String guid, long flag);

	/**
	 * Read this together with loadDelBookContentIds and without queueing anything in between, so
	 * the two lists stay aligned index for index.
	 */
	public abstract List<Long> loadDelBookIds();

	/** The content ids of loadDelBookIds, index for index. */
	public abstract List<String> loadDelBookContentIds();

	/**
	 * Removes the book from the deletion queue.
	 */
	public abstract void deleteDelBooks(long bookId);
}
