/*
 * Holds a bookmark's place in a chapter together with its text, times and visibility, and persists
 * itself through the shared BooksDatabase instance. It inherits the paragraph, element and char
 * indexes from ZLTextFixedPosition. save, onOpen and delete keep myId in step with the stored row.
 * ByTimeComparator orders bookmarks by getTime, which prefers the access date over the creation
 * date.
 */
package com.lanbenor.fbreader.library;

import com.lanbenor.zlibrary.text.view.ZLTextFixedPosition;
import com.lanbenor.zlibrary.text.view.ZLTextPosition;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * A bookmark at a position of a chapter. For chapter books it also holds the chapter's item id on
 * the server and its 1-based index; whole books hold 0 for both.
 */
public final class Bookmark extends ZLTextFixedPosition {
	/** Most recently used first: the last open, or else the creation. */
	public static class ByTimeComparator implements Comparator<Bookmark> {
		public int compare(Bookmark bm0, Bookmark bm1) {
			// bm1 is compared to bm0, the reverse of natural order, so later times sort first.
			return bm1.getTime().compareTo(bm0.getTime());
		}
	}

	/**
	 * -1 while the bookmark is not stored; save sets it to the id the database returns, and delete
	 * puts it back to -1.
	 */
	private long myId;
	private final long myBookId;
	private final String myText;
	private final Date myCreationDate;
	private Date myAccessDate;
	private final String myModelId;
	private final boolean myIsVisible;
	private final long myChapterId;
	private final long myChapterIdx;

	/**
	 * Package-private, so code outside this package gets bookmarks through
	 * BooksDatabase.createBookmark or the public constructor.
	 */
	Bookmark(long id, long bookId, String text, Date creationDate, Date accessDate,
			String modelId, int paragraphIndex, int elementIndex, int charIndex,
			boolean isVisible, long chapterId, long chapterIdx) {
		super(paragraphIndex, elementIndex, charIndex);
		myId = id;
		myBookId = bookId;
		myText = text;
		myCreationDate = creationDate;
		myAccessDate = accessDate;
		myModelId = modelId;
		myIsVisible = isVisible;
		myChapterId = chapterId;
		myChapterIdx = chapterIdx;
	}

	public Bookmark(Book book, long itemId, long chapterIdx, String modelId,
			ZLTextPosition position, String text, boolean isVisible) {
		// A new bookmark starts unsaved (id -1), created now, never opened (access date null);
		// itemId becomes the chapter id.
		this(-1, book.getId(), text, new Date(), null, modelId, position.getParagraphIndex(),
				position.getElementIndex(), position.getCharIndex(), isVisible, itemId,
				chapterIdx);
	}

	public long getId() {
		return myId;
	}

	public long getBookId() {
		return myBookId;
	}

	public String getText() {
		return myText;
	}

	public String getModelId() {
		return myModelId;
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	/** The chapter's item id on the server. */
	public long getBookChapter_id() {
		return myChapterId;
	}

	/** The 1-based chapter index. */
	public long getChapterIdex() {
		return myChapterIdx;
	}

	public Date getCreationDate() {
		return myCreationDate;
	}

	public Date getAccessDate() {
		return myAccessDate;
	}

	public Date getTime() {
		// A bookmark that has never been opened falls back to its creation date, so it still has a
		// place in ByTimeComparator.
		return myAccessDate != null ? myAccessDate : myCreationDate;
	}

	/** The creation time as the backup sends it. */
	public String getCreateTime() {
		// Fourteen digits, year first, on a 24-hour clock, in the default time zone; a new
		// formatter is built on each call.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(myCreationDate);
	}

	public String getCreateTimeForList() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(myCreationDate);
	}

	/** "paragraph|element|char" */
	public String getPosition() {
		// For example, paragraph 3, element 0, char 12 gives "3|0|12".
		return getParagraphIndex() + "|" + getElementIndex() + "|" + getCharIndex();
	}

	public void onOpen() {
		// Stamping the access date moves this bookmark to the front under ByTimeComparator, and
		// the change is stored at once.
		myAccessDate = new Date();
		save();
	}

	public void save() {
		// A new bookmark gets its database id here, so call save before relying on getId.
		myId = BooksDatabase.Instance().saveBookmark(this);
	}

	public void delete() {
		BooksDatabase.Instance().deleteBookmark(this);
		// Resetting to -1 makes the object look unsaved again, the same as a freshly built one.
		myId = -1;
	}
}
