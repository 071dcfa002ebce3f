/*
 * Checks SQLiteBooksDatabase against a database named LIBRARY under a plain Application. It covers
 * shelf rows keyed by content id, reading state per book id, bookmarks through Library, and the
 * queue of books to delete. Each test opens an instance in open(); shelfRows also deletes the
 * database and opens it again.
 */
package com.lanbenor.android.fbreader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanbenor.fbreader.library.Book;
import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.fbreader.library.Library;
import com.lanbenor.zlibrary.text.view.ZLTextFixedPosition;
import com.lanbenor.zlibrary.text.view.ZLTextPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLiteBooksDatabaseTest {
	private BooksDatabase db;

	@Before
	public void open() {
		db = new SQLiteBooksDatabase(RuntimeEnvironment.getApplication(), "LIBRARY");
	}

	@Test
	public void shelfRows() {
		// An unknown content id gives -1, not an exception.
		assertEquals(-1, db.checkBookContent_id("100"));
		db.insertYzlBookInfo("A", "100", 3, 0, "http://h/c.jpg", 0, "http://h/100", 0, "X", "");
		long queued = db.checkBookContent_id("100");
		assertTrue(queued > 0);
		assertEquals(Arrays.asList(queued), db.loadDownLoadlist());
		db.updateYzlBooksKind(queued, 0L);
		assertEquals(0, db.getBookKind(queued));
		// Once the kind is set to 0 the book drops out of the download list.
		assertTrue(db.loadDownLoadlist().isEmpty());
		db.insertYzlBookInfo("B", "200", 1, 0, null, 0, null, 0, "Y", "g");
		long serial = db.checkBookContent_id("200");
		// The later insert is listed first.
		assertEquals(Arrays.asList(serial, queued), db.loadBookIds());
		db.deleteBooks(serial);
		assertEquals(-1, db.checkBookContent_id("200"));
		db.insertYzlBookInfo("B", "200", 1, 0, null, 0, null, 0, "Y", "g");
		// Re-inserting a deleted content id gives a larger row id, so old ids are not reused.
		assertTrue(db.checkBookContent_id("200") > serial);

		SQLiteBooksDatabase.SQLiteDeleteBooksDatabase(RuntimeEnvironment.getApplication());
		// Deleting the database also clears the static instance; a new object must be built before
		// further use.
		assertNull(SQLiteBooksDatabase.Instance());
		db = new SQLiteBooksDatabase(RuntimeEnvironment.getApplication(), "LIBRARY");
		assertTrue(db.loadBookIds().isEmpty());
	}

	@Test
	public void readingState() {
		db.storeChapter_idPosition(7, 5001, 3);
		long first = db.getBookStateTime(7);
		db.storeYzlPosition(7, 12, 4, 2, 5002, 4);
		ZLTextPosition position = db.getStoredPosition(7);
		// storeYzlPosition's arguments map as paragraph 12, element 4, char 2, chapter 5002,
		// sub-chapter 4.
		assertEquals("12|4|2", position.getParagraphIndex() + "|" + position.getElementIndex() + "|" + position.getCharIndex());
		assertEquals(4, db.getBookStateSubChapter(7));
		assertEquals(5002, db.getBookStateChapter(7));
		// Each store refreshes the state's time, so the later call must read back a larger value.
		assertTrue(db.getBookStateTime(7) > first);
		assertEquals(Arrays.asList(7L), db.loadBookStateIds());
		db.deleteYzlBookState(7);
		assertNull(db.getStoredPosition(7));
	}

	@Test
	public void bookmarks() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Library.Instance().addYzlBookMarks(7, "old", format.parse("20120101080000"), 0L, 1, 2, 3, 5001, 1);
		Library.Instance().addYzlBookMarks(7, "new", format.parse("20130101080000"), 0L, 4, 5, 6, 5002, 2);
		Library.Instance().addYzlBookMarks(8, "other", format.parse("20120601080000"), 0L, 0, 0, 0, 0, 0);
		// Saved with false as its last argument, this mark is left out of allBookmarks and only
		// loadBookmarks(7, false) returns it.
		new Bookmark(new Book(7, new File("a.yzl")), 0, 0, null, new ZLTextFixedPosition(9, 0, 0), "hidden", false).save();

		List<Bookmark> all = Library.Instance().allBookmarks();
		// ByTimeComparator puts the newest first: 2013 before mid-2012 before early 2012.
		Collections.sort(all, new Bookmark.ByTimeComparator());
		assertEquals(3, all.size());
		Bookmark newest = all.get(0);
		assertEquals("new", newest.getText());
		assertEquals("other", all.get(1).getText());
		assertEquals("20130101080000", newest.getCreateTime());
		assertEquals("4|5|6", newest.getPosition());
		assertEquals(5002, db.getBookmarksChapter(newest.getId()));
		assertEquals(2, db.getBookmarksSubChapter(newest.getId()));

		Bookmark old = all.get(2);
		// Opening the oldest mark moves it to the front, so the order follows a time that onOpen
		// updates, not only the creation time.
		old.onOpen();
		all = Library.Instance().allBookmarks();
		Collections.sort(all, new Bookmark.ByTimeComparator());
		assertEquals("old", all.get(0).getText());

		newest.delete();
		assertEquals(1, db.loadBookmarks(7, true).size());
		assertEquals("hidden", db.loadBookmarks(7, false).get(0).getText());
		db.deleteYzlBookMark(7);
		// Removing book 7's marks leaves only book 8's "other".
		assertEquals(1, Library.Instance().allBookmarks().size());
	}

	@Test
	public void delBookQueueKeepsOrder() {
		db.insertDelBook(9, "900", "", 0L);
		db.insertDelBook(3, "300", "g", 0L);
		db.insertDelBook(5, "500", "", 0L);
		db.deleteDelBooks(3);
		// Removing id 3 keeps the others in insert order (9 then 5), not sorted by id.
		assertEquals(Arrays.asList(9L, 5L), db.loadDelBookIds());
		assertEquals(Arrays.asList("900", "500"), db.loadDelBookContentIds());
	}
}
