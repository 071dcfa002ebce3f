/*
 * Saves a bookmark for the current text selection, using the view's start cursor as its position
 * and the selected text as its content. The form depends on the kind stored for the shelf's
 * current book. Kind 0 saves with zero item and chapter. Kinds 1 and 2 look up the current chapter
 * and save with its item id. Any other kind saves nothing.
 */
package com.lanbenor.android.fbreader;

import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.fbreader.fbreader.FBReaderApp;
import com.lanbenor.fbreader.fbreader.FBView;
import com.lanbenor.fbreader.library.Bookmark;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.zlibrary.text.view.ZLTextFixedPosition;
import com.lanbenor.zlibrary.text.view.ZLTextPosition;

import java.util.List;

public class SelectionBookmarkAction extends FBAndroidAction {

	/**
	 * Holds the last bookmark saved by run, shared across instances, and stays unchanged when run
	 * saves nothing.
	 */
	public static Bookmark myBookmark;

	SelectionBookmarkAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		FBView fbview = Reader.getTextView();
		int paragrahpIndex = fbview.getStartCursor().getParagraphIndex();
		int elementIndex = fbview.getStartCursor().getElementIndex();
		int charIndex = fbview.getStartCursor().getCharIndex();
		// Copies the cursor's three indexes into a fixed position, so later cursor moves do not
		// alter the bookmark.
		ZLTextPosition myZLTextPosition = new ZLTextFixedPosition(
				paragrahpIndex, elementIndex, charIndex);
		String text = fbview.getSelectedText();
		BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();
		long book_id,kind;
		book_id = BookShelfActivity.book_id;
		kind = myDatabase.getBookKind(book_id);
		if (kind == 0) {
			myBookmark = new Bookmark(Reader.Model.Book, 0, 0, fbview.getModel()
					.getId(), myZLTextPosition, text, true);
			myBookmark.save();
		} else if (kind == 1 || kind == 2) {
			// chapter-based books: the bookmark is tied to the current chapter's item
			String contentId = myDatabase.getBookContent_id(book_id);
			long curChapter = FBReader.curChapIdx;
			List<Chapter> myChapterList = BookShelfActivity.getCurChapterList(contentId,
					(int)curChapter, false);
			// curChapter counts from 1: with curChapter 3 the list must hold at least 3 chapters,
			// and index 2 is read.
			if (myChapterList != null && myChapterList.size() >= curChapter) {
				Chapter myChapter = myChapterList.get((int)curChapter - 1);	
				myBookmark = new Bookmark(Reader.Model.Book, myChapter.getItemId(), curChapter, fbview.getModel()
						.getId(), myZLTextPosition, text, true);
				myBookmark.save();
			}
		}
	}
}
