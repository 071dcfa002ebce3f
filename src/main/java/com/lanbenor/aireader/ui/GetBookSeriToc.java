/*
 * Checks downloaded serial books for chapters newer than the stored ones. For each book in
 * BookDownload's list, it asks the chapter-list protocol for the page that holds the stored newest
 * chapter id. A per-book listener compares the server's chapter total with that id. When the
 * server has more, it records the total in BookShelfActivity.TotalChapterMap, marks the book
 * object with notice type 1, and broadcasts a bookshelf UI update through ObSender.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;

import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.BookDownload;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.GetChapterList;
import com.lanbenor.aireader.protocol.bean.Chapters;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.MyBookObject;
import com.lanbenor.android.fbreader.library.SQLiteBooksDatabase;
import com.lanbenor.fbreader.library.BooksDatabase;

public class GetBookSeriToc {
	private String TAG = GetBookSeriToc.class.getSimpleName();

	private GetChapterList myGetChapterList;
	private BooksDatabase myDatabase;

	private Context context;
	int mystart = 0;
	int pageSize = 30;

	/**
	 * Reuses the shared database instance if one exists and otherwise opens the "LIBRARY" database
	 * itself.
	 */
	public GetBookSeriToc(Context context) {
		this.context = context;
		myDatabase = SQLiteBooksDatabase.Instance();
		if (myDatabase == null) {
			myDatabase = new SQLiteBooksDatabase(context, "LIBRARY");
		}
	}

	public void updateBookSeriToc() {
		for (MyBookObject bookObject : BookDownload.Instance().myBookList) {
			long bookid = bookObject.getBookId();
			String contentid = bookObject.getContentId();
			long kind = myDatabase.getBookKind(bookid);

			BookItemInfo bii = BookShelfActivity.getCurBookItemInfo(contentid,
					true);

			// Only books of kind 1 that have a shelf entry with a nonzero state are checked; the
			// rest are skipped.
			if (kind == 1 && bii != null && bii.getState() != 0) {
				long last_chapter = myDatabase.getBookNewChapter_id(bookid);
				if (last_chapter > 0) {
					// Rounds the stored chapter id down to the start of its page. Example: id 75
					// with page size 30 gives 75/30=2, so the start is 60. mystart is a field, so
					// for an id of 0 or less the previous book's start, or the initial 0, is sent.
					mystart = (int) ((last_chapter / pageSize) * pageSize);
				}

				// Each qualifying book gets its own request and listener; the field keeps only the
				// latest request.
				myGetChapterList = new GetChapterList(
						MessageCode.MSG_BOOKTOC_GETCHAPTERLIST, bookObject.getContentId(),
						mystart, pageSize, new MyOnProtocolResponseListener(
								bookid, last_chapter, bookObject));
			}
		}
	}

	/**
	 * Carries one book's id, stored newest chapter and book object, so each asynchronous reply
	 * updates the right book.
	 */
	class MyOnProtocolResponseListener implements OnProtocolResponseListener {

		private int Total;
		private String contentId;
		private int LastChapter = 0;
		private long book_id;
		private MyBookObject mybookObject;
		private int pageNo;
		private int LstOff;
		private int curItems;
		

		MyOnProtocolResponseListener(long bookId, long last_chapter,
				MyBookObject bookObject) {
			book_id = bookId;
			LastChapter = (int) last_chapter;
			pageNo = (int) (last_chapter / pageSize);
			mybookObject = bookObject;
			contentId = myDatabase.getBookContent_id(book_id);

		}

		@Override
		public void onProtocolResponse(BaseProtocol obj, int result, int errCode) {
			Object data = obj.getResultData();
			if (data instanceof Chapters) {
				Chapters chapters = (Chapters) data;

				Total = (int) chapters.getTotal();

				// Compares the stored chapter id with the server's total count. Example: stored
				// 75, total 80 means there are new chapters, so the notice is set and the shelf is
				// told to refresh.
				if (LastChapter < Total) {
					BookShelfActivity.TotalChapterMap.put((int) book_id, Total);
					mybookObject.setNotice_type(1);
					ObSender.getInstance().SendObj(
							new CommonMessage(
									MessageCode.MSG_BOOKSHELF_UPDATE_UI,
									0, "asdfadsf"));

				}
			}

		}
	}
}
