/*
 * Keeps the shelf in an app-private SQLite file with four tables. books holds one row per title
 * with a unique content_id; book_state holds one reading position per book; bookmarks holds the
 * bookmarks; del_books records deleted books with content_id, guid and flag, read back oldest
 * first. Every read goes through query, which binds each argument as text, and small helpers that
 * take the first column of the first row or fall back to a default. The schema is created only the
 * first time the file is opened.
 */
package com.lanbenor.android.fbreader.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.zlibrary.text.view.ZLTextFixedPosition;
import com.lanbenor.zlibrary.text.view.ZLTextPosition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SQLiteBooksDatabase extends BooksDatabase {
	/**
	 * Static so the static SQLiteDeleteBooksDatabase knows which file to delete; holds the last
	 * name constructed with, or "LIBRARY" if none was.
	 */
	private static String ourName = "LIBRARY";
	private final SQLiteDatabase myDatabase;

	public SQLiteBooksDatabase(Context context, String name) {
		ourName = name;
		myDatabase = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		// A new file reports version 0; the tables are created and the version set to 1, so later
		// opens skip this block.
		if (myDatabase.getVersion() == 0) {
			// content_id is UNIQUE, so a second insert for the same content fails; completebook,
			// charge_channel, tryread and new_chapter start at 0.
			myDatabase.execSQL("CREATE TABLE books (book_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content_id TEXT UNIQUE, kind INTEGER, download_time INTEGER, icon_path TEXT, size INTEGER, url_path TEXT, chapter_id INTEGER, author TEXT, guid TEXT, completebook INTEGER DEFAULT 0, charge_channel INTEGER DEFAULT 0, tryread INTEGER DEFAULT 0, new_chapter INTEGER DEFAULT 0)");
			// book_id is the key, one row per book, which the INSERT OR IGNORE in storeYzlPosition
			// relies on.
			myDatabase.execSQL("CREATE TABLE book_state (book_id INTEGER PRIMARY KEY, paragraph INTEGER, element INTEGER, char_index INTEGER, chapter_id INTEGER, sub_chapter INTEGER, time INTEGER)");
			myDatabase.execSQL("CREATE TABLE bookmarks (bookmark_id INTEGER PRIMARY KEY, book_id INTEGER, text TEXT, create_time INTEGER, access_time INTEGER, model_id TEXT, paragraph INTEGER, element INTEGER, char_index INTEGER, visible INTEGER, chapter_id INTEGER, chapter_idx INTEGER)");
			// No key: the same book can be recorded more than once, and deleteDelBooks removes
			// every row for it.
			myDatabase.execSQL("CREATE TABLE del_books (book_id INTEGER, content_id TEXT, guid TEXT, flag INTEGER)");
			myDatabase.setVersion(1);
		}
	}

	/** Deletes the database file; the next Instance() is null until one is constructed again. */
	public static void SQLiteDeleteBooksDatabase(Context context) {
		if (ourInstance != null) {
			((SQLiteBooksDatabase) ourInstance).myDatabase.close();
			ourInstance = null;
		}
		context.deleteDatabase(ourName);
	}

	/**
	 * Every argument becomes its String.valueOf form, so a null argument binds as the text "null".
	 * Comparisons against INTEGER columns still work because SQLite converts the text to a number
	 * for them.
	 */
	private Cursor query(String sql, Object... args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; ++i) {
			values[i] = String.valueOf(args[i]);
		}
		return myDatabase.rawQuery(sql, values);
	}

	private long getLong(long defaultValue, String sql, Object... args) {
		Cursor cursor = query(sql, args);
		// Only the first row is read; no row gives defaultValue, e.g. getBookKind on an unknown id
		// gives -1.
		long value = cursor.moveToNext() ? cursor.getLong(0) : defaultValue;
		cursor.close();
		return value;
	}

	private String getString(String sql, Object... args) {
		Cursor cursor = query(sql, args);
		// null when no row matches.
		String value = cursor.moveToNext() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	private List<Long> getIds(String sql) {
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = query(sql);
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}

	private String getBookString(long bookId, String column) {
		// The column name is pasted into the SQL, so callers pass only the fixed names used in
		// this class; the id is bound.
		return getString("SELECT " + column + " FROM books WHERE book_id = ?", bookId);
	}

	private long getBookLong(long bookId, String column) {
		// Defaults to 0, so a missing book and a column still at its 0 default read the same.
		return getLong(0, "SELECT " + column + " FROM books WHERE book_id = ?", bookId);
	}

	private void setBookValue(long bookId, String column, Object value) {
		// Updates nothing when no row has that id.
		myDatabase.execSQL("UPDATE books SET " + column + " = ? WHERE book_id = ?", new Object[] { value, bookId });
	}

	@Override
	public long insertYzlBookInfo(String title, String contentId, long kind, long downloadTime,
			String iconPath, long size, String urlPath, long chapterId, String author, String guid) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("content_id", contentId);
		values.put("kind", kind);
		values.put("download_time", downloadTime);
		values.put("icon_path", iconPath);
		values.put("size", size);
		values.put("url_path", urlPath);
		values.put("chapter_id", chapterId);
		values.put("author", author);
		values.put("guid", guid);
		// Returns the new book_id, or -1 when the insert fails, e.g. when content_id is already on
		// the shelf.
		return myDatabase.insert("books", null, values);
	}

	@Override
	public long checkBookContent_id(String contentId) {
		// -1 when not on the shelf; AUTOINCREMENT ids start at 1, so -1 never names a real book.
		return getLong(-1, "SELECT book_id FROM books WHERE content_id = ?", contentId);
	}

	@Override
	public String getBookContent_id(long bookId) {
		return getBookString(bookId, "content_id");
	}

	@Override
	public String getBookTitle(long bookId) {
		return getBookString(bookId, "title");
	}

	@Override
	public String getBookAuthor(long bookId) {
		return getBookString(bookId, "author");
	}

	@Override
	public String getBookGuid(long bookId) {
		return getBookString(bookId, "guid");
	}

	@Override
	public String getBookIcon_path(long bookId) {
		return getBookString(bookId, "icon_path");
	}

	@Override
	public String getBookUrl_path(long bookId) {
		return getBookString(bookId, "url_path");
	}

	@Override
	public long getBookKind(long bookId) {
		// -1 for an unknown book, unlike the 0 from getBookLong, so it never matches kind 1, 2 or
		// 3.
		return getLong(-1, "SELECT kind FROM books WHERE book_id = ?", bookId);
	}

	@Override
	public void updateYzlBooksKind(long bookId, long kind) {
		setBookValue(bookId, "kind", kind);
	}

	@Override
	public int getBookCharge_channel(long bookId) {
		return (int) getBookLong(bookId, "charge_channel");
	}

	@Override
	public void updateYzlBooksCharge_channel(long bookId, int chargeChannel) {
		setBookValue(bookId, "charge_channel", chargeChannel);
	}

	@Override
	public int getBookCompletebook(long bookId) {
		return (int) getBookLong(bookId, "completebook");
	}

	@Override
	public void updateYzlBooksCompletebook(long bookId, int completebook) {
		setBookValue(bookId, "completebook", completebook);
	}

	@Override
	public int getBookTryread(long bookId) {
		return (int) getBookLong(bookId, "tryread");
	}

	@Override
	public void updateYzlBooksTryread(long bookId, int tryread) {
		setBookValue(bookId, "tryread", tryread);
	}

	@Override
	public void updateYzlBookurlPathStatement(String contentId, String urlPath) {
		// Keyed by content_id, not book_id; no matching row means no change.
		myDatabase.execSQL("UPDATE books SET url_path = ? WHERE content_id = ?", new Object[] { urlPath, contentId });
	}

	@Override
	public long getBookNewChapter_id(long bookId) {
		return getBookLong(bookId, "new_chapter");
	}

	@Override
	public long StoreBookNewChapter(long bookId, long chapterId, int total) {
		ContentValues values = new ContentValues();
		values.put("new_chapter", total);
		return myDatabase.update("books", values, "book_id = ?", new String[] { String.valueOf(bookId) });
	}

	@Override
	public List<Long> loadBookIds() {
		// Newest first, since AUTOINCREMENT ids only grow.
		return getIds("SELECT book_id FROM books ORDER BY book_id DESC");
	}

	@Override
	public List<Long> loadRecentBookIds() {
		// Most recently saved first; only books with a state row appear.
		return getIds("SELECT book_id FROM book_state ORDER BY time DESC");
	}

	@Override
	public List<Long> loadDownLoadlist() {
		// Only books whose kind is 3.
		return getIds("SELECT book_id FROM books WHERE kind = 3");
	}

	@Override
	public void deleteBooks(long bookId) {
		// Removes only the books row; book_state, bookmarks and del_books rows stay until their
		// own delete methods run.
		myDatabase.execSQL("DELETE FROM books WHERE book_id = ?", new Object[] { bookId });
	}

	@Override
	public List<Long> loadBookStateIds() {
		return getIds("SELECT book_id FROM book_state");
	}

	@Override
	public long getBookStateTime(long bookId) {
		return getLong(0, "SELECT time FROM book_state WHERE book_id = ?", bookId);
	}

	@Override
	public long getBookStateChapter(long bookId) {
		return getLong(0, "SELECT chapter_id FROM book_state WHERE book_id = ?", bookId);
	}

	@Override
	public long getBookStateSubChapter(long bookId) {
		// 0 when the book has no state row.
		return getLong(0, "SELECT sub_chapter FROM book_state WHERE book_id = ?", bookId);
	}

	@Override
	public ZLTextPosition getStoredPosition(long bookId) {
		Cursor cursor = query("SELECT paragraph, element, char_index FROM book_state WHERE book_id = ?", bookId);
		// null when the book has no state row.
		ZLTextPosition position = cursor.moveToNext()
				? new ZLTextFixedPosition(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)) : null;
		cursor.close();
		return position;
	}

	@Override
	public void storeYzlPosition(long bookId, long paragraph, long element, long charIndex,
			long chapterId, long chapterIdx) {
		// Creates the row with time 0 if it is missing, so the UPDATE below always has one row to
		// change.
		myDatabase.execSQL("INSERT OR IGNORE INTO book_state (book_id, time) VALUES (?, 0)", new Object[] { bookId });
		// time always grows per book even if the clock goes back: stored 1000 and a clock reading
		// 900 writes 1001. A fresh row at 0 takes the current time, which keeps loadRecentBookIds
		// in save order.
		myDatabase.execSQL("UPDATE book_state SET paragraph = ?, element = ?, char_index = ?, chapter_id = ?, sub_chapter = ?, time = MAX(?, time + 1) WHERE book_id = ?",
				new Object[] { paragraph, element, charIndex, chapterId, chapterIdx, System.currentTimeMillis(), bookId });
	}

	@Override
	public void deleteYzlBookState(long bookId) {
		myDatabase.execSQL("DELETE FROM book_state WHERE book_id = ?", new Object[] { bookId });
	}

	private List<Bookmark> loadBookmarks(String where, Object... args) {
		List<Bookmark> list = new ArrayList<Bookmark>();
		// The caller's where fragment is pasted in; its values are bound.
		Cursor cursor = query("SELECT bookmark_id, book_id, text, create_time, access_time, model_id, paragraph, element, char_index, visible, chapter_id, chapter_idx FROM bookmarks WHERE " + where, args);
		while (cursor.moveToNext()) {
			// Columns are read by their position in the SELECT; a NULL access_time gives a null
			// date, and visible is true only for 1.
			list.add(createBookmark(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
					new Date(cursor.getLong(3)), cursor.isNull(4) ? null : new Date(cursor.getLong(4)),
					cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
					cursor.getInt(9) == 1, cursor.getLong(10), cursor.getLong(11)));
		}
		cursor.close();
		return list;
	}

	@Override
	public List<Bookmark> loadBookmarks(long bookId, boolean visible) {
		// visible is bound as 1 or 0 to match what saveBookmark stores.
		return loadBookmarks("book_id = ? AND visible = ?", bookId, visible ? 1 : 0);
	}

	@Override
	public List<Bookmark> loadAllVisibleBookmarks() {
		return loadBookmarks("visible = 1");
	}

	@Override
	protected long saveBookmark(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put("book_id", bookmark.getBookId());
		values.put("text", bookmark.getText());
		values.put("create_time", bookmark.getCreationDate().getTime());
		// A missing access date is stored as NULL, which loadBookmarks turns back into null.
		values.put("access_time", bookmark.getAccessDate() == null ? null : bookmark.getAccessDate().getTime());
		values.put("model_id", bookmark.getModelId());
		values.put("paragraph", bookmark.getParagraphIndex());
		values.put("element", bookmark.getElementIndex());
		values.put("char_index", bookmark.getCharIndex());
		values.put("visible", bookmark.isVisible() ? 1 : 0);
		values.put("chapter_id", bookmark.getBookChapter_id());
		values.put("chapter_idx", bookmark.getChapterIdex());
		// Id -1 marks an unsaved bookmark: it is inserted and the new id (or -1 on failure)
		// returned; otherwise the row is updated and the id kept.
		if (bookmark.getId() == -1) {
			return myDatabase.insert("bookmarks", null, values);
		}
		myDatabase.update("bookmarks", values, "bookmark_id = ?", new String[] { String.valueOf(bookmark.getId()) });
		return bookmark.getId();
	}

	@Override
	protected void deleteBookmark(Bookmark bookmark) {
		// Deletes nothing for an unsaved bookmark with id -1.
		myDatabase.execSQL("DELETE FROM bookmarks WHERE bookmark_id = ?", new Object[] { bookmark.getId() });
	}

	@Override
	public long getBookmarksChapter(long bookmarkId) {
		// 0 when the bookmark no longer exists.
		return getLong(0, "SELECT chapter_id FROM bookmarks WHERE bookmark_id = ?", bookmarkId);
	}

	@Override
	public long getBookmarksSubChapter(long bookmarkId) {
		return getLong(0, "SELECT chapter_idx FROM bookmarks WHERE bookmark_id = ?", bookmarkId);
	}

	@Override
	public void deleteYzlBookMark(long bookId) {
		myDatabase.execSQL("DELETE FROM bookmarks WHERE book_id = ?", new Object[] { bookId });
	}

	@Override
	public void insertDelBook(long bookId, String contentId, String guid, long flag) {
		myDatabase.execSQL("INSERT INTO del_books (book_id, content_id, guid, flag) VALUES (?, ?, ?, ?)", new Object[] { bookId, contentId, guid, flag });
	}

	@Override
	public List<Long> loadDelBookIds() {
		// Ordered by rowid, so the oldest entries come first.
		return getIds("SELECT book_id FROM del_books ORDER BY rowid");
	}

	@Override
	public List<String> loadDelBookContentIds() {
		// Same order as loadDelBookIds, so index i of both lists describes the same row.
		List<String> ids = new ArrayList<String>();
		Cursor cursor = query("SELECT content_id FROM del_books ORDER BY rowid");
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}

	@Override
	public void deleteDelBooks(long bookId) {
		myDatabase.execSQL("DELETE FROM del_books WHERE book_id = ?", new Object[] { bookId });
	}
}
