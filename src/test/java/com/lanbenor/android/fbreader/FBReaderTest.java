/*
 * Opens books in the FBReader activity under Robolectric and checks reading positions, chapter
 * turning, bookmarks and the contents screen. All of these go through the database shared via
 * AireaderData. bookFile writes each book as gzipped XHTML and encrypts it with MebSplit under
 * BookShelfActivity.BookFilePath. A row inserted with insertYzlBookInfo supplies the id the reader
 * is opened with.
 */
package com.lanbenor.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.BookTocMarkTabActivity;
import com.lanbenor.fbreader.fbreader.FBReaderApp;
import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.fbreader.library.Library;
import com.lanbenor.mebsplit.MebSplit;
import com.lanbenor.zlibrary.core.application.ZLApplication;
import com.lanbenor.zlibrary.text.view.ZLTextPosition;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FBReaderTest {
	/**
	 * The app's shared database, so rows inserted here are the ones the reader looks up by
	 * BookDbId, and positions it stores can be read back.
	 */
	private final BooksDatabase db = AireaderData.getInstance().getMyDatabase();

	/**
	 * Writes the body as gzipped XHTML to name.gz and encrypts it. Encryption writes its output
	 * beside the input with the .cgz extension (chap1.gz gives chap1.cgz), which is the path
	 * returned. mkdirs is needed because names such as 42/chap1 contain a folder.
	 */
	public static String bookFile(String name, String body) throws Exception {
		String gz = BookShelfActivity.BookFilePath + name + ".gz";
		new File(gz).getParentFile().mkdirs();
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
		out.write(("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
		out.close();
		MebSplit.yzl_CryptoXhtml(gz, "CRYPTO_KEY_PLACEHOLDER".getBytes());
		return BookShelfActivity.BookFilePath + name + ".cgz";
	}

	/**
	 * setup() takes the activity through create, start and resume, so the book is open when this
	 * returns.
	 */
	private static ActivityController<FBReader> open(String path, long bookId) {
		return Robolectric.buildActivity(FBReader.class, new Intent(Intent.ACTION_VIEW)
				.putExtra("BookPath", path).putExtra("BookDbId", bookId)).setup();
	}

	@Test
	public void chapterBookRestoresSavesAndTurnsToNextChapterFile() throws Exception {
		long bookId = db.insertYzlBookInfo("T", "42", 1, 0, "", 0, "", 0, "A", null);
		String chap1 = bookFile("42/chap1", "<h2>One</h2><p>first chapter text</p>");
		bookFile("42/chap2", "<h2>Two</h2><p>second chapter</p>");
		// Arguments are book, paragraph, element, char, chapter and sub-chapter (as
		// SQLiteBooksDatabaseTest reads them back), so the reader must start in sub-chapter 1 at
		// element 2.
		db.storeYzlPosition(bookId, 1, 2, 0, 0, 1);

		ActivityController<FBReader> reader = open(chap1, bookId);
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		assertEquals(bookId, BookShelfActivity.book_id);
		assertEquals(1, FBReader.curChapIdx);
		assertEquals(2, app.BookTextView.getStartCursor().getElementIndex());

		app.BookTextView.gotoPosition(1, 1, 3);
		// Pausing stores the current position, so char index 3 from gotoPosition must come back.
		reader.pause();
		ZLTextPosition stored = db.getStoredPosition(bookId);
		assertEquals(3, stored.getCharIndex());

		reader.resume();
		// chap1 holds one heading and one short paragraph, so a page turn runs past its end and
		// opens chap2. The chapter index becomes 2, paragraph 1 is the text after its heading, and
		// sub-chapter 2 is saved for the book.
		app.runAction("nextPage");
		assertEquals(2, FBReader.curChapIdx);
		assertEquals("second chapter", app.Model.getParagraph(1));
		assertEquals(2, db.getBookStateSubChapter(bookId));
	}

	@Test
	public void wholeBookSelectionBookmarkAndContentsScreen() throws Exception {
		long bookId = db.insertYzlBookInfo("W", "43", 0, 0, "", 0, "", 0, "A", null);
		String cgz = bookFile("43", "<h1>Vol</h1><h2>A</h2><p>aaa bbb</p>");
		String yzl = cgz.replace(".cgz", ".yzl");
		// Renaming to .yzl makes the reader open one whole-book file instead of chapter files.
		new File(cgz).renameTo(new File(yzl));
		open(yzl, bookId);
		FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		// Paragraphs are h1 0, h2 1 and p 2, so the bookmark's paragraph|element|char string reads
		// 2|1|0.
		app.BookTextView.gotoPosition(2, 1, 0);
		app.runAction("selectionBookmark");
		String position = null;
		for (Bookmark bookmark : Library.Instance().allBookmarks())
			if (bookmark.getBookId() == bookId)
				position = bookmark.getPosition();
		assertEquals("2|1|0", position);

		app.runAction("showToc");
		Intent toc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BookTocMarkTabActivity.class.getName(), toc.getComponent().getClassName());
		// The default passed is true, so false means the reader put the extra explicitly.
		assertFalse(toc.getBooleanExtra(FBReader.is_seri_key, true));
	}
}
