/*
 * Stand-in for the vendored e-book engine's reader: opens a book file (.cgz chapter, .yzl or
 * .yzl1 whole book, decrypted by MebSplit) into a BookModel shown by its FBView.
 */
package com.lanbenor.fbreader.fbreader;

import android.content.Context;

import com.lanbenor.fbreader.bookmodel.BookModel;
import com.lanbenor.fbreader.library.Book;
import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.mebsplit.MebSplit;
import com.lanbenor.zlibrary.core.application.ZLApplication;
import com.lanbenor.zlibrary.text.view.ZLTextWordCursor;

import java.io.File;
import java.io.IOException;

public final class FBReaderApp extends ZLApplication {
	public BookModel Model;
	public final FBView BookTextView;
	private ZLTextWordCursor myInvisibleBookmark;

	public FBReaderApp(Context context) {
		BookTextView = new FBView(context, this);
	}

	public void openBook(long bookId, String path) throws IOException {
		Model = null;
		final String xhtml = MebSplit.yzl_DecryptXhtml(path, "CRYPTO_KEY_PLACEHOLDER".getBytes());
		Model = new BookModel(new Book(bookId, new File(path)), xhtml);
		myInvisibleBookmark = null;
		BookTextView.setModel(Model);
	}

	public FBView getTextView() {
		return BookTextView;
	}

	/** Remembers the current position, so that jumpBack() can return to it after a jump. */
	public void addInvisibleBookmark() {
		myInvisibleBookmark = BookTextView.getStartCursor();
	}

	public boolean jumpBack() {
		if (myInvisibleBookmark == null) {
			return false;
		}
		BookTextView.gotoPosition(myInvisibleBookmark.getParagraphIndex(), myInvisibleBookmark.getElementIndex(),
				myInvisibleBookmark.getCharIndex());
		myInvisibleBookmark = null;
		return true;
	}

	public void showBookTextView() {
		BookTextView.invalidate();
	}

	public void gotoBookmark(Bookmark bookmark) {
		BookTextView.gotoPosition(bookmark.getParagraphIndex(), bookmark.getElementIndex(), bookmark.getCharIndex());
	}
}
