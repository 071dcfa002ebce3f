/*
 * Turns a downloaded list of bookmark items into local records. For each item it splits the
 * "chapter|paragraph|element|char" position string into four longs and maps the item's book id to
 * a local content id through the books database. Category 1 items are then stored as bookmarks,
 * with their parsed creation date and extract, and every other item is stored as a reading
 * position.
 */
package com.lanbenor.aireader;

import com.lanbenor.aireader.protocol.bean.BookmarkItem;
import com.lanbenor.aireader.protocol.bean.BookmarkList;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.fbreader.library.Library;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class JasonTOBookMark {

	// Category 1 items are bookmarks; all others are stored as reading positions.
	// Position format: "chapter|paragraph|element|char"
	public static void JasonToDataBookMarks(BookmarkList bookMarklist) {
		Iterator<BookmarkItem> bookitems = bookMarklist.getItems().iterator();
		// Declared outside the loop, so a category 1 item whose date fails to parse reuses the
		// date from the previous bookmark item, or null if there was none.
		Date date = null;
		BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();
		while (bookitems.hasNext()) {
			BookmarkItem bookm = bookitems.next();
			if (bookm.getCategory() == 1) {
				// Expects fourteen digits, year through second, with no separators.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				try {
					// A parse failure is only printed, and the item is still stored.
					date = dateFormat.parse(bookm.getCreated_on());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String position = bookm.getPostion();
				// For "3|12|0|5" the steps yield chapter 3, paragraph 12, element 0 and char 5. If
				// a "|" is missing, indexOf gives -1 and substring throws. A non-numeric part
				// makes parseLong throw. Neither exception is caught, so the loop stops and later
				// items are not stored.
				String ChaptersIndex = position.substring(0,position.indexOf("|"));
				position = position.substring(position.indexOf("|")+1);
				String paragraphIndex = position.substring(0, position.indexOf("|"));
				position = position.substring(position.indexOf("|")+1);
				String elementIndex = position.substring(0, position.indexOf("|"));
				position = position.substring(position.indexOf("|")+1);
				// Everything after the third bar becomes the char index, so any extra bar lands
				// here and fails parseLong.
				String charIndex = position;
				long ChaptersIndex_ = Long.parseLong(ChaptersIndex);
				long paragraphIndex_ = Long.parseLong(paragraphIndex);
				long elementIndex_ = Long.parseLong(elementIndex);
				long charIndex_ = Long.parseLong(charIndex);

				// The book id is turned into a string for the lookup, and the content id returned
				// becomes the key under which the record is stored.
				long bookCMId = myDatabase.checkBookContent_id(""
						+ bookm.getBookId());
				// The extract and date go with the three in-chapter indices and the item id, with
				// 0L in the fourth slot and the chapter index passed last.
				Library.Instance().addYzlBookMarks(bookCMId, bookm.getExtract(), date, 0L, paragraphIndex_, elementIndex_, charIndex_, bookm.getItemId(),ChaptersIndex_);
							
			} else {
				String position = bookm.getPostion();
				String ChaptersIndex = position.substring(0,position.indexOf("|"));
				position = position.substring(position.indexOf("|")+1);
				String paragraphIndex = position.substring(0, position.indexOf("|"));
				position = position.substring(position.indexOf("|")+1);
				String elementIndex = position.substring(0, position.indexOf("|"));
				position = position.substring(position.indexOf("|")+1);
				String charIndex = position;
				long ChaptersIndex_ = Long.parseLong(ChaptersIndex);
				long paragraphIndex_ = Long.parseLong(paragraphIndex);
				long elementIndex_ = Long.parseLong(elementIndex);
				long charIndex_ = Long.parseLong(charIndex);
				long bookCMId = myDatabase.checkBookContent_id(""
						+ bookm.getBookId());
				// Same parse as the bookmark branch, but no date or extract is kept; only the
				// position is stored.
				Library.Instance().storeYzlPosition(bookCMId, paragraphIndex_,
						elementIndex_, charIndex_, bookm.getItemId(),ChaptersIndex_);
			}
		}
	}
}
