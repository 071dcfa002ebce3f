/*
 * Checks a book's full chapter list, opened from its detail screen in the shop. openChapters waits
 * until every page of chapters has arrived. row and tap address list positions through the visible
 * children, because the list creates views only for rows on screen. The tests cover the volume
 * headers, the free, priced and bought labels, and that a free chapter is downloaded once and then
 * read from disk. They also check that a priced chapter starts the payment.
 */
package com.lanbenor.aireader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.Jobs;
import com.lanbenor.aireader.protocol.PurchaseBook;
import com.lanbenor.aireader.ui.bean.BookTocItem;
import com.lanbenor.stubserver.ReaderServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A book's full chapter list (issue 9, job 7), opened from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ChapterListTest extends ShopJobs {

	/**
	 * Set by openChapters; the row helpers rely on it having been called first.
	 */
	private ListView list;

	@Before
	public void shop() throws Exception {
		enterShop(false);
	}

	private void openChapters(long bookId, String name, int rows) throws Exception {
		openDetail(bookId, name);
		click(R.id.detail_goto_chapterlist_btn);
		assertEquals(BookshopChapterlistActivity.class, d.current.getClass());
		list = view(R.id.chapterlist_listView);
		// The wait is on the exact total row count, so a list still waiting on a page of chapters
		// does not pass.
		until(() -> list.getCount() == rows);
	}

	/** The row's chapter name and status label as shown ("" when the label is hidden). */
	private String row(int position) {
		// The visible position is subtracted because getChildAt counts from the first visible row.
		// A position off screen gives null here and fails on findViewById.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		TextView status = (TextView) row.findViewById(R.id.chapter_status);
		return ((TextView) row.findViewById(R.id.chapter_name)).getText() + "|" + (status.getVisibility() == View.VISIBLE ? status.getText() : "");
	}

	private void tap(int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	@Test
	public void allChaptersArrivePageByPageUnderTheirVolumesWithTheirState() throws Exception {
		// The chapter is marked paid on the server and then bought through PurchaseBook, so row 5
		// later carries the bought label. The callback only flips the flag that until waits on.
		ReaderServer.markPaid(1105, 110505);
		boolean[] bought = { false };
		new PurchaseBook(12127, 1105, 110505, 5, 1, (from, ret, err) -> bought[0] = true);
		until(() -> bought[0]);
		openChapters(1105, "Lantern Cycle: The Long Night Road", 57);
		assertEquals("Volume One", ((TextView) list.getChildAt(0).findViewById(R.id.book_volume_shop)).getText().toString());
		assertEquals("Chapter 3|免费", row(3));
		assertEquals("Chapter 4|", row(4));
		assertEquals("Chapter 5|已购买", row(5));
		// Position 31 is where the second volume starts among the 57 rows.
		assertEquals("Volume Two", ((BookTocItem) list.getItemAtPosition(31)).getVolume_name());
		assertEquals("Chapter 55", ((BookTocItem) list.getItemAtPosition(56)).getMyChapter().getName());
	}

	@Test
	public void freeChapterIsDownloadedAndOpenedThenReadFromDisk() throws Exception {
		Jobs.offShelf("1001");
		openChapters(1001, "The Lighthouse Keeper's Ledger", 3);
		assertEquals("Chapter 1 The Rock|免费", row(0));
		// The first tap downloads the free chapter and the second reads the stored file. Both must
		// start the reader on the same path.
		for (int i = 0; i < 2; i++) {
			tap(0);
			assertReaderStarted("1001/chap1.cgz");
		}
		// The download's progress dialog is the latest one shown; settling the app must close it.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		d.settle();
		assertFalse(wait.isShowing());
	}

	@Test
	public void pricedChapterStartsItsPurchase() throws Exception {
		openChapters(1001, "The Lighthouse Keeper's Ledger", 3);
		assertEquals("Chapter 2 The Entry|", row(1));
		tap(1);
		d.settle();
		assertPaymentOffered("The Lighthouse Keeper's Ledger");
	}
}
